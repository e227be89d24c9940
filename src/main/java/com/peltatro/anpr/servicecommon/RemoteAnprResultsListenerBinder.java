/*
 * Receives callbacks from the remote recognition service and fans each one out to every registered
 * local engine listener, in registration order. Results are forwarded with 0 as the first
 * argument, together with the delivered image. Settings changes pass straight through, and state
 * changes become setup, start, stop and close events.
 */
package com.peltatro.anpr.servicecommon;

import android.graphics.Bitmap;
import android.os.RemoteException;

import com.peltatro.anpr.api.AnprResult;
import com.peltatro.anpr.api.DeviceParams;
import com.peltatro.anpr.api.IAnprEngineListener;
import com.peltatro.anpr.api.RecognitionParams;
import com.peltatro.anpr.cache.ByteBufferReuseCache;

import java.util.ArrayList;

public class RemoteAnprResultsListenerBinder extends IRemoteAnprResultListener.Stub {
    /**
     * Plain list with no duplicate check: a listener added twice gets each event twice, and
     * removeLocalListener drops only one occurrence.
     */
    private ArrayList<IAnprEngineListener> mLocalListeners = new ArrayList<>();
    private ByteBufferReuseCache mByteBuffersCache;

    public RemoteAnprResultsListenerBinder(ByteBufferReuseCache byteBuffersCache) {
        this.mByteBuffersCache = byteBuffersCache;
    }

    @Override // com.peltatro.anpr.servicecommon.IRemoteAnprResultListener
    public void onAnprResult(AnprResult[] results, Bitmap bitmap) throws RemoteException {
        try {
            for (IAnprEngineListener listener : mLocalListeners) {
                listener.onAnprResult(0, results, bitmap);
            }
        } catch (Exception e) {
            // A failing listener stops delivery of this result without reaching the remote side.
        }
    }

    @Override // com.peltatro.anpr.servicecommon.IRemoteAnprResultListener
    public void onAnprSettingsChange(DeviceParams deviceParams, RecognitionParams recognitionParams) {
        for (IAnprEngineListener listener : mLocalListeners) {
            listener.onAnprSettingsChanged(deviceParams, recognitionParams);
        }
    }

    @Override // com.peltatro.anpr.servicecommon.IRemoteAnprResultListener
    public void onAnprStateChange(RemoteAnprState state, int cameraId, DeviceParams deviceParams, RecognitionParams recognitionParams) {
        // Only four states produce events: PREVIEW is reported as stopped and RECOGNITION as
        // started, while STARTING_PREVIEW, STARTING_RECOGNITION and STOPPING_PREVIEW reach the
        // default branch and notify nobody.
        switch (state) {
            case SETUP_COMPLETE:
                for (IAnprEngineListener listener : mLocalListeners) {
                    listener.onAnprSetupComplete(cameraId, deviceParams);
                }
                break;
            case IDLE:
                for (IAnprEngineListener listener : mLocalListeners) {
                    listener.onAnprClosed(cameraId);
                }
                break;
            case PREVIEW:
                for (IAnprEngineListener listener : mLocalListeners) {
                    listener.onAnprStopped(cameraId);
                }
                break;
            case RECOGNITION:
                for (IAnprEngineListener listener : mLocalListeners) {
                    listener.onAnprStarted(cameraId);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Returns how many listeners remain, so a caller can tell when the list has become empty;
     * removing an absent listener changes nothing.
     */
    public int removeLocalListener(IAnprEngineListener listener) {
        mLocalListeners.remove(listener);
        return mLocalListeners.size();
    }

    public void addLocalListener(IAnprEngineListener listener) {
        mLocalListeners.add(listener);
    }
}
