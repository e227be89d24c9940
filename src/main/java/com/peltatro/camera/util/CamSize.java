package com.peltatro.camera.util;

import android.hardware.Camera;

/**
 * Width and height of a camera, preview or picture size in pixels.
 */
public class CamSize {
    private final int width;
    private final int height;

    public CamSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @SuppressWarnings("deprecation")
    public CamSize(Camera.Size size) {
        this(size.width, size.height);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String toString() {
        // Uses the same "WxH" form that SizeUtils.parseResolutionString reads, for example
        // "1280x720".
        return width + "x" + height;
    }
}
