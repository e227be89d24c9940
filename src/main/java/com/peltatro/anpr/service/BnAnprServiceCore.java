/*
 * Binder endpoint for still-image plate recognition: it loads the native core library, initializes
 * the engine lazily on the first request, builds parameters from the image size and hands the
 * bitmap to the engine. The engine handler and results manager are created in the constructor, and
 * releaseInstance tears both down together.
 */
package com.peltatro.anpr.service;

import android.graphics.Bitmap;
import android.util.Log;

import com.peltatro.anpr.api.AnprResult;
import com.peltatro.anpr.api.RecognitionParams;
import com.peltatro.anpr.results.AnprVideoResultsManager;
import com.peltatro.anpr.servicecommon.IAnprServiceCore;
import com.peltatro.camera.util.CamSize;

public class BnAnprServiceCore extends IAnprServiceCore.Stub
{
    static {
        // Runs when the class is first initialized; if the library cannot be loaded, the JVM
        // throws UnsatisfiedLinkError and the class is unusable.
        System.loadLibrary("anprcore_jni");
    }

    private AnprServiceCore serviceCore;

    private AnprEngineCoreHandler engineHandler;
    private AnprVideoResultsManager resultsManager;

    /**
     * One slot per models type; only slot 0 is filled, from assets, in the constructor.
     */
    private AnprModelsHandler[] modelsHandlers = new AnprModelsHandler[AnprModelsHandler.WLPRAPI_MODELS_TYPES_COUNT];

    BnAnprServiceCore(AnprServiceCore serviceCore) {
        super();
        this.serviceCore = serviceCore;
        engineHandler = new AnprEngineCoreHandler();
        resultsManager = new AnprVideoResultsManager(serviceCore);

        modelsHandlers[0] = AnprModelsHandler.initFromAssets(this.serviceCore, 0);
    }

    /**
     * Returns 0 when the engine is already initialized, otherwise the engine's error code; after a
     * logged failure a later call tries again while the engine still reports itself as not
     * initialized.
     */
    private int initEngineIfNeeded() {
        int err = 0;
        if(!engineHandler.isInitialized() && modelsHandlers != null) {
            err = engineHandler.initInstance(new AnprGlobalContext(serviceCore),
                    modelsHandlers,
                    resultsManager,
                    null
            );
            if(err != 0) {
                Log.e("BnAnprService",
                        String.format("Failed to init ANPR Engine: %d", err));
            }
        }
        return err;
    }

    @Override
    public synchronized AnprResult[] recognizeStillImage(RecognitionParams recognitionParams, Bitmap stillImage) {
        if(engineHandler == null) {
            return null;
        }

        if(stillImage == null) {
            return null;
        }

        int err = initEngineIfNeeded();

        if(err != 0) {
            return null;
        }

        // Parameters are built from the caller's settings and the bitmap's own width and height.
        AnprParams params = new AnprParams.Factory(serviceCore).
                create(recognitionParams, 0.0, 0.0, new CamSize(stillImage.getWidth(), stillImage.getHeight()));

        return engineHandler.recognizeStillImage(params, stillImage);
    }


    public void releaseInstance() {
        engineHandler.releaseInstance();
        resultsManager.release();
    }
}
