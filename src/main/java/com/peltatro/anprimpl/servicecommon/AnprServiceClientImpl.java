/*
 * Binds the app to a remote recognition service and exposes it through the IAnprEngine interface.
 * open() or setup() goes through startServiceConnection(), which starts and binds the service.
 * When the binding arrives, TaskServiceConnection stores the binder in mService, starts a fresh
 * HandlerThread and posts the queued tasks to it in order. mService, mEngineThread and
 * mEngineHandler are shared across threads under mConnLock, and preview surfaces wait in
 * mPreviewSurfacesToAdd while mService is null. A lost connection reopens the service unless
 * release() has run since the last bind; in that case the listener gets onAnprClosed(30003) and
 * everything is torn down.
 */
package com.peltatro.anprimpl.servicecommon;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;
import android.view.Surface;

import com.peltatro.anpr.api.DeviceParams;
import com.peltatro.anpr.api.IAnprDeviceDirectControl;
import com.peltatro.anpr.api.IAnprEngine;
import com.peltatro.anpr.api.IAnprEngineListener;
import com.peltatro.anpr.api.RecognitionParams;
import com.peltatro.anpr.cache.ByteBufferReuseCache;
import com.peltatro.anpr.servicecommon.IAnprService;
import com.peltatro.anpr.servicecommon.RemoteAnprResultsListenerBinder;

import java.util.HashMap;

public class AnprServiceClientImpl implements IAnprEngine {

    /**
     * Carries the tasks chosen at bind time until the service is connected, because they need a
     * live binder before they can run.
     */
    private class TaskServiceConnection implements ServiceConnection {

        AbstractRemoteTask[] tasks;

