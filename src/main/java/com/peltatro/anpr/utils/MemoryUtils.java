package com.peltatro.anpr.utils;

import android.app.ActivityManager;
import android.content.Context;

/**
 * System memory figures from ActivityManager. -1 marks an unreadable value, so 0 remains a real
 * reading.
 */
public class MemoryUtils {

    /**
     * Memory available to the system in bytes, or -1 when it cannot be read.
     */
    public static long getFreeSystemMemory(Context context) {
        if (context == null)
            return -1;

        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (activityManager == null)
            return -1;

        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);

        // This is the figure the system reports as available, not memory held by this app.
        return memoryInfo.availMem;
    }
}
