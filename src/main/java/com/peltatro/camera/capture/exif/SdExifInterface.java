package com.peltatro.camera.capture.exif;

import android.graphics.Bitmap;

import it.sephiroth.android.library.exif2.ExifInterface;
import it.sephiroth.android.library.exif2.ExifTag;
import it.sephiroth.android.library.exif2.IfdId;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * The int-tag EXIF reader/writer of the served exif2 library, with the Windows XP tags, the camera
 * serial number, ByteBuffer/offset overloads and a writer stream on top.
 */
public class SdExifInterface extends ExifInterface {
    /**
     * defineTag packs the IFD and the 16-bit tag id into one int key. The Windows XP tags belong
     * to IFD0.
     */
    public static final int TAG_XP_TITLE = defineTag(IfdId.TYPE_IFD_0, (short) 0x9C9B);
    public static final int TAG_XP_COMMENT = defineTag(IfdId.TYPE_IFD_0, (short) 0x9C9C);
    public static final int TAG_XP_AUTHOR = defineTag(IfdId.TYPE_IFD_0, (short) 0x9C9D);
    public static final int TAG_XP_KEYWORDS = defineTag(IfdId.TYPE_IFD_0, (short) 0x9C9E);
    /** EXIF 2.3 BodySerialNumber. */
    public static final int TAG_CAMERA_SERIAL_NUMBER = defineTag(IfdId.TYPE_IFD_EXIF, (short) 0xA431);

    /**
     * Registers the type and allowed IFD of each added tag. The XP tags are stored as unsigned
     * bytes, and the serial number as ASCII in the EXIF IFD.
     */
    public SdExifInterface() {
        int[] ifd0 = {IfdId.TYPE_IFD_0};
        for (int tag : new int[]{TAG_XP_TITLE, TAG_XP_COMMENT, TAG_XP_AUTHOR, TAG_XP_KEYWORDS}) {
            setTagDefinition(getTrueTagKey(tag), IfdId.TYPE_IFD_0, ExifTag.TYPE_UNSIGNED_BYTE, (short) 0, ifd0);
        }
        setTagDefinition(getTrueTagKey(TAG_CAMERA_SERIAL_NUMBER), IfdId.TYPE_IFD_EXIF, ExifTag.TYPE_ASCII,
                (short) 0, new int[]{IfdId.TYPE_IFD_EXIF});
    }

    /**
     * Reads the EXIF of the JPEG held in the buffer from 0 to its limit; the buffer's position is
     * left as it is.
     */
    public void readExif(ByteBuffer jpeg) throws IOException {
        // A duplicate has its own position, so rewinding it reads from byte 0 and leaves the
        // caller's buffer position unchanged.
        ByteBuffer data = jpeg.duplicate();
        data.rewind();
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        readExif(bytes, 0, bytes.length);
    }

    /**
     * Reads every EXIF part from length bytes starting at offset.
     */
    public void readExif(byte[] jpeg, int offset, int length) throws IOException {
        readExif(new ByteArrayInputStream(jpeg, offset, length), Options.OPTION_ALL);
    }

    /**
     * Saves the JPEG bytes from offset, with this EXIF, to the named file.
     */
    public void writeExif(byte[] jpeg, int offset, int length, String exifOutFileName) throws IOException {
        writeExif(new ByteArrayInputStream(jpeg, offset, length), exifOutFileName);
    }

    /**
     * 90 is the JPEG quality the bitmap is re-encoded with.
     */
    public void writeExif(Bitmap jpeg, String exifOutFileName) throws IOException {
        writeExif(jpeg, exifOutFileName, 90);
    }

    /**
     * Opens the file now; the JPEG written into the stream is saved there with this EXIF on close.
     */
    public SdExifOutputStream getExifWriterStream(String exifOutFileName) throws FileNotFoundException {
        // The stream keeps a reference to this interface, so tags set before the stream is closed
        // are the ones written.
        return new SdExifOutputStream(this, exifOutFileName);
    }
}
