package com.peltatro.anpr.service;

import android.content.Context;

/**
 * Wraps the Android Context passed to the native layer. The native layer reports errors back
 * through the callback below.
 */
public class AnprGlobalContext {
    // read by the native layer by name
    private Context _a1;

    public AnprGlobalContext(Context context) {

        _a1 = context;
    }

    /**
     * These codes are not used by any Java code in this class.
     */
    private static final int NO_LIC_ACTIVATED_UNDER_DEBUG = 221;
    private static final int NO_LIC_ACTIVATED = 162;
    private static final int EXPIRED_LICACTIVATED_NEED_UPGRADE = 345;
    private static final int NO_RUNTIME_HAS_BEEN_ACTIVATED = 236;
    private static final int LIC_INICODE_WRONG_LIC_KEY = 725;
    private static final int TRIAL_ACTIVATED_BUT_EXPIRED = 811;
    private static final int LIC_INCODE_EXPIRED_LIC_KEY_NEED_UPGRADE = 964;
    private static final int INVALID_RUNTIME = 544;

    // error callback invoked from the native layer; errors are ignored
    private void _a1(int errorCode){

    }
}
