/*
 * Runs recognition on single high-res captures. beginRecognition asks the device for one picture.
 * When the picture arrives, it is registered with the results manager under the current packet
 * number and submitted to native code together with a completion listener. Native code reports
 * back through _EA17, which calls that listener with status 0, while a failed submit calls it
 * directly with the error status and null results. The listener forwards the results to the
 * manager and sets the service state back to PREVIEW. endRecognition cancels a pending capture,
 * and parameter updates are accepted but ignored.
 */
package com.peltatro.anpr.service;

import com.peltatro.anpr.api.AnprErrors;
import com.peltatro.anpr.api.AnprResult;
import com.peltatro.anpr.results.AnprVideoResultsManager;
import com.peltatro.anpr.servicecommon.RemoteAnprState;
import com.peltatro.camera.capture.HighResCaptureDevice;
import com.peltatro.camera.capture.HighResCaptureDeviceListener;
import com.peltatro.camera.capture.HighResImage;
import com.peltatro.camera.util.DebugUtil;

import java.io.File;

public class AnprEnginePacketHandler extends AnprEngineHandlerBase implements IAnprEngineAsyncActions {

    private long _DF17;
    private long _E372;

    /**
     * Optional; while it is null, a completion reports no service state.
     */
    private BnAnprServiceStateHandler stateHandler;

    private native int _a1(AnprGlobalContext licContext, AnprModelsHandler[] modelsHandlers);
    private native void _a2();
    private native void _a3(String licData);
    private native void _a4(String licData);
    private native int _a5(AnprParams recognitionParams, HighResImage hrImage, Object recognitionListener, Object packetId, long packetCaptureTime);

    private int initNative(AnprGlobalContext licContext, AnprModelsHandler[] modelsHandlers) { return _a1(licContext, modelsHandlers); }
    private int recognizeNative(AnprParams recognitionParams, HighResImage hrImage, RecognitionCompleteListener recognitionListener, Object packetId, long packetCaptureTime) {
        return _a5(recognitionParams, hrImage, recognitionListener, packetId, packetCaptureTime);
    }

    private void activate(String license) { _a3(license); }
    private void deactivate(String license) { _a4(license); }
    private void releaseNative() { _a2(); }

    public void activateLicense(String license) {
        activate(license);
    }

    public void deactivateLicense(String license) {
        deactivate(license);
    }

    @Override
    public int updateParameters(AnprParams recognitionParams) {
        return 0;
    }

    @Override
    public int beginRecognition(AnprParams recognitionParams) {
        // Fails before any capture is attempted when initInstance received no device.
        if (mHighResCaputeDevice == null) {
            return AnprErrors.INVALID_HIGH_RES_DEVICE;
        }

        // Built on each call and passed through native code as an Object, so _EA17 can route the
        // completion back to this capture's listener.
        final RecognitionCompleteListener recognitionCompleteListener = new RecognitionCompleteListener() {
            @Override
            public void onRecognitionComplete(int status, AnprResult[] results, Object packetId) {
                // packetId is the Integer packetCounter given at submission, so the cast holds for
                // completions started here.
                Integer packetIdObj = (Integer) packetId;

                if (mResutlsManager != null) {
                    mResutlsManager.onAnprPacketResults(packetIdObj, results);
                }

                DebugUtil.logD("Recognition complete!!!");

                if (stateHandler != null) {
                    stateHandler.setServiceState(RemoteAnprState.PREVIEW, status);
                }
            }
        };

        // The capture is asynchronous. This call returns once the request is made, and the
        // callback later registers the packet, submits it and advances the counter; the handler
        // itself is passed as user data.
        boolean isTaken = mHighResCaputeDevice.takePicture(new HighResCaptureDeviceListener() {
                                                               @Override
                                                               public void onHighResImageCaptured(HighResImage hrImage, Object userData) {
                                                                   long packetCaptureTime = System.nanoTime() / 1000000;

                                                                   if (mResutlsManager != null) {
                                                                       // Registering before the native call means the
                                                                       // manager already holds the packet whenever its
                                                                       // completion arrives.
                                                                       mResutlsManager.keepHighResPacketInfo(packetCounter, 3, hrImage, recognitionParams);
                                                                   }

                                                                   int status = recognizeImage(recognitionParams, hrImage, recognitionCompleteListener, packetCounter, packetCaptureTime);

                                                                   // On failure the listener is called here instead of
                                                                   // by native code. The manager then receives null
                                                                   // results, and the state returns to PREVIEW with the
                                                                   // error status.
                                                                   if (status != 0) {
                                                                       DebugUtil.logE("Failed to recognize high res image: " + status);
                                                                       recognitionCompleteListener.onRecognitionComplete(status, null, packetCounter);
                                                                   }

                                                                   // The counter advances after both success and
                                                                   // failure, so each capture gets a new packet id.
                                                                   // Example: if packet 0 fails, the next capture still
                                                                   // uses 1.
                                                                   packetCounter++;

                                                                   new File("/mnt/sdcard/LPRInput/").mkdirs();
                                                               }
                                                           }, this);

        // Error if failed to take picture
        if (!isTaken) {
            return AnprErrors.FAILED_TO_START_CAPTURE;
        }

        return 0;
    }

    public int endRecognition() {
        // Only cancels a pending capture on the device; packets that are already kept are not
        // dropped here.
        if (mHighResCaputeDevice != null) {
            mHighResCaputeDevice.cancel();
        }
        return 0;
    }

    // Called from native code when recognition of a packet completes
    private void _EA17(AnprResult[] results, Object recognitionListener, Object packetId) {
        doOnRecognitionComplete(results, (RecognitionCompleteListener) recognitionListener, packetId);
    }

    /**
     * Completions from native code always carry status 0. Error statuses reach the listener only
     * from the failed-submit path in the capture callback.
     */
    protected void doOnRecognitionComplete(AnprResult[] results, RecognitionCompleteListener recognitionListener, Object packetId) {
        recognitionListener.onRecognitionComplete(0, results, packetId);
    }

    private int recognizeImage(AnprParams recognitionParams, HighResImage hrImage, RecognitionCompleteListener recognitionListener, Object packetId, long packetCaptureTime) {
        return recognizeNative(recognitionParams, hrImage, recognitionListener, packetId, packetCaptureTime);
    }

    /**
     * Starts at 0 for each handler, is never reset by beginRecognition, and is incremented only in
     * the capture callback.
     */
    private Integer packetCounter = 0;

    public void setServiceStateHandler(BnAnprServiceStateHandler handler) {
        this.stateHandler = handler;
    }

    public interface RecognitionCompleteListener {
        void onRecognitionComplete(int status, AnprResult[] results, Object packetId);
    }

    @Override
    public synchronized void releaseInstance() {
        // Kept packets are dropped by the base release before the native side is released, and the
        // flag is cleared again afterwards.
        super.releaseInstance();
        releaseNative();
        mIsInitialized = false;
    }

    @Override
    public synchronized int initInstance(AnprGlobalContext licContext, AnprModelsHandler[] modelsHandlers, AnprVideoResultsManager resultsManager, HighResCaptureDevice hrCap) {
        super.initInstance(licContext, modelsHandlers, resultsManager, hrCap);
        int status = initNative(licContext, modelsHandlers);
        mIsInitialized = (status == 0);
        return status;
    }

}
