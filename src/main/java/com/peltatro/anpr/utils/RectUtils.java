package com.peltatro.anpr.utils;

public class RectUtils {

    /**
     * Vertical shift in pixels of the horizon for a pitch in degrees, in an image of the given
     * height whose vertical field of view has tan(vfov / 2) = vfovTanBy2.
     */
    public static float getVertMoveFromPitch(int heightPx, float vfovTanBy2, float pitch) {
        // A zero tangent would divide by zero, so there is no shift.
        if (vfovTanBy2 == 0.0f)
            return 0.0f;

        // Example: height 1000, vfovTanBy2 0.5, pitch 10 gives 500 * 0.176 / 0.5, about 176 px.
        return (float) (heightPx / 2.0 * Math.tan(Math.toRadians(pitch)) / vfovTanBy2);
    }
}
