/*
 * Drives a native engine for synchronous still-image recognition: recognizeStillImage passes the
 * bitmap to native code and returns its plates directly. initInstance records the shared state
 * through the base class, then initializes the native side and treats status 0 as success.
 * releaseInstance drops kept frames and then releases the native side. License activation and
 * deactivation pass straight through.
 */
package com.peltatro.anpr.service;

import android.graphics.Bitmap;

import com.peltatro.anpr.api.AnprResult;
import com.peltatro.anpr.results.AnprVideoResultsManager;
import com.peltatro.camera.capture.HighResCaptureDevice;

public class AnprEngineCoreHandler extends AnprEngineHandlerBase {

    private long _E34F;
    private long _E62F;
    /**
     * Declared here as well as in the base class, under the same name. isInitialized in this class
     * reads this copy, which follows the native init status rather than the base's unconditional
     * true.
     */
    private boolean mIsInitialized;

    private native int _a1(AnprGlobalContext licContext, AnprModelsHandler[] modelsHandlers);
    private native void _a2();
    private native void _a3(String licData);
    private native void _a4(String licData);
    private native AnprResult[] _a9(AnprParams recognitionParams, Bitmap input);

    private void activate(String license) { _a3(license); }
    private int initNative(AnprGlobalContext licContext, AnprModelsHandler[] modelsHandlers) {
        return _a1(licContext, modelsHandlers);
    }
    private AnprResult[] recognizeNative(AnprParams recognitionParams, Bitmap input) {
        return _a9(recognitionParams, input);
    }

    private void deactivate(String license) { _a4(license); }
    private void releaseNative() { _a2(); }

    private AnprVideoResultsManager mResutlsManager;

    public AnprEngineCoreHandler() {
        mIsInitialized = false;
    }

    public void activateLicense(String license) {
        activate(license);
    }

    @Override
    public boolean isInitialized() {
        return mIsInitialized;
    }

    @Override
    public void releaseInstance() {
        if (mResutlsManager != null) {
            mResutlsManager.destroyAllFrames();
        }

        releaseNative();

        mIsInitialized = false;
    }

    @Override
    public int initInstance(AnprGlobalContext licContext, AnprModelsHandler[] modelsHandlers, AnprVideoResultsManager resultsManager, HighResCaptureDevice hrCap) {
        super.initInstance(licContext, modelsHandlers, resultsManager, hrCap);
        mResutlsManager = resultsManager;
        // Native init runs after the base has recorded its arguments. A nonzero status is returned
        // unchanged and leaves the handler uninitialized.
        int status = initNative(licContext, modelsHandlers);
        mIsInitialized = (status == 0);
        return status;
    }

    public AnprResult[] recognizeStillImage(AnprParams recognitionParams, Bitmap imageBitmap) {
        return recognizeNative(recognitionParams, imageBitmap);
    }

    public void deactivateLicense(String license) {
        deactivate(license);
    }

}
