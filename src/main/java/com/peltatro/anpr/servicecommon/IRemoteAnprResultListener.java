/*
 * Defines the Binder callback interface through which a remote recognition service reports
 * results, settings changes and state changes, with the stub that receives these calls and the
 * proxy that sends them. The proxy writes an interface token, then each argument in declaration
 * order, with nullable objects as a presence int and their parcel, and sends one of three
 * transaction codes. The stub's onTransact reads them back in that same order and calls the
 * matching method on its subclass. Each call waits for a reply that carries only an exception
 * marker. A fallback implementation can be installed once per process and is used when the remote
 * binder does not handle a code.
 */
package com.peltatro.anpr.servicecommon;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.peltatro.anpr.api.AnprResult;
import com.peltatro.anpr.api.DeviceParams;
import com.peltatro.anpr.api.RecognitionParams;

public interface IRemoteAnprResultListener extends IInterface {
    void onAnprResult(AnprResult[] anprResultArr, Bitmap bitmap) throws RemoteException;

    void onAnprSettingsChange(DeviceParams deviceParams, RecognitionParams recognitionParams) throws RemoteException;

    void onAnprStateChange(RemoteAnprState remoteAnprState, int i, DeviceParams deviceParams, RecognitionParams recognitionParams) throws RemoteException;

