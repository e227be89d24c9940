/*
 * Checks that VideoTimeRingWriter.start trims a recording folder to its storage budget before
 * recording a new file into it, and that stop ends the recording. Two 100000-byte files with
 * different modification times are planted in the "ring" folder of external storage; start must
 * delete the older, keep the newer and add one timestamp-named file.
 */
package com.peltatro.anpr.service;

import android.app.Application;
import android.os.Environment;

import com.peltatro.anpr.api.DeviceParams;
import com.peltatro.camera.session.CamSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class VideoTimeRingWriterTest {

    /**
     * Creates a 100000-byte file with the given modification time; asserting setLastModified makes
     * sure the age ordering really took effect.
     */
    private static File oldVideo(File dir, String name, long modified) throws Exception {
        File file = new File(dir, name);
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            raf.setLength(100_000);
        }
        assertTrue(file.setLastModified(modified));
        return file;
    }

    /** A start removes the oldest file past the budget and records a new one into the folder; a stop ends it. */
    @Test
    public void start_removesTheOldestPastTheBudgetAndRecordsIntoTheFolder() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File dir = new File(Environment.getExternalStorageDirectory(), "ring");
        dir.mkdirs();
        File oldest = oldVideo(dir, "Video_1.mp4", 1_000_000_000_000L);
        File newer = oldVideo(dir, "Video_2.mp4", 1_100_000_000_000L);

        // Budget: (2 s total - 1 s per file) at 1 Mbit/s = 125000 bytes, so one of the two old files goes.
        DeviceParams params = new DeviceParams();
        params.propVideoFolderName().set("ring");
        params.propMaxVideoFileLengthSec().set(1);
        params.propTotalVideoStorageLengthSec().set(2);
        params.propVideoRecProfileId().set(2);

        VideoTimeRingWriter writer = new VideoTimeRingWriter();
        // The deletion must already be done when start returns 0, since the checks follow at once.
        assertEquals(0, writer.start(app, params, new CamSession(app)));
        assertFalse(oldest.exists());
        assertTrue(newer.exists());

        // isRunning turns true later, so this polls up to 500 times 10 ms, about 5 s.
        for (int i = 0; i < 500 && !writer.isRunning(); i++)
            Thread.sleep(10);
        assertTrue(writer.isRunning());
        String[] files = dir.list();
        Arrays.sort(files);
        assertEquals(2, files.length);
        assertEquals("Video_2.mp4", files[0]);
        assertTrue(files[1].matches("Video_\\d{8}_\\d{6}_\\d{3}\\.mp4"));
        writer.stop();
        // Checked at once, so stop must end the recording before it returns.
        assertFalse(writer.isRunning());
    }
}
