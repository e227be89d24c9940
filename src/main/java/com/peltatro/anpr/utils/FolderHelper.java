package com.peltatro.anpr.utils;

import android.os.Environment;

import java.io.File;

/**
 * Folder housekeeping for stored images and videos on the external storage.
 */
public class FolderHelper {

    /**
     * Usable bytes on the external storage, 0 when it is not there.
     */
    public static long getFreeStorageSpaceBytes() {
        File dir = Environment.getExternalStorageDirectory();
        return dir != null ? dir.getUsableSpace() : 0;
    }

    /**
     * Total size in bytes of the files in the folder, with those of its subfolders if recursive.
     */
    public static long getStorageSize(String dirPath, boolean recursive) {
        return getStorageSize(new File(dirPath), recursive);
    }

    private static long getStorageSize(File dir, boolean recursive) {
        long size = 0;
        File[] files = dir.listFiles();

        // listFiles returns null when the path is not a folder or cannot be read; that counts as
        // an empty folder, size 0.
        if (files == null)
            return 0;

        for (File file : files) {
            // Only regular files add their length. A subfolder is walked only when recursive;
            // otherwise it is skipped.
            if (file.isFile())
                size += file.length();
            else if (recursive && file.isDirectory())
                size += getStorageSize(file, true);
        }

        return size;
    }

    /**
     * Deletes the file that was modified first. False when there is none or it cannot be deleted.
     */
    public static boolean removeOldestFile(String dirPath) {
        File[] files = new File(dirPath).listFiles();

        if (files == null)
            return false;

        File oldest = null;
        for (File file : files) {
            // Subfolders are never candidates. On equal lastModified times, the first file listed
            // stays, because the comparison is strict.
            if (file.isFile() && (oldest == null || file.lastModified() < oldest.lastModified()))
                oldest = file;
        }

        // A failed delete() also returns false, just like a folder with no files.
        return oldest != null && oldest.delete();
    }
}
