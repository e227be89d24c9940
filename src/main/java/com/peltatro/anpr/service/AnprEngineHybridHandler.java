/*
 * Feeds camera RGBA frames to a native engine that recognizes them asynchronously.
 * beginRecognition stores the parameters, resets the frame counter and starts the native session.
 * Each frame is registered with the results manager under the counter value before it is
 * submitted, and native code reports back through _EA16 with the same id. Frames with plates are
 * handed to the manager, frames without plates are discarded, and endRecognition drops all kept
 * frames before ending the native session.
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

public class AnprEngineHybridHandler  extends AnprEngineHandlerBase implements CamSession.CaptureFrameListener, IAnprEngineAsyncActions {

    private long _A131;
    private long _DF17;
    private long _E372;

    /**
     * Set by beginRecognition and attached to every kept frame; it is null for frames that arrive
     * before the first beginRecognition.
     */
    private AnprParams params;

    private native int _a1(AnprGlobalContext licContext, AnprModelsHandler[] modelsHandlers);
    private native void _a2();
    private native void _a3(String licData);
    private native void _a4(String licData);
    private native boolean _a10();
    private native int _a5(AnprParams recognitionParams);
    private native int _a6();
    private native int _a12(AnprParams recognitionParams);
    private native int _a7(ByteBuffer buffer, int channels, int width, int height, long Timestamp, int frameId);

    public void activateLicense(String license) { _a3(license); }
    public void deactivateLicense(String license) { _a4(license); }

    private int initNative(AnprGlobalContext licContext, AnprModelsHandler[] modelsHandlers) {
        return _a1(licContext, modelsHandlers);
    }
    private int startNative(AnprParams recognitionParams) { return _a5(recognitionParams); }
    private int endNative() { return _a6(); }
    private int updateNative(AnprParams recognitionParams) { return _a12(recognitionParams); }
    private int processFrameNative(ByteBuffer buffer, int channels, int width, int height, long Timestamp, int frameId) {
        return _a7(buffer, channels, width, height, Timestamp, frameId);
    }

    @Override
    public boolean isReadyForNextFrame() {
        return _a10();
    }

    /**
     * Frame ids restart at 0 for the new session. The parameters are stored before the native
     * start, so frames arriving right afterwards already carry them.
     */
    public int beginRecognition(AnprParams recognitionParams) {

        params = recognitionParams;

        frameCounter = 0;
        return startNative(recognitionParams);
    }
    public int updateParameters(AnprParams recognitionParams) {
        return updateNative(recognitionParams);
    }
    protected void doOnRecognitionComplete(AnprResult[] results, int frameId) {

        // Null or empty results release the kept frame instead of passing it on, so the manager
        // keeps only frames that produced plates.
        if (results != null && results.length != 0) {
            // Keep the frame id in each result
            for (AnprResult result : results) {
                result.setFrameId(frameId);
            }

            if (mResutlsManager != null) {
                mResutlsManager.onAnprResults(frameId, results);
            }
        } else {
            if (mResutlsManager != null) {
                mResutlsManager.destroyFrameInfo(frameId);
            }
        }
    }
    public int endRecognition() {
        if (mResutlsManager != null) {
            mResutlsManager.destroyAllFrames();
        }

        return endNative();
    }

    private void releaseNative() { _a2(); }

    public void setHighResCaptureDevice(HighResCaptureDevice hrCap) {
        mHighResCaputeDevice = hrCap;
    }

    /**
     * Id for the next non-null frame; only beginRecognition resets it.
     */
    private volatile int frameCounter = 0;

    @Override
    public void onCaptureFrameYuv(ByteBuffer yuv, int width, int height) {
    }

    /**
     * Status 0 means the engine accepted the frame. It is kept under the current counter so the
     * asynchronous result can be matched to it; otherwise it goes back to the provider. The frame
     * is kept before the engine gets it, because the engine may report on it before it returns.
     * The counter advances for every frame, so the ids of kept frames can have gaps.
     */
    @Override
    public int onCaptureFrameRgba(CamCaptureFrame frame, CamCaptureFramesProvider framesProvider) {
        // A null frame is neither kept nor counted.
        if (null == frame) return 0;
        boolean isSuitable = false;

        // The timestamp is monotonic milliseconds from System.nanoTime, not wall-clock time.
        long timestampMillis = System.nanoTime()/ 1000000;

        if (mResutlsManager != null) {
            mResutlsManager.keepFrameInfo(frame, frameCounter, StatedResult.STATE_ANPR_REUSLTS, framesProvider, params);
        }

        // 4 is the channel count of the RGBA buffer.
        int status = processFrameNative(frame.getPixelsDataRgba(), 4, frame.getWidth(), frame.getHeight(), timestampMillis, frameCounter);
        if (status == 0) {
            isSuitable = true;
        } else if (mResutlsManager != null) {
            mResutlsManager.destroyFrameInfo(frameCounter);
        } else {
            framesProvider.utilize(frame);
        }

        frameCounter++;
        // Returns 1 for an accepted frame and 0 otherwise, including for a null frame.
        return isSuitable ? 1 : 0;
    }

    // Called from native code when recognition of a frame completes
    private void _EA16(AnprResult[] results, int frameId) {
        doOnRecognitionComplete(results, frameId);
    }

    @Override
    public synchronized void releaseInstance() {

        // Kept frames are dropped by the base release before the native side is released.
        super.releaseInstance();
        releaseNative();
    }

    @Override
    public synchronized int initInstance(AnprGlobalContext licContext, AnprModelsHandler[] modelsHandlers, AnprVideoResultsManager resultsManager, HighResCaptureDevice hrCap) {
        super.initInstance(licContext, modelsHandlers, resultsManager, hrCap);
        int status = initNative(licContext, modelsHandlers);
        mIsInitialized = (status == 0);
        return status;
    }

}
