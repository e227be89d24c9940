/*
 * Base for the engine handlers. It records the licence context, models, results manager and
 * high-res device given to initInstance, and its releaseInstance drops all frames kept by the
 * results manager. Its own initInstance always reports success. The subclasses shown call it first
 * and then run their native setup.
 */
package com.peltatro.anpr.service;

import com.peltatro.anpr.results.AnprVideoResultsManager;
import com.peltatro.camera.capture.HighResCaptureDevice;

public abstract class AnprEngineHandlerBase {
    public enum Type {
        VIDEO,
        PACKET,
        STILL
    }

    protected AnprGlobalContext mLicContext;
    protected HighResCaptureDevice mHighResCaputeDevice;
    protected AnprModelsHandler[] mModelsHandlers;
    protected AnprVideoResultsManager mResutlsManager;

    protected boolean mIsInitialized = false;

    public boolean isInitialized() {
        return mIsInitialized;
    }

    public int initInstance(AnprGlobalContext licContext, AnprModelsHandler[] modelsHandlers, AnprVideoResultsManager resultsManager, HighResCaptureDevice hrCap) {
        mLicContext = licContext;
        mResutlsManager = resultsManager;
        mHighResCaputeDevice = hrCap;
        mModelsHandlers = modelsHandlers;

        mIsInitialized = true;
        return 0;
    }

    public void releaseInstance() {
        if (mResutlsManager != null) {
            mResutlsManager.destroyAllFrames();
        }

        mIsInitialized = false;
    }
}
