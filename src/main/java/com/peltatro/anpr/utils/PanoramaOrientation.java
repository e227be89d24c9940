package com.peltatro.anpr.utils;

/**
 * Device orientation for the preview overlays, in degrees: yaw is the rotation in the screen
 * plane (from gravity), pitch the tilt up or down, azimuth the heading.
 */
public class PanoramaOrientation {

    private float yaw;
    private float pitch;
    private float azimuth;

    /**
     * Takes the yaw from the gravity vector of an accelerometer event (x, y, z); 0 when the device
     * stands upright, growing as it turns clockwise.
     */
    public synchronized void setYawFromAccelerometer(float[] sensorValues) {
        // Only x and y are needed. A shorter array leaves the yaw unchanged.
        if (sensorValues == null || sensorValues.length < 2)
            return;

        // The arguments are (x, y), not (y, x), so the angle is measured from the y axis. Upright,
        // x is 0 and the result is 0.
        float angle = (float) Math.toDegrees(Math.atan2(sensorValues[0], sensorValues[1]));
        // Maps the -180..180 range of atan2 into 0..360; for example, -90 becomes 270.
        yaw = (angle + 360.0f) % 360.0f;
    }

    /**
     * Takes pitch and azimuth from a 4x4 rotation matrix (the layout SensorManager uses); with
     * updateYaw the yaw is taken from the matrix as well.
     */
    public synchronized void setOrientations(float[] matrix, boolean updateYaw) {
        // The 4x4 layout is required, so a 3x3 matrix is ignored.
        if (matrix == null || matrix.length < 16)
            return;

        // Azimuth stays in -180..180 and, unlike yaw, is not wrapped.
        azimuth = (float) Math.toDegrees(Math.atan2(matrix[1], matrix[5]));
        // Clamped first because float rounding can push the value just past 1, where asin returns
        // NaN. The resulting pitch lies in -90..90.
        pitch = (float) Math.toDegrees(Math.asin(Math.max(-1.0f, Math.min(1.0f, -matrix[9]))));

        if (updateYaw) {
            float angle = (float) Math.toDegrees(Math.atan2(-matrix[8], matrix[10]));
            yaw = (angle + 360.0f) % 360.0f;
        }
    }

    public synchronized float getYaw() {
        return yaw;
    }

    public synchronized float getPitch() {
        return pitch;
    }

    public synchronized float getAzimuth() {
        return azimuth;
    }
}
