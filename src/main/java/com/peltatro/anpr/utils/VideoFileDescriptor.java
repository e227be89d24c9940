package com.peltatro.anpr.utils;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * One video file of the ring: the folder on the external storage and a file name made from the
 * pattern with the creation time in place of %s.
 */
public class VideoFileDescriptor {

    private final File storageDir;
    private final String fileName;

    public VideoFileDescriptor(Context context, String folderName, String namePattern) {
        storageDir = new File(Environment.getExternalStorageDirectory(), folderName);
        // mkdirs also returns false when the folder already exists, so its result says nothing
        // here.
        storageDir.mkdirs();

        // Milliseconds keep names distinct for files created in the same second. Locale.US keeps
        // the digits ASCII.
        String timestamp = new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
        // The pattern takes one %s; "rec_%s.mp4" becomes "rec_" + timestamp + ".mp4".
        fileName = String.format(namePattern, timestamp);
    }

    public File getStorageDir() {
        return storageDir;
    }

    public String getFilePath() {
        return new File(storageDir, fileName).getAbsolutePath();
    }
}
