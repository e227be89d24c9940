/*
 * Base class for a render target that holds the destination Android Surface, its width, height and
 * image rotation, and a deletion flag. Subclasses supply makeCurrent, swapBuffers and
 * setPresentationTime, and each returns an ErrorCode.
 */
package com.peltatro.camera.gl;

import android.view.Surface;

public abstract class EglSurfaceWrp {

    protected Surface mDestSurface;
    protected int mWidth, mHeight, mRotation;
    /**
     * Starts false and changes only through setMarkToBeDeleted; this class never acts on the flag
     * itself.
     */
    protected boolean mMarkToBeDeleted;

    /**
     * destSurface may be null, and the GLES subclass then creates an offscreen surface of width by
     * height instead.
     */
    public EglSurfaceWrp(Surface destSurface, int width, int height, int imageRotation) {
        mDestSurface = destSurface;
        mWidth = width;
        mHeight = height;
        mRotation = imageRotation;
        mMarkToBeDeleted = false;
    }

    public abstract ErrorCode makeCurrent();

    public abstract ErrorCode swapBuffers();

    public abstract ErrorCode setPresentationTime(long nsecs);

    public int getHeight() {
        return mHeight;
    }

    public int getRotation() {
        return mRotation;
    }

    public int getWidth() {
        return mWidth;
    }

    public boolean isMarkToBeDeleted() {
        return mMarkToBeDeleted;
    }

    public void setHeight(int height) {
        mHeight = height;
    }

    public void setMarkToBeDeleted(boolean markToBeDeleted) {
        mMarkToBeDeleted = markToBeDeleted;
    }

    public void setRotation(int mRotation) {
        this.mRotation = mRotation;
    }

    public void setWidth(int width) {
        mWidth = width;
    }
}
