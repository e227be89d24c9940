/*
 * Runs on the control thread for each open() call. It arranges for the client's listener to be
 * removed if the client's process dies, registers that listener with the foreign-caller flag,
 * reloads settings, and passes the stored device and recognition settings to copyFrom on the
 * objects open() received. Setting 0 and notifying under the container monitor is what releases
 * the waiting open().
 */
package com.peltatro.anpr.service;

import android.os.RemoteException;

import com.peltatro.anpr.api.DeviceParams;
import com.peltatro.anpr.api.RecognitionParams;
import com.peltatro.anpr.api.types.Container;
import com.peltatro.anpr.servicecommon.IRemoteAnprResultListener;
import com.peltatro.camera.util.DebugUtil;

// Task to handle open() requests
class OpenRequestTask implements Runnable {

    final BnAnprService service;
    final Container container;
    final IRemoteAnprResultListener listener;
    final boolean foreignCaller;
    final DeviceParams deviceParams;
    final RecognitionParams recognitionParams;

    OpenRequestTask(BnAnprService service,
                    Container container,
                    IRemoteAnprResultListener listener,
                    boolean foreignCaller,
                    DeviceParams deviceParams,
                    RecognitionParams recognitionParams) {

        this.service = service;
        this.container = container;
        this.listener = listener;
        this.foreignCaller = foreignCaller;
        this.deviceParams = deviceParams;
        this.recognitionParams = recognitionParams;

    }

    @Override
    public void run() {
        synchronized (container) {
            DebugUtil.logD("BnAnprService","[B] Anpr service open >>");

            try {
                // If the client's binder is already dead, the RemoteException is only logged, and
                // the listener is still added.
                listener.asBinder().linkToDeath(new BinderDeathRecipient(this), 0);
            } catch (RemoteException e) {
                e.printStackTrace();
            }

            service.resultsManager.addListener(listener, foreignCaller);

            service.settings.load();

            deviceParams.copyFrom(service.settings.getDeviceParams());
            recognitionParams.copyFrom(service.settings.getRecogntionParams());

            DebugUtil.logD("BnAnprService","[B] Anpr service open <<");

            container.set(new Integer(0));
            container.notify();
        }
    }
}
