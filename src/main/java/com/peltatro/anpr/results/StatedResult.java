/*
 * Collects the parts of one recognition, a high-res JPEG and/or plate results, which arrive
 * separately for the same frame or packet. The constructor's readyMask names the STATE_ bits that
 * are expected. setHighResImageReady and setResultsReady store their data and set their bit in
 * readyFlags, and isReady reports when exactly the expected bits are set. getFrameBitmap supplies
 * the image used for low-res saving.
 */
package com.peltatro.anpr.results;

import android.graphics.Bitmap;

import com.peltatro.anpr.api.AnprResult;
import com.peltatro.anpr.cache.BitmapReuseCache;
import com.peltatro.anpr.service.AnprParams;
import com.peltatro.camera.capture.HighResImage;
import com.peltatro.camera.session.frame.CamCaptureFrame;

public class StatedResult {

    public static final int STATE_HIGHRES_JPEG = 1;
    public static final int STATE_ANPR_REUSLTS = 2;

    /**
     * isReady tests for equality, so a bit set outside the mask keeps the result from ever being
     * ready. Example: mask 2 with both setters called gives flags 3, which is not 2.
     */
    private int readyMask;
    private int readyFlags;

    private int frameId;
    private FrameReleaseInfo frameReleaseInfo;
    private HighResImage highResImage;
    private AnprResult[] anprResults;
    private AnprParams anprParams;

    public StatedResult(FrameReleaseInfo frameReleaseInfo, int frameId, int readyMask, AnprParams anprParams) {
        this.frameReleaseInfo = frameReleaseInfo;
        this.frameId = frameId;
        this.readyMask = readyMask;
        this.anprParams = anprParams;
    }

    /**
     * Prefers the high-res thumbnail when the mask expects a JPEG. Otherwise it copies the frame's
     * RGBA pixels into a bitmap picked from the reuse cache at the frame's size. It returns null
     * when neither source is available.
     */
    public Bitmap getFrameBitmap(BitmapReuseCache bitmaps) {
        if ((readyMask & STATE_HIGHRES_JPEG) != 0 && highResImage != null) {
            Bitmap bmp = highResImage.getThumbnail();
            if (bmp != null) {
                return bmp;
            }
        }

        if (frameReleaseInfo != null && frameReleaseInfo.Frame != null) {
            Bitmap bmp = bitmaps.pick(frameReleaseInfo.Frame.getWidth(), frameReleaseInfo.Frame.getHeight());
            bmp.copyPixelsFromBuffer(frameReleaseInfo.Frame.getPixelsDataRgba());
            return bmp;
        }

        return null;
    }

    public void setHighResImageReady(HighResImage hrImage) {
        highResImage = hrImage;
        readyFlags |= STATE_HIGHRES_JPEG;
    }

    public void setResultsReady(AnprResult[] results) {
        anprResults = results;
        readyFlags |= STATE_ANPR_REUSLTS;
    }

    public AnprParams getAnprParams() { return anprParams; }

    public AnprResult[] getAnprResults() {
        return anprResults;
    }

    public int getFrameId() { return frameId; }

    public FrameReleaseInfo getFrameReleaseInfo() {
        return frameReleaseInfo;
    }

    public HighResImage getHighResImage() {
        return highResImage;
    }

    public boolean holdsHighResImage() {
        return (readyFlags & STATE_HIGHRES_JPEG) != 0;
    }

    public boolean isReady() {
        return readyFlags == readyMask;
    }

}
