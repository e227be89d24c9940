package com.peltatro.camera.capture.exif;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Collects a JPEG and, on the first close, writes it with the EXIF of its SdExifInterface to the
 * file that was opened when the stream was created.
 */
public class SdExifOutputStream extends ByteArrayOutputStream {
    private final SdExifInterface exifInterface;
    private final String path;
    private FileOutputStream file;

    /**
     * Opening here creates or truncates the file at once, so a bad path fails now rather than on
     * close.
     */
    SdExifOutputStream(SdExifInterface exifInterface, String path) throws FileNotFoundException {
        this.exifInterface = exifInterface;
        this.path = path;
        file = new FileOutputStream(path);
    }

    /**
     * Writes the bytes from the buffer's position to its limit.
     */
    public void write(ByteBuffer data) throws IOException {
        // Consumes the buffer: its position ends at its limit.
        byte[] bytes = new byte[data.remaining()];
        data.get(bytes);
        write(bytes);
    }

    @Override
    public void close() throws IOException {
        // A null file marks the stream as closed, so a second close writes nothing.
        if (file == null) {
            return;
        }
        // The file is opened again by its path, so the handle opened at creation is closed first.
        file.close();
        file = null;
        // Only the first count bytes of buf hold written data.
        exifInterface.writeExif(new ByteArrayInputStream(buf, 0, count), path);
    }
}
