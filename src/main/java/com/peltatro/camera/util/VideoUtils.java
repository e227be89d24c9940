/*
 * Static helpers that map the display rotation to one of two landscape angles, report display size
 * and orientation, pick the opposite camera, and test whether the device offers concurrent camera
 * combinations. getClosestLandscapeType reads the rotation through getDisplayRotation, shifts it
 * by 90 degrees on large screens as judged by isTablet, snaps it with averageAngle and then picks
 * 90 or 270. Nothing is cached, so every call queries WindowManager, Resources or CameraManager
 * again and follows the current display state.
 */
package com.peltatro.camera.util;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.peltatro.camera.session.CamType;

import java.util.Set;

/**
 * This class provides miscellaneous utility services for video manipulations
 */
public class VideoUtils {

    public static final String SYS_PROP_IS_MULTIPLE_CAM_SUPPORTED = "is_multiple_camera_supported";

    /**
     * Always returns 90 or 270. Example: a phone at rotation 270 snaps to 270 and returns 270,
     * while a tablet at rotation 0 becomes (0-90+360)%360 = 270 and also returns 270. If
     * getDisplayRotation gives -1, a phone gets averageAngle(-1) = 0 and so returns 90.
     */
    public static int getClosestLandscapeType(Context context) {
        int rotation = getDisplayRotation(context);

        if (isTablet(context)) {
            // On large screens the rotation moves back a quarter turn, and adding 360 before the
            // modulo keeps it in 0..359, so 0 becomes 270.
            rotation -= 90;
            rotation = (rotation + 360) % 360;
        }
        rotation = averageAngle(rotation);
        if (rotation >= 0 && rotation < 180)
            return 90;
        return 270;
    }

    /**
     * Same split as getClosestLandscapeType but without snapping, and on tablets the answer is
     * moved forward 90 degrees, giving 180 or 0. Example: a tablet at 90 becomes 0 and returns
     * 180, a tablet at 0 becomes 270 and returns (270+90)%360 = 0, and a phone at 100 returns 90.
     */
    public static int getClosestLandscapeTypeByAngle(boolean isTablet, int rotation) {
        if (isTablet) {
            rotation -= 90;
            rotation = (rotation + 360) % 360;
        }
        if (rotation >= 0 && rotation < 180)
            return (90 + (isTablet ? 90 : 0)) % 360;
        return (270 + (isTablet ? 90 : 0)) % 360;
    }

    /**
     * Converts the default display's Surface rotation constant into degrees and returns -1 for any
     * value outside the four constants.
     */
    public static int getDisplayRotation(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        int rotation = display.getRotation();
        switch (rotation) {
            case Surface.ROTATION_0:
                return 0;
            case Surface.ROTATION_90:
                return 90;
            case Surface.ROTATION_180:
                return 180;
            case Surface.ROTATION_270:
                return 270;
        }
        return -1;
    }

    /**
     * Reads the default display size in pixels into a Point and wraps it as a CamSize of width and
     * height, which isLandscape compares.
     */
    public static CamSize getDisplaySize(Context context) {
        Point size = new Point();
        ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).
                getDefaultDisplay().getSize(size);
        return new CamSize(size.x, size.y);
    }

    /**
     * BACK and FRONT swap, while UNDEFINED and any constant not listed map to UNDEFINED. A null
     * argument throws NullPointerException from the switch.
     */
    public static CamType getOtherCamera(CamType camType) {
        switch (camType) {
            case BACK:
                return CamType.FRONT;
            case FRONT:
                return CamType.BACK;
            case UNDEFINED:
                return CamType.UNDEFINED;
        }
        return CamType.UNDEFINED;
    }

    /**
     * True only when the display is wider than it is tall, so a square display or a null context
     * yields false.
     */
    public static boolean isLandscape(Context context) {
        if (context == null)
            return false;
        CamSize displaySize = getDisplaySize(context);
        if (displaySize == null)
            return false;
        return displaySize.getWidth() > displaySize.getHeight();
    }

    /**
     * Requires API level 30 or higher, where CameraManager.getConcurrentCameraIds exists. Below
     * that level, without a camera service, or on CameraAccessException it returns false.
     * Otherwise it returns true when at least one combination of camera IDs that can stream
     * together is reported.
     */
    public static boolean isSecondCameraSupported(Context context, String primCameraId) {
        Log.v("VideoUtils", "Checking if second camera supported ...");
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R)
            return false;
        CameraManager man = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        if (man == null)
            return false;
        Set<Set<String>> set;
        try {
            set = man.getConcurrentCameraIds();
        } catch (CameraAccessException e) {
            return false;
        }
        Log.v("VideoUtils", "We got Id combinations: " + set);
        if (set.isEmpty())
            return false;
        return true;
    }

    /**
     * Masks the size bits out of screenLayout and compares them as ordered values, so any size
     * class at or above LARGE counts. A null context, Resources or Configuration yields false.
     */
    public static boolean isTablet(Context context) {
        if (context == null || context.getResources() == null)
            return false;
        Configuration configuration = context.getResources().getConfiguration();
        if (configuration == null)
            return false;
        // large or xlarge screen layout
        return (configuration.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Decides from the configuration orientation and the display rotation together instead of
     * screen size. Example: ORIENTATION_LANDSCAPE at ROTATION_0 returns true, and portrait at
     * ROTATION_0 returns false. Any orientation other than landscape takes the portrait branch.
     */
    public static boolean isTabletEx(Context context) {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();
        Configuration config = context.getResources().getConfiguration();
        int deviceOrientation = config.orientation;
        boolean isDeviceLandscape = (deviceOrientation == Configuration.ORIENTATION_LANDSCAPE);
        // landscape without rotation (or portrait when rotated) means a landscape-natural device
        if (isDeviceLandscape) {
            if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_180)
                return true;
        } else {
            if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270)
                return true;

        }
        return false;
    }

    /**
     * Snaps an angle to a quarter turn: (45,135] gives 90, (135,225] gives 180, (225,315] gives
     * 270, and everything else gives 0, including negatives and values above 315. Example: 44
     * gives 0, 46 gives 90, 315 gives 270 and 400 gives 0.
     */
    public static int averageAngle(int angle) {
        int newAngle = 0;
        if (!(315 >= angle && angle > 45)) {
            newAngle = 0;
        } else if (45 < angle && angle <= 135) {
            newAngle = 90;
        } else if (135 < angle && angle <= 225) {
            newAngle = 180;
        } else if (225 < angle && angle <= 315) {
            newAngle = 270;
        }
        return newAngle;
    }

    /**
     * Brings any int into 0..359. Java's % keeps the sign of the dividend, so negatives need +360.
     * Example: -90 becomes 270 and 725 becomes 5.
     */
    public static int positiveAngle(int rotation) {
        rotation %= 360;
        if (rotation < 0)
            rotation += 360;
        return rotation;
    }
}
