package com.peltatro.camera.util;

import android.util.Log;

/**
 * Static wrappers over {@link android.util.Log}. The one-argument forms log under a fixed tag.
 */
public class DebugUtil {

    /** Tag used by the one-argument forms. */
    public static final String TAG = "SDT_CAMERA";

    public static void logD(String msg) {
        Log.d(TAG, msg);
    }

    public static void logD(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void logI(String msg) {
        Log.i(TAG, msg);
    }

    public static void logI(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void logW(String msg) {
        Log.w(TAG, msg);
    }

    public static void logW(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void logE(String msg) {
        Log.e(TAG, msg);
    }

    public static void logE(String tag, String msg) {
        Log.e(tag, msg);
    }

    /**
     * Logs only when the flag is set.
     */
    public static void logC(boolean enabled, String msg) {
        // The caller builds the message even when the flag is off; only the Log call is skipped.
        if (enabled) {
            Log.d(TAG, msg);
        }
    }
}