    public abstract class Stub extends Binder implements IRemoteAnprResultListener {
        private static final String DESCRIPTOR = "com.peltatro.anpr.servicecommon.IRemoteAnprResultListener";
        /**
         * Codes are not in declaration order: results use 1, state changes 2 and settings changes
         * 3, and proxy and stub must keep the same mapping.
         */
        static final int TRANSACTION_onAnprResult = 1;
        static final int TRANSACTION_onAnprSettingsChange = 3;
        static final int TRANSACTION_onAnprStateChange = 2;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Same-process binders registered under this descriptor are returned directly; any other
         * non-null binder gets a proxy, and null stays null.
         */
        public static IRemoteAnprResultListener asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && (iInterface instanceof IRemoteAnprResultListener)) {
                return (IRemoteAnprResultListener) iInterface;
            }
            return new RemoteAnprResultListenerProxy(obj);
        }

        /**
         * Any call after a fallback is set throws; a null argument is refused with false and sets
         * nothing.
         */
        public static boolean setDefaultImpl(IRemoteAnprResultListener impl) {
            if (RemoteAnprResultListenerProxy.defaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                RemoteAnprResultListenerProxy.defaultImpl = impl;
                return true;
            }
            return false;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // The nested checks send code 1 to onAnprResult, 2 to onAnprStateChange, 3 to
            // onAnprSettingsChange and the interface query to a descriptor reply; other codes go
            // to the base Binder.
            if (code != TRANSACTION_onAnprResult) {
                if (code != TRANSACTION_onAnprStateChange) {
                    if (code != TRANSACTION_onAnprSettingsChange) {
                        if (code != IBinder.INTERFACE_TRANSACTION) {
                            return super.onTransact(code, data, reply, flags);
                        }
                        reply.writeString(DESCRIPTOR);
                        return true;
                    }
                    data.enforceInterface(DESCRIPTOR);
                    onAnprSettingsChange(data.readInt() != 0 ? DeviceParams.CREATOR.createFromParcel(data) : null, data.readInt() != 0 ? RecognitionParams.CREATOR.createFromParcel(data) : null);
                    reply.writeNoException();
                    return true;
                }
                data.enforceInterface(DESCRIPTOR);
                // State change layout: presence flag and state, the camera id as a plain int, then
                // flag and parcel for device params and again for recognition params.
                onAnprStateChange(data.readInt() != 0 ? RemoteAnprState.CREATOR.createFromParcel(data) : null, data.readInt(), data.readInt() != 0 ? DeviceParams.CREATOR.createFromParcel(data) : null, data.readInt() != 0 ? RecognitionParams.CREATOR.createFromParcel(data) : null);
                reply.writeNoException();
                return true;
            }
            data.enforceInterface(DESCRIPTOR);
            // The result array is read as a typed array with no presence flag of its own, while
            // the image has one; this must match writeTypedArray in the proxy.
            onAnprResult(data.createTypedArray(AnprResult.CREATOR), data.readInt() != 0 ? Bitmap.CREATOR.createFromParcel(data) : null);
            reply.writeNoException();
            return true;
        }

        /**
         * Client-side sender that turns each callback into a two-way transact on the wrapped
         * binder, blocking until the reply arrives.
         */
        private static class RemoteAnprResultListenerProxy implements IRemoteAnprResultListener {
            public static IRemoteAnprResultListener defaultImpl;
            private IBinder remote;

            RemoteAnprResultListenerProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.remote;
            }

            @Override // com.peltatro.anpr.servicecommon.IRemoteAnprResultListener
            public void onAnprResult(AnprResult[] anprResults, Bitmap scannedImage) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Flag 0 is the ordinary argument form; the stub reads the array back with
                    // createTypedArray.
                    _data.writeTypedArray(anprResults, 0);
                    if (scannedImage != null) {
                        _data.writeInt(1);
                        scannedImage.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // Delegates to the fallback only when transact returns false and one is
                    // installed; otherwise it rethrows any exception the remote side wrote into
                    // the reply.
                    if (!this.remote.transact(Stub.TRANSACTION_onAnprResult, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onAnprResult(anprResults, scannedImage);
                    } else {
                        _reply.readException();
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.peltatro.anpr.servicecommon.IRemoteAnprResultListener
            public void onAnprStateChange(RemoteAnprState state, int cameraId, DeviceParams deviceParams, RecognitionParams recognitionParams) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (state != null) {
                        _data.writeInt(1);
                        state.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // The camera id sits between the state and the parameters with no flag, since
                    // an int cannot be null.
                    _data.writeInt(cameraId);
                    if (deviceParams != null) {
                        _data.writeInt(1);
                        deviceParams.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (recognitionParams != null) {
                        _data.writeInt(1);
                        recognitionParams.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (!this.remote.transact(Stub.TRANSACTION_onAnprStateChange, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onAnprStateChange(state, cameraId, deviceParams, recognitionParams);
                    } else {
                        _reply.readException();
                    }
                } finally {
                    // Both pooled parcels are recycled on every exit path, including a rethrown
                    // remote exception.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.peltatro.anpr.servicecommon.IRemoteAnprResultListener
            public void onAnprSettingsChange(DeviceParams deviceParams, RecognitionParams recognitionParams) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (deviceParams != null) {
                        _data.writeInt(1);
                        deviceParams.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (recognitionParams != null) {
                        _data.writeInt(1);
                        recognitionParams.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (!this.remote.transact(Stub.TRANSACTION_onAnprSettingsChange, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().onAnprSettingsChange(deviceParams, recognitionParams);
                    } else {
                        _reply.readException();
                    }
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        /**
         * Reads the process-wide fallback held in the proxy class; it stays null until
         * setDefaultImpl succeeds.
         */
        public static IRemoteAnprResultListener getDefaultImpl() {
            return RemoteAnprResultListenerProxy.defaultImpl;
        }
    }

    /**
     * Callbacks that do nothing and no binder, usable as the fallback or as a base that overrides
     * only some callbacks.
     */
    public class Default implements IRemoteAnprResultListener {
        @Override // com.peltatro.anpr.servicecommon.IRemoteAnprResultListener
        public void onAnprResult(AnprResult[] anprResults, Bitmap scannedImage) throws RemoteException {
        }

        @Override // com.peltatro.anpr.servicecommon.IRemoteAnprResultListener
        public void onAnprStateChange(RemoteAnprState state, int cameraId, DeviceParams deviceParams, RecognitionParams recognitionParams) throws RemoteException {
        }

        @Override // com.peltatro.anpr.servicecommon.IRemoteAnprResultListener
        public void onAnprSettingsChange(DeviceParams deviceParams, RecognitionParams recognitionParams) throws RemoteException {
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }
    }
}
