/*
 * Tests HighResImage and the EXIF helpers on solid red ARGB bitmaps, writing files into a
 * temporary folder. Most tests make a round trip: they set tags, save a JPEG, then decode and
 * reload it and compare what comes back. One test replays a saved JPEG through
 * HighResCaptureDeviceFile and checks that size and yaw reach the captured image. Others check
 * that an immutable source bitmap is not recycled and that two SdExifUtil objects keep separate
 * EXIF. The last checks that the UTF-16 charset returns non-ASCII text as it was written.
 */
package com.peltatro.camera.capture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.peltatro.camera.capture.exif.SdExifInterface;
import com.peltatro.camera.capture.exif.SdExifUtil;
import com.peltatro.camera.capture.exif.SdtUtf16Charset;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HighResImageTest {
    /**
     * Gives each test a new folder and deletes it afterwards, so files from one test never reach
     * another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static Bitmap bitmap(int width, int height) {
        // ARGB_8888 bitmaps from createBitmap are mutable, so eraseColor can fill them.
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bmp.eraseColor(Color.RED);
        return bmp;
    }

    /** The result-storage path: tags set on the image's own EXIF interface, then saveAsJpeg. */
    @Test
    public void bitmapImageSavesJpegWithItsExif() throws Exception {
        HighResImage image = new HighResImage(bitmap(64, 48));
        SdExifInterface exif = image.getExiffInterface();
        // Encoded with the charset used for XP tags, and compared byte for byte after reloading.
        byte[] title = "ANPR".getBytes(new SdtUtf16Charset());
        exif.setTag(exif.buildTag(SdExifInterface.TAG_XP_TITLE, title));
        exif.setTag(exif.buildTag(SdExifInterface.TAG_COPYRIGHT, "Copyright test"));
        // 48.5 and -2.25 are decimal degrees; the negative longitude must come back with its sign.
        assertTrue(exif.addGpsTags(48.5, -2.25));

        File file = new File(tmp.getRoot(), "hr.jpg");
        assertTrue(image.saveAsJpeg(file.getAbsolutePath()));

        byte[] jpeg = Files.readAllBytes(file.toPath());
        // Decoding the file shows it is a valid JPEG that still measures 64×48.
        Bitmap decoded = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertNotNull(decoded);
        assertEquals(64, decoded.getWidth());
        assertEquals(48, decoded.getHeight());

        // Built empty, so everything it reports comes from loadFromJpeg.
        HighResImage loaded = new HighResImage();
        assertTrue(loaded.loadFromJpeg(file));
        SdExifInterface read = loaded.getExiffInterface();
        assertArrayEquals(title, read.getTagByteValues(SdExifInterface.TAG_XP_TITLE));
        // Compared after trim, so whitespace around the value read back does not matter.
        assertEquals("Copyright test", read.getTagStringValue(SdExifInterface.TAG_COPYRIGHT).trim());
        double[] latLong = read.getLatLongAsDoubles();
        // A tolerance of 1e-4 degrees allows for EXIF storing coordinates as rationals.
        assertEquals(48.5, latLong[0], 1e-4);
        assertEquals(-2.25, latLong[1], 1e-4);
    }

    /** A replayed JPEG without a known size takes width and height from its EXIF tags. */
    @Test
    public void fileCaptureDeviceReadsSizeFromExif() throws Exception {
        HighResImage source = new HighResImage(bitmap(40, 30));
        SdExifInterface exif = source.getExiffInterface();
        // Width 40 and length 30 are written as tags, because the replay learns the size from
        // EXIF.
        exif.setTag(exif.buildTag(SdExifInterface.TAG_IMAGE_WIDTH, 40));
        exif.setTag(exif.buildTag(SdExifInterface.TAG_IMAGE_LENGTH, 30));
        File file = new File(tmp.getRoot(), "replay.jpg");
        assertTrue(source.saveAsJpeg(file.getAbsolutePath()));

        // One-element array so the callback lambda can hand the image back to the test.
        HighResImage[] captured = new HighResImage[1];
        // The latch lets the test wait up to 2 s, in case the picture is delivered on another
        // thread.
        CountDownLatch done = new CountDownLatch(1);
        // Of the float arguments, the 10f is the one read back through getYaw below.
        new HighResCaptureDeviceFile(file.getAbsolutePath(), 4f, 0.5f, 0.4f, 10f, 5f)
                .takePicture((img, userData) -> {
                    captured[0] = img;
                    done.countDown();
                }, null);
        assertTrue(done.await(2, TimeUnit.SECONDS));
        assertEquals(40, captured[0].getWidth());
        assertEquals(30, captured[0].getHeight());
        assertEquals(10f, captured[0].getYaw(), 0f);
    }

    /** An immutable bitmap, which createBitmap hands back as it is, stays usable by its owner. */
    @Test
    public void immutableBitmapIsNotRecycled() {
        // copy with isMutable false gives an immutable bitmap, the case under test.
        Bitmap immutable = bitmap(32, 24).copy(Bitmap.Config.ARGB_8888, false);
        // The bitmap is passed in and the test then checks that it was not recycled.
        assertTrue(new HighResImage(immutable).getCapacity() > 0);
        assertFalse(immutable.isRecycled());
    }

    /** Each SdExifUtil edits and saves its own EXIF, also after a second one is built. */
    @Test
    public void exifUtilsKeepTheirOwnExif() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap(16, 16).compress(Bitmap.CompressFormat.JPEG, 90, out);
        byte[] jpeg = out.toByteArray();
        File first = new File(tmp.getRoot(), "first.jpg");
        // Both utilities start from the same JPEG bytes but write to different paths.
        SdExifUtil firstUtil = new SdExifUtil(jpeg, 0, jpeg.length, first.getAbsolutePath());
        SdExifUtil secondUtil = new SdExifUtil(jpeg, 0, jpeg.length, new File(tmp.getRoot(), "second.jpg").getAbsolutePath());
        firstUtil.editCopyRight("first");
        secondUtil.editCopyRight("second");
        // Only the first is saved, so its file must hold "first" even though the second was edited
        // after it.
        firstUtil.saveExif();

        HighResImage loaded = new HighResImage();
        assertTrue(loaded.loadFromJpeg(first));
        assertEquals("first", loaded.getExiffInterface().getTagStringValue(SdExifInterface.TAG_COPYRIGHT).trim());
    }

    /** The XP tags' charset gives non-ASCII characters back as they were written. */
    @Test
    public void utf16CharsetDecodesNonAsciiCharacters() {
        SdtUtf16Charset charset = new SdtUtf16Charset();
        // ü and é go through encode and decode and must return as the same string.
        assertEquals("Z\u00fcrich \u00e9", new String("Z\u00fcrich \u00e9".getBytes(charset), charset));
    }
}
