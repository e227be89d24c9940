/*
 * Binds to a fixed remote core service as soon as it is constructed and runs still-image
 * recognition requests on a background thread. CoreServiceConnection stores the binder in
 * mServiceCore and starts a new HandlerThread when the binding arrives. recognizeStillImage() then
 * posts a RemoteRecognizeStillTask to that thread's Handler. mServiceCore, mEngineThread and
 * mEngineHandler are guarded by mConnLock, and a lost connection only calls release() without
 * reconnecting, so requests after that return false.
 */
package com.peltatro.anprimpl.servicecommon;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import com.peltatro.anpr.api.IAnprEngineListener;
import com.peltatro.anpr.api.RecognitionParams;
import com.peltatro.anpr.cache.ByteBufferReuseCache;
import com.peltatro.anpr.servicecommon.IAnprServiceCore;
import com.peltatro.anprimpl.api.IAnprEngineCore;

public class AnprServiceCoreClientImpl implements IAnprEngineCore {

    /**
     * No tasks are passed at construction (an empty array), and onServiceConnected() does not post
     * any; it only sets up the binder and the thread.
     */
    private class CoreServiceConnection implements ServiceConnection {

        AbstractRemoteCoreTask[] tasks;

        public CoreServiceConnection(AbstractRemoteCoreTask[] tasks) {
            super();
            this.tasks = tasks;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            Log.d(TAG, "Remote engine has been conected");

            synchronized (mConnLock) {

                mServiceCore = IAnprServiceCore.Stub.asInterface(service);

                // Created under mConnLock together with the binder, so recognizeStillImage()
                // either sees both or neither.
                mEngineThread = new HandlerThread(TAG);
                mEngineThread.start();
                mEngineHandler = new Handler(mEngineThread.getLooper());
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {

            synchronized (mConnLock) {
                mServiceCore = null;
            }

            Log.d(TAG, "Remote engine has been disconected");

            // No reconnect is attempted; a new instance is needed to bind again.
            release();
        }
    }

    private Context mContext;

    private IAnprServiceCore mServiceCore = null;

    private CoreServiceConnection mConnection;

    private HandlerThread mEngineThread;
    private Handler mEngineHandler;

    private Object mConnLock = new Object();
    private ByteBufferReuseCache mByteBuffersCache;

    public AnprServiceCoreClientImpl(Context context) {
        mContext = context;

        mByteBuffersCache = new ByteBufferReuseCache();

        // Binding starts in the constructor, so requests made before onServiceConnected() runs
        // return false.
        startServiceConnection();
    }

    /**
     * Clears the shared state under the lock, then quits and joins the old thread outside it. The
     * join is skipped on the engine thread itself, which could never join itself.
     */
    private void release() {
        HandlerThread lastHandlerThread = mEngineThread;
        synchronized (mConnLock) {
            mEngineThread = null;
            mEngineHandler = null;

            if(mConnection != null) {
                mContext.unbindService(mConnection);
            }

            mConnection = null;
            mServiceCore = null;
        }

        if (lastHandlerThread != null && (Thread.currentThread() != lastHandlerThread)) {
            lastHandlerThread.quitSafely();
            try {
                lastHandlerThread.join();
            } catch (InterruptedException ex) {
                Log.w(TAG, "Interrupted while waiting for ANPR Service Client thread quit");
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * release() first ensures at most one binding and one engine thread exist at a time.
     */
    private boolean startServiceConnection(AbstractRemoteCoreTask... initialTasks) {
        release();

        mConnection = new CoreServiceConnection(initialTasks);

        String servicePackage = SDT_ANPR_PACKAGE_NAME;

        Intent anprServiceCoreIntent = new Intent();
        anprServiceCoreIntent.setClassName(servicePackage, SDT_ANPR_SRVICE_NAME);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mContext.startForegroundService(anprServiceCoreIntent);
        } else {
            mContext.startService(anprServiceCoreIntent);
        }

        final int bindFlags = Context.BIND_AUTO_CREATE;

        boolean connectionEstablished = mContext.bindService(anprServiceCoreIntent, mConnection, bindFlags);

        if (!connectionEstablished) {
            Log.d(TAG, "Unable to bind remote engine");
            return false;
        }

        return true;
    }

    /*
     * IAnprEngineCore
     */

    @Override
    public boolean recognizeStillImage(RecognitionParams recognitionParams, Bitmap bitmap, IAnprEngineListener anprEngineListener) {
        // The binder is read once for the task; the locked check decides only whether a connection
        // exists now.
        IAnprServiceCore service = mServiceCore;

        synchronized (mConnLock) {
            if (mServiceCore == null) {
                return false;
            }
        }

        RemoteRecognizeStillTask recognizeStillTask = new RemoteRecognizeStillTask(service, recognitionParams, bitmap, anprEngineListener);

        synchronized (mConnLock) {
            if (mEngineHandler != null) {
                // Returns Handler.post()'s result, so true means the task was queued; the
                // recognition result reaches anprEngineListener later.
                return mEngineHandler.post(recognizeStillTask);
            } else {
                return false;
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        release();
    }

    private static final String SDT_ANPR_PACKAGE_NAME = "com.peltatro.anprservice";
    private static final String SDT_ANPR_SRVICE_NAME = "com.peltatro.anpr.service.AnprServiceCore";

    private static final String TAG = "AnprServiceCoreClientImpl";
}
