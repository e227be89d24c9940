/*
 * Runs a native number-plate recognition engine over a stream of camera frames. initInstance sets
 * up the native engine with the shared context and models, and beginRecognition starts a session
 * and resets the frame counters. isReadyForNextFrame updates frame timing, passes pending native
 * results to the presence estimator and the results manager, and may hold frames back for an idle
 * period. onCaptureFrameRgba gives RGBA pixels to native code, then either keeps the frame with
 * the results manager or returns it to its provider. endRecognition and releaseInstance tear the
 * session and the native state down.
 */
package com.peltatro.anpr.service;

import com.peltatro.anpr.api.AnprResult;
import com.peltatro.anpr.results.AnprVideoResultsManager;
import com.peltatro.anpr.results.StatedResult;
import com.peltatro.camera.capture.HighResCaptureDevice;
import com.peltatro.camera.session.CamSession;
import com.peltatro.camera.session.frame.CamCaptureFrame;
import com.peltatro.camera.session.frame.CamCaptureFramesProvider;

import java.nio.ByteBuffer;

public class AnprEngineVideoHandler extends AnprEngineHandlerBase
        implements CamSession.CaptureFrameListener, IAnprEngineAsyncActions {

    //number of received frames
    private volatile int frameIndex = 0;
    // fields below are read and written by the native layer by name
    private long _A131;
    private long _DF17;
    private long _E349;
    /**
     * Zero means no frame has been timed yet; updateFrameTiming uses it as that marker.
     */
    private long lastFrameNanos = 0;
    /**
     * Running mean, in nanoseconds, of the gaps between calls to isReadyForNextFrame.
     */
    private long avgFrameIntervalNs = 0;
    private int frameIntervalCount = 0;

    private AnprParams params;

    /**
     * Millisecond deadline on the nanoTime clock; until it passes, isReadyForNextFrame refuses
     * frames without asking the estimator again.
     */
    private long nextAllowedFrameMs = 0;
    AnprResultsPresenceEstimator presenceEstimator = new AnprResultsPresenceEstimator();

    /**
     * Incremental mean with integer division: with an average of 30 ms, the count rising to 3 and
     * a new gap of 36 ms, the average becomes 30 + (36 - 30) / 3 = 32 ms.
     */
    private void updateFrameTiming() {
        long now = System.nanoTime();

        // The first call only records a timestamp because there is no earlier frame to measure a
        // gap from.
        if (lastFrameNanos == 0) {
            lastFrameNanos = now;
            return;
        }

        long frameIntervalNs = now - lastFrameNanos;
        lastFrameNanos = now;

        // After resetFrameTiming the count is 0, so the first gap replaces any old average instead
        // of being blended into it.
        if (avgFrameIntervalNs <= 0 || frameIntervalCount == 0) {
            avgFrameIntervalNs = frameIntervalNs;
            frameIntervalCount = 1;
            return;
        }

        frameIntervalCount++;

        avgFrameIntervalNs += (frameIntervalNs - avgFrameIntervalNs) / frameIntervalCount;
    }

    public long getAvgFrameTimeMs() {
        // Truncates, so 33,400,000 ns reports as 33 ms.
        return avgFrameIntervalNs / 1000000;
    }


    //============================ BASE INTERFACE
    public int beginRecognition(AnprParams params) {
        // params is kept so that retained frames are stored with the settings of this session.
        this.params = params;
        // Indices restart at 0 so the native engine and the results manager agree on frame
        // numbering for the new session.
        frameIndex = 0;
        resetFrameTiming();

        return startNative(params);
    }

    public void onCaptureFrameYuv(ByteBuffer data, int width, int height) {

    }

    /**
     * Releases the frame that the results manager kept under this index when native processing
     * returned 44.
     */
    protected void onFrameProcessComplete(int frameIndex) {
        if (mResutlsManager != null) {
            mResutlsManager.destroyFrameInfo(frameIndex);
        }
    }

    // invoked from the native layer when a frame has been processed
    private void _EA42(int frameIndex) {
        onFrameProcessComplete(frameIndex);
    }

    public int endRecognition() {
        // Retained frames are dropped before the native session stops, so none outlive it.
        if (mResutlsManager != null)
            mResutlsManager.destroyAllFrames();
        return stopNative();
    }

    public int initInstance(AnprGlobalContext globalCtx, AnprModelsHandler[] models, AnprVideoResultsManager manager, HighResCaptureDevice hiResCptureDevice) {
        super.initInstance(globalCtx, models, manager, hiResCptureDevice);
        int r = initNative(globalCtx, models);
        // Native init returns 0 on success; any other code leaves mIsInitialized false and is
        // returned to the caller.
        mIsInitialized = (0 == r);

        return r;
    }

    public int updateParameters(AnprParams params) {
        // parameter updates are not supported
        return 0;
    }

    public boolean isReadyForNextFrame() {
        // Timing and result dispatch happen on every call, including calls that end up refusing
        // the frame.
        updateFrameTiming();
        dispatchResults();
        long nowMillis = System.nanoTime() / 1000000;

        if (nextAllowedFrameMs > nowMillis)
            return false;

        long idleTimeMs = presenceEstimator.estimateIdleTimeMs();

        // For example, an estimate of 500 ms at time 1000 sets the deadline to 1500, and calls
        // before then return false at the check above.
        if (idleTimeMs > 0) {
            nextAllowedFrameMs = nowMillis + idleTimeMs;
            applyIdleDelay();
            return false;
        }

        // If no idle period applies, the native engine decides whether it can take another frame.
        return canProcessNextFrame();
    }


    private void dispatchResults() {
        AnprResult[] results = fetchNativeResults();

        // The estimator sees each batch before the results manager, which receives -1 as the frame
        // index.
        presenceEstimator.processResults(results);

        if (mResutlsManager != null) {
            mResutlsManager.onAnprResults(-1, results);
        }
    }

    public int onCaptureFrameRgba(CamCaptureFrame frame, CamCaptureFramesProvider framesProvider) {
        if (frame == null) {
            return 0;
        }

        int switch_to_high_res_fidx = 0;

        long nowMillis = System.nanoTime() / 1000000;

        ByteBuffer frmData = frame.getPixelsDataRgba();
        int widthFeed = frame.getWidth();
        int heightFeed = frame.getHeight();

        presenceEstimator.updateCaptureDimensions(widthFeed, heightFeed);

        // A native result of 44 keeps the frame with the results manager under the current index
        // and makes the method return 1; any other result hands the frame straight back to the
        // provider and returns 0.
        if (44 == processFrameNative(frmData, 4, widthFeed, heightFeed, nowMillis, frameIndex)) {
            switch_to_high_res_fidx = 1;

            if (mResutlsManager != null) {
                mResutlsManager.keepFrameInfo(frame, frameIndex, StatedResult.STATE_ANPR_REUSLTS, framesProvider, params);
            }
        } else {
            framesProvider.utilize(frame);
        }

        // The index advances for every non-null frame, whichever way it was handled.
        frameIndex++;

        return switch_to_high_res_fidx;

    }


    /**
     * avgFrameIntervalNs is left alone here, but the zero count makes the next measured gap reseed
     * it.
     */
    private void resetFrameTiming() {
        lastFrameNanos = 0;
        frameIntervalCount = 0;
    }

    public void setHighResCaptureDevice(HighResCaptureDevice highResCaptureDevice) {
        mHighResCaputeDevice = highResCaptureDevice;
    }


    public void releaseInstance() {
        super.releaseInstance();
        releaseNative();
    }


    /*
    ===================== NATIVE INTERFACE
     */

    public void activateLicense(String licenseData) {
        activateNative(licenseData);
    }
    public void deactivateLicense(String licenseData) {
        deactivateNative(licenseData);
    }

    private native int _a1(AnprGlobalContext globalCtx, AnprModelsHandler[] models);

    private native boolean _a10();

    private native void _a11();

    private native int _a12(AnprParams params);

    private native void _a2();

    private native void _a3(String data);

    private native void _a4(String data);

    private native int _a5(AnprParams params);

    private native int _a6();

    private native int _a7(ByteBuffer frmData, int bytesPerPixel, int widthFeed, int heightFeed, long nowMillis, int frameIndex);

    private native AnprResult[] _a8();

    private int initNative(AnprGlobalContext globalCtx, AnprModelsHandler[] models) {
        return _a1(globalCtx, models);
    }

    private void activateNative(String data) {
        _a3(data);
    }

    private void deactivateNative(String data) {
        _a4(data);
    }

    private boolean canProcessNextFrame() {
        return _a10();
    }

    private void releaseNative() {
        _a2();
    }


    private void applyIdleDelay() {
        _a11();
    }


    private AnprResult[] fetchNativeResults() {
        return _a8();
    }

    private int startNative(AnprParams params) {
        return _a5(params);
    }

    private int stopNative() {
        return _a6();
    }

    private int processFrameNative(ByteBuffer frmData, int bytesPerPixel, int widthFeed, int heightFeed, long nowMillis, int frameIndex) {
        return _a7(frmData, bytesPerPixel, widthFeed, heightFeed, nowMillis, frameIndex);
    }
}