        public TaskServiceConnection(AbstractRemoteTask[] tasks) {
            super();
            this.tasks = tasks;
        }

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {

            Log.d(TAG, "Remote engine has been conected");

            synchronized (mConnLock) {

                // Written under mConnLock so that isServiceConnected() and the other locked checks
                // never see a binder without its handler thread.
                mService = IAnprService.Stub.asInterface(service);

                // Each connection gets a new thread, since release() quits and drops the previous
                // one before every bind.
                mEngineThread = new HandlerThread(TAG);
                mEngineThread.start();
                mEngineHandler = new Handler(mEngineThread.getLooper());

                // Tasks run one at a time on the single looper thread, in array order. For
                // example, setup() passes open then setup, so the open task finishes before the
                // setup task starts.
                for (AbstractRemoteTask task : tasks) {
                    task.setService(mService);
                    mEngineHandler.post(task);
                }

                // Surfaces added while unbound are handed to the service now.
                for (SurfaceWrp wrp : mPreviewSurfacesToAdd.values()) {
                    try {
                        mService.addPreviewSurface(wrp.Surface, wrp.Width, wrp.Height, wrp.Rotation);
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
                // Cleared only after every queued surface was forwarded, even if some calls threw,
                // so the same surface is not re-added on a later connection.
                mPreviewSurfacesToAdd.clear();

            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {

            synchronized (mConnLock) {
                mService = null;
            }

            // The flag is true when release() ran after the last bind, for example through
            // close(). A drop after that ends the session instead of reconnecting.
            if (mDisableReconnect) {
                if (mAnprEngineListenerImpl != null) {
                    mAnprEngineListenerImpl.onAnprClosed(30003);
                }
                Log.d(TAG, "Remote engine has been disconected");
                release();
            } else {
                // openInt() sees mService as null here and rebinds, reusing the listener and
                // intent stored by open().
                openInt();
            }
        }
    }

    /**
     * Holds the arguments of an addPreviewSurface() or updatePreviewSurface() call so they can be
     * replayed once the service connects.
     */
    public class SurfaceWrp {
        public SurfaceWrp(Surface a_surf, int a_width, int a_height, int a_rot)
        {
            Surface = a_surf;
            Width = a_width;
            Height = a_height;
            Rotation = a_rot;
        }

        public Surface Surface;
        public int Width;
        public int Height;
        public int Rotation;
    };

    private Context mContext;

    private RemoteAnprResultsListenerBinder mRemoteResultsListenerBinder;
    /**
     * Null whenever no binding is live; most public methods check it under mConnLock and return
     * early when it is null.
     */
    private IAnprService mService = null;
    private IAnprEngineListener mAnprEngineListenerImpl;

    private TaskServiceConnection mConnection;

    private HandlerThread mEngineThread;
    private Handler mEngineHandler;

    private Object mConnLock = new Object();

    /**
     * Keyed by Surface, so queuing the same surface again keeps only the latest size and rotation.
     */
    private HashMap<Surface, SurfaceWrp> mPreviewSurfacesToAdd = new HashMap<Surface, SurfaceWrp>();

    /**
     * Set by the open and setup task callbacks and cleared by setup() and endRecognition();
     * combined with mService in isRecognitionRunning().
     */
    private boolean mIsAnprReady = false;
    private boolean mDisableReconnect = false;

    private Intent mNotifyIconIntent;

    private ByteBufferReuseCache mByteBuffersCache;

    public AnprServiceClientImpl(Context context) {
        mContext = context;

        mByteBuffersCache = new ByteBufferReuseCache();
        mRemoteResultsListenerBinder = new RemoteAnprResultsListenerBinder(mByteBuffersCache);
    }

    private boolean isServiceConnected() {

        synchronized (mConnLock) {
            return mService != null;
        }
    }

    /**
     * Returns false without binding if a service is already connected; otherwise it returns
     * whether bindService() accepted the request.
     */
    private boolean openInt() {
        IAnprService service = null;
        synchronized (mConnLock) {
            service = mService;

            if (service != null) {
                return false;
            }
        }

        RemoteOpenAnprTask openAnprTask = new RemoteOpenAnprTask(service, mAnprEngineListenerImpl, mRemoteResultsListenerBinder, mNotifyIconIntent,
                new RemoteOpenAnprTask.OnOpenAnprTaskCompleteListener() {

                    @Override
                    public void onOpenTaskComplete(boolean isReady) {
                        mIsAnprReady = isReady;
                    }
                });

        // The local listener is registered before binding, so results that arrive through the
        // binder can reach it as soon as the service is open.
        mRemoteResultsListenerBinder.addLocalListener(mAnprEngineListenerImpl);

        return startServiceConnection(openAnprTask);
    }

    /**
     * Tears down the binding and the handler thread and blocks new reconnects. It is called before
     * each bind, on close, on a final disconnect and from finalize().
     */
    private void release() {
        // Read before the lock so the thread can be joined after leaving the lock; joining while
        // holding mConnLock could wait on a task that needs the same lock.
        HandlerThread lastHandlerThread = mEngineThread;
        synchronized (mConnLock) {
            mDisableReconnect = true;
            mEngineThread = null;
            mEngineHandler = null;

            if(mConnection != null) {
                mContext.unbindService(mConnection);
            }

            mConnection = null;
            mService = null;
        }

        // A thread that joins itself never returns, so the join is skipped when release() runs on
        // the engine thread. quitSafely() lets messages that are already due run first.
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
     * Calls release() first so that at most one binding and one engine thread exist. It then sets
     * mDisableReconnect back to false because release() has just set it.
     */
    private boolean startServiceConnection(AbstractRemoteTask... initialTasks) {
        release();

        mDisableReconnect = false;
        mConnection = new TaskServiceConnection(initialTasks);

        String appPackageName = null;

        ApplicationInfo info = mContext.getApplicationContext().getApplicationInfo();
        if (info != null) {

            Log.d(TAG, "Own Package name is: " + info.packageName);

            // If the app's own package is on the list, the service is looked up inside that
            // package; otherwise the default service package is used.
            for (String oem_pakage : OEM_PACKAGES_WHITELIST) {
                if (oem_pakage.equals(info.packageName)) {
                    appPackageName = info.packageName;
                    break;
                }
            }

        }

        String servicePackage = appPackageName != null ? appPackageName : SDT_ANPR_PACKAGE_NAME;
        Intent anprServiceIntent = new Intent();

        anprServiceIntent.setClassName(servicePackage, SDT_ANPR_SRVICE_NAME);
        anprServiceIntent.setAction("com.peltatro.anpr.READ");
        // On API 26 and later, a background app must use startForegroundService() to start a
        // service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mContext.startForegroundService(anprServiceIntent);
        } else {
            mContext.startService(anprServiceIntent);
        }

        final int bindFlags = Context.BIND_AUTO_CREATE;

        // Returns the bindService() result. True only means the bind was accepted;
        // onServiceConnected() runs later on the main thread.
        boolean connectionEstablished = mContext.bindService(anprServiceIntent, mConnection, bindFlags);

        if (!connectionEstablished) {
            Log.d(TAG, "Unable to bind remote engine");
            return false;
        }

        return true;
    }

    /*
     * IAnprEngine
     */

    @Override
    public boolean setup(DeviceParams deviceParams) {
        Log.d(TAG, "Setup >>");

        // Cleared at once so isRecognitionRunning() reports false until the setup task reports
        // success.
        mIsAnprReady = false;

        RemoteSetupAnprTask setupAnprTask = new RemoteSetupAnprTask(mService, deviceParams, mAnprEngineListenerImpl,
                new RemoteSetupAnprTask.OnSetupAnprTaskCompleteListener() {

                    @Override
                    public void OnStartTaskComplete(boolean isReady) {
                        mIsAnprReady = isReady;
                    }
                });

        // When already connected, only the setup task is posted. The result is Handler.post()'s,
        // so it reflects queuing, not the outcome of the setup.
        if (isServiceConnected()) {
            synchronized (mConnLock) {
                if (mEngineHandler != null) {
                    return mEngineHandler.post(setupAnprTask);
                } else {
                    return false;
                }
            }
        }
        else {
            // When not connected, an open task is queued ahead of the setup task. When the open
            // succeeds, its callback also reports onAnprStarted(0) to the listener.
            RemoteOpenAnprTask openAnprTask = new RemoteOpenAnprTask(mService, mAnprEngineListenerImpl, mRemoteResultsListenerBinder, mNotifyIconIntent,
                    new RemoteOpenAnprTask.OnOpenAnprTaskCompleteListener() {

                        @Override
                        public void onOpenTaskComplete(boolean isReady) {
                            mIsAnprReady = isReady;
                            if(mIsAnprReady && mAnprEngineListenerImpl != null) {
                                mAnprEngineListenerImpl.onAnprStarted(0);
                            }
                        }
                    });

            mRemoteResultsListenerBinder.addLocalListener(mAnprEngineListenerImpl);

            return startServiceConnection(openAnprTask, setupAnprTask);
        }
    }

    @Override
    public int beginRecognition(RecognitionParams recognitionParams) {
        // The binder is read once; the locked check below only decides whether a connection exists
        // now.
        IAnprService service = mService;

        synchronized (mConnLock) {
            if (mService == null) {
                return 30006;
            }
        }

        // Recognition starts asynchronously on the engine thread. The return value is 0 once the
        // task is queued and 30006 when no service or handler exists.
        RemoteBeginRecognitionAnprTask beginRecognitionTask = new RemoteBeginRecognitionAnprTask(service, recognitionParams, mAnprEngineListenerImpl);

        synchronized (mConnLock) {
            if (mEngineHandler != null) {
                mEngineHandler.post(beginRecognitionTask);
                return 0;
            } else {
                return 30006;
            }
        }
    }

    /**
     * Runs a synchronous binder call on the caller's thread. It returns the service's status,
     * 30000 if the call throws RemoteException, or 0 when not connected.
     */
    @Override
    public int endRecognition() {
        IAnprService service = mService;
        mIsAnprReady = false;

        int resultStatus = 0;

        if (service != null) {
            try {
                resultStatus = service.endRecognition();
                // No listener is set when setup() opened the engine without open().
                if (mAnprEngineListenerImpl != null) {
                    mAnprEngineListenerImpl.onAnprStopped(resultStatus);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                resultStatus = 30000;
            }
        }

        return resultStatus;
    }

    @Override
    public boolean isRecognitionRunning() {
        synchronized (mConnLock) {
            return mService != null && mIsAnprReady;
        }
    }

    @Override
    public boolean close() {
        synchronized (mConnLock) {
            // The close call goes to the service while the binding still exists, before release()
            // unbinds it.
            try {
                if(mService != null)
                    mService.close(mRemoteResultsListenerBinder);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }

        if(mRemoteResultsListenerBinder != null) {
            mRemoteResultsListenerBinder.removeLocalListener(mAnprEngineListenerImpl);
        }

        // release() also sets mDisableReconnect, so any disconnect callback that arrives
        // afterwards takes the close path instead of rebinding.
        release();

        // Always reported with 0 and close() always returns true, whether or not a service was
        // connected.
        if(mAnprEngineListenerImpl != null) {
            mAnprEngineListenerImpl.onAnprClosed(0);
        }

        return true;
    }

    @Override
    public void addPreviewSurface(Surface surface, int width, int height, int rotation) {
        if(surface == null)
            return;

        synchronized (mConnLock) {
            if(mService == null) {
                // While unbound, the surface is queued and replayed in onServiceConnected().
                mPreviewSurfacesToAdd.put(surface, new SurfaceWrp(surface, width, height, rotation));
                return;
            }

            try {
                mService.addPreviewSurface(surface, width, height, rotation);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void updatePreviewSurface(Surface surface, int width, int height, int rotation) {
        if(surface == null)
            return;

        synchronized (mConnLock) {
            if (mService == null) {
                // While unbound, any queued entry for this surface is replaced, so the surface is
                // added later with the new size.
                mPreviewSurfacesToAdd.remove(surface);
                mPreviewSurfacesToAdd.put(surface, new SurfaceWrp(surface, width, height, rotation));
                return;
            }

            try {
                mService.updatePreviewSurface(surface, width, height, rotation);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void setFocusPosOnSurface(Surface surface, float relX, float relY) {
        synchronized (mConnLock) {
            // Unlike the surface calls, focus requests made while unbound are dropped, not queued.
            if(mService == null) {
                return;
            }

            try {
                mService.setFocusPosOnSurface(surface, relX, relY);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void removePreviewSurface(Surface surface) {
        if(surface == null)
            return;

        synchronized (mConnLock) {
            if (mService == null) {
                mPreviewSurfacesToAdd.remove(surface);
                return;
            }

            try {
                mService.removePreviewSurface(surface);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean open(IAnprEngineListener mAnprEngineListenerImpl, Intent notifyIconIntent) {
        // The listener and intent are stored before openInt(), so a later reconnect from
        // onServiceDisconnected() reuses them.
        this.mAnprEngineListenerImpl = mAnprEngineListenerImpl;
        mNotifyIconIntent = notifyIconIntent;
        return openInt();
    }

    @Override
    public boolean setZoomFactor(float zoom) {
        synchronized (mConnLock) {
            // Returns false both when not connected and when the remote call throws.
            if (mService == null) {
                return false;
            }

            try {
                return mService.setZoomFactor(zoom);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    @Override
    public String[] getExternalCameraNames() {
        synchronized (mConnLock) {
            // Null means not connected; an empty array, returned below, means the remote call
            // threw.
            if (mService == null) {
                return null;
            }

            try {
                return mService.getExternalCameraNames();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return new String[0];
    }

    @Override
    public int activateLicenseKey(String licenseKey) {
        IAnprService service = mService;
        // Returns 0 when not connected, 30000 on RemoteException, otherwise the service's own
        // result.
        int result = 0;
        if (service != null) {
            try {
                result = service.activateLicenseKey(licenseKey);
            } catch (RemoteException e) {
                e.printStackTrace();
                result = 30000;
            }
        }
        return result;
    }

    @Override
    public boolean isLicensed() {
        IAnprService service = mService;
        boolean result = false;
        if (service != null) {
            try {
                result = service.isLicensed();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    @Override
    public IAnprDeviceDirectControl getDeviceDirectContorl() {
        synchronized (mConnLock) {
            if (mService == null) {
                return null;
            }

            try {
                // Wraps the service's direct-control object on each call; returns null if not
                // connected or if the call throws.
                return new AnprDeviceDirectControlImpl(mService.getDirectDeviceControl());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    public void postBugreport() {
        synchronized (mConnLock) {
            if (mService == null) {
                return;
            }

            try {
                mService.postBugreport();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void finalize() throws Throwable {
        // Releases the binding and engine thread when the object is collected and close() was
        // never called.
        release();
    }

    private static final String SDT_ANPR_PACKAGE_NAME = "com.peltatro.anprservice";
    private static final String SDT_ANPR_SRVICE_NAME = "com.peltatro.anpr.service.AnprService";

    private static final String TAG = "AnprServiceClientImpl";

    /**
     * Package names that are allowed to host the service themselves, as checked in
     * startServiceConnection().
     */
    private static final String[] OEM_PACKAGES_WHITELIST = {
            "com.peltatro.anprreaderoem",
            "android.manualParkingInspection",
            "com.fleetboard.trailerkit",
            "com.fleetboard.trailerkit.debug"
    };

}
