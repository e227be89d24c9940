/*
 * Client that binds to a license service inside the app's own package, runs activation or info
 * requests on a private worker thread, and reports results through listener callbacks. The first
 * request finds no service, so bindRemoteTask binds and hands the task to LicServiceConnection.
 * When the connection arrives, LicServiceConnection creates the proxy, starts the HandlerThread
 * and posts the pending task. Later requests post straight to the handler. release unbinds and
 * stops the worker, and bindRemoteTask calls it first, so each bind starts from cleared state.
 */
package com.peltatro.license;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

public class LicenseChecker
{
    private ILicService service;
    private HandlerThread handlerThread;
    private Handler handler;
    private Context context;
    private String serviceClassName;
    private LicServiceConnection connection;
    /**
     * Monitor on which the request methods, release and both connection callbacks synchronise when
     * they touch service and handler.
     */
    private Object lock;
    
    public LicenseChecker(final Context context, final String serviceClassName) {
        this.service = null;
        this.handler = null;
        this.connection = null;
        this.lock = new Object();
        this.context = context;
        this.serviceClassName = serviceClassName;
    }
    
    /**
     * Binds by explicit class name inside this app's package, and the task waits in the connection
     * until onServiceConnected posts it. If bindService returns false or throws, the failure is
     * logged, the method returns false and the task never runs.
     */
    private boolean bindRemoteTask(final RemoteServiceTask task) {
        this.release();
        this.connection = new LicServiceConnection(task);
        final Intent intent = new Intent();
        intent.setClassName(this.context.getPackageName(), this.serviceClassName);
        try {
            if (!this.context.bindService(intent, (ServiceConnection)this.connection, 1)) {
                Log.d("ContentValues", "Unable to bind remote engine");
                return false;
            }
            return true;
        }
        catch (Exception e) {
            e.printStackTrace();
            Log.d("ContentValues", "Unable to bind remote engine due to error: " + e.getMessage());
            return false;
        }
    }
    
    /**
     * Takes a snapshot of service and handler under lock, then works outside it. With no service,
     * the call becomes a bind whose task runs after the connection. With a service but no handler,
     * it returns false. Otherwise the task is queued, and true means only that it was queued; the
     * result reaches activationListener later on the worker thread.
     */
    public boolean activateLicense(final String licenseKey, final String productName, final ActivationListener activationListener) {
        final ILicService service;
        final Handler handler;
        synchronized (this.lock) {
            service = this.service;
            handler = this.handler;
        }
        // The task captures the snapshot, which may be null, and onServiceConnected replaces it
        // with the live proxy before posting.
        final RemoteActivateLicenseTask remoteActivateLicenseTask = new RemoteActivateLicenseTask(licenseKey, productName, service, activationListener);
        if (service == null) {
            return this.bindRemoteTask((RemoteServiceTask)remoteActivateLicenseTask);
        }
        if (handler == null) {
            return false;
        }
        handler.post((Runnable)remoteActivateLicenseTask);
        return true;
    }
    
    /**
     * Releases the binding and worker if the object is collected while still bound.
     */
    public void finalize() {
        this.release();
        try {
            super.finalize();
        }
        catch (Throwable t) {
            t.printStackTrace();
        }
    }
    
    /**
     * Same flow as activateLicense, but getLicenseInfoListener receives the LicenseInfo, or null
     * on failure.
     */
    public boolean getLicenseInfo(final String licenseKey, final GetLicenseInfoListener getLicenseInfoListener) {
        final ILicService service;
        final Handler handler;
        synchronized (this.lock) {
            service = this.service;
            handler = this.handler;
        }
        final RemoteGetLicenseInfoTask remoteGetLicenseInfoTask = new RemoteGetLicenseInfoTask(licenseKey, service, getLicenseInfoListener);
        if (service == null) {
            return this.bindRemoteTask((RemoteServiceTask)remoteGetLicenseInfoTask);
        }
        if (handler == null) {
            return false;
        }
        handler.post((Runnable)remoteGetLicenseInfoTask);
        return true;
    }
    
    /**
     * Clears the shared state under lock and unbinds, ignoring any unbind error. Outside the lock
     * it stops the worker with quitSafely, which lets messages already due run, and waits for the
     * thread to end.
     */
    public void release() {
        // Captured before the field is cleared so that the thread can still be stopped afterwards.
        final HandlerThread handlerThread = this.handlerThread;
        final Object lock = this.lock;
        synchronized (lock) {
            this.handlerThread = null;
            this.handler = null;
            try {
                if (this.connection != null) {
                    this.context.unbindService((ServiceConnection)this.connection);
                }
            }
            catch (Exception ex) {}
            this.connection = null;
            this.service = null;
        }
        // the worker thread cannot wait for itself to quit
        if (handlerThread != null && Thread.currentThread() != handlerThread) {
            handlerThread.quitSafely();
            try {
                handlerThread.join();
            }
            catch (InterruptedException ex2) {
                Log.w("ContentValues", "Interrupted while waiting for ANPR Service Client thread quit");
                // Restores the interrupt flag so that callers can still see the interruption.
                Thread.currentThread().interrupt();
            }
        }
    }
    
    public interface ActivationListener
    {
        void onActivationComplete(final LicenseResult result);
    }
    
    public interface GetLicenseInfoListener
    {
        void onLicenseInfo(final LicenseInfo info);
    }
    
    /**
     * Carries one pending task from bindRemoteTask until the service connects.
     */
    private class LicServiceConnection implements ServiceConnection
    {
        private RemoteServiceTask task;
        
        public LicServiceConnection(final RemoteServiceTask task) {
            this.task = task;
        }
        
        @Override
        public void onServiceConnected(final ComponentName componentName, final IBinder binder) {
            final Object lock = LicenseChecker.this.lock;
            synchronized (lock) {
                LicenseChecker.this.service = ILicService.Stub.asInterface(binder);
                LicenseChecker.this.handlerThread = new HandlerThread("ContentValues");
                LicenseChecker.this.handlerThread.start();
                LicenseChecker.this.handler = new Handler(LicenseChecker.this.handlerThread.getLooper());
                if (this.task != null) {
                    this.task.setService(LicenseChecker.this.service);
                    LicenseChecker.this.handler.post((Runnable)this.task);
                }
            }
        }
        
        @Override
        public void onServiceDisconnected(final ComponentName componentName) {
            final Object lock = LicenseChecker.this.lock;
            synchronized (lock) {
                LicenseChecker.this.service = null;
            }
        }
    }
}
