/*
 * Defines the binder contract for the live recognition service and the code that carries each call
 * across processes. A client turns a service binder into an IAnprService with Stub.asInterface,
 * which returns the service object itself in the same process and an AnprServiceProxy otherwise.
 * The proxy writes the interface token and then each argument in a fixed order, sends them with a
 * transaction code, and reads back an exception status followed by any results. Stub.onTransact
 * checks the token, reads the arguments in that same order, calls the implementing subclass and
 * writes the reply. A static defaultImpl, installed once through Stub.setDefaultImpl and shared by
 * every proxy, is called instead when transact returns false.
 */
package com.peltatro.anpr.servicecommon;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.view.Surface;

import com.peltatro.anpr.api.DeviceParams;
import com.peltatro.anpr.api.RecognitionParams;
import com.peltatro.anpr.api.SessionParams;

/**
 * Binder interface of the live ANPR service: session open/close, camera setup, recognition,
 * preview surfaces, zoom and focus, license and direct device control. open() fills the
 * DeviceParams and RecognitionParams it is given with the session's current settings (out
 * parameters: they travel back in the reply, not in the request).
 */
public interface IAnprService extends IInterface {
    /**
     * Returns the implementation's int unchanged. Through the proxy, deviceParams and
     * recognitionParams are overwritten in place by readFromParcel, so callers must pass non-null
     * objects. In the same process, asInterface returns the service object, so the implementation
     * fills the caller's own objects directly.
     */
    int open(IRemoteAnprResultListener listener, SessionParams sessionParams, DeviceParams deviceParams, RecognitionParams recognitionParams) throws RemoteException;

    /**
     * The listener travels as a strong binder, as in open, and a null listener is written as a
     * null binder; the int result is the whole reply body.
     */
    int close(IRemoteAnprResultListener listener) throws RemoteException;

    /**
     * Device settings go one way only: onTransact sends back just the int, so changes the service
     * makes to deviceParams during a remote call never reach the caller. A null argument arrives
     * as null.
     */
    int setup(DeviceParams deviceParams) throws RemoteException;

    /**
     * Same one-way rule as setup: only the int comes back, and a null recognitionParams reaches
     * the service as null.
     */
    int beginRecognition(RecognitionParams recognitionParams) throws RemoteException;

    /**
     * Nothing but the interface token is sent, and the reply holds only the status and the int.
     */
    int endRecognition() throws RemoteException;

    /**
     * The boolean crosses the binder as an int, 1 for true and 0 for false.
     */
    boolean isRecognitionRunning() throws RemoteException;

    /**
     * Width, height and rotation are sent as plain ints after the surface. Although nothing is
     * returned, the proxy waits for the reply and rethrows any exception written there, so the
     * call blocks until the service has handled it.
     */
    void addPreviewSurface(Surface surface, int width, int height, int rotation) throws RemoteException;

    /**
     * Same wire layout as addPreviewSurface: a presence flag and the Surface, then width, height
     * and rotation in that order.
     */
    void updatePreviewSurface(Surface surface, int width, int height, int rotation) throws RemoteException;

    /**
     * Only the surface is sent; a null surface arrives as null because its presence flag is
     * written as 0.
     */
    void removePreviewSurface(Surface surface) throws RemoteException;

    /**
     * The two coordinates travel as floats, x before y, after the surface.
     */
    void setFocusPosOnSurface(Surface surface, float x, float y) throws RemoteException;

    /**
     * The float factor is passed unchanged, and the boolean result comes back as 1 or 0.
     */
    boolean setZoomFactor(float factor) throws RemoteException;

    /**
     * The array may be null: writeStringArray on the service side and createStringArray in the
     * proxy keep a null array null.
     */
    String[] getExternalCameraNames() throws RemoteException;

    /**
     * The key is sent with writeString, so a null key arrives as null; the int result is returned
     * unchanged.
     */
    int activateLicenseKey(String key) throws RemoteException;

    /**
     * Answered with 1 or 0 in the reply, and read back as true for any non-zero value.
     */
    boolean isLicensed() throws RemoteException;

    /**
     * Returns a second binder interface: the service writes the object's binder, or a null binder
     * for a null result, and the proxy wraps what it reads with
     * IAnprServiceDeviceDirectControl.Stub.asInterface.
     */
    IAnprServiceDeviceDirectControl getDirectDeviceControl() throws RemoteException;

    /**
     * Carries no arguments and no result; the reply holds only the exception status.
     */
    void postBugreport() throws RemoteException;

    /**
     * No-op implementation with no binder: codes are 0, flags false, objects null.
     */
    public class Default implements IAnprService {
        /**
         * When installed through Stub.setDefaultImpl, this open leaves deviceParams and
         * recognitionParams exactly as the caller passed them.
         */
        @Override // com.peltatro.anpr.servicecommon.IAnprService
        public int open(IRemoteAnprResultListener listener, SessionParams sessionParams, DeviceParams deviceParams, RecognitionParams recognitionParams) throws RemoteException {
            return 0;
        }

        @Override // com.peltatro.anpr.servicecommon.IAnprService
        public int close(IRemoteAnprResultListener listener) throws RemoteException {
            return 0;
        }

        @Override // com.peltatro.anpr.servicecommon.IAnprService
        public int setup(DeviceParams deviceParams) throws RemoteException {
            return 0;
        }

        @Override // com.peltatro.anpr.servicecommon.IAnprService
        public int beginRecognition(RecognitionParams recognitionParams) throws RemoteException {
            return 0;
        }

        @Override // com.peltatro.anpr.servicecommon.IAnprService
        public int endRecognition() throws RemoteException {
            return 0;
        }

        @Override // com.peltatro.anpr.servicecommon.IAnprService
        public boolean isRecognitionRunning() throws RemoteException {
            return false;
        }

        @Override // com.peltatro.anpr.servicecommon.IAnprService
        public void addPreviewSurface(Surface surface, int width, int height, int rotation) throws RemoteException {
        }

        @Override // com.peltatro.anpr.servicecommon.IAnprService
        public void updatePreviewSurface(Surface surface, int width, int height, int rotation) throws RemoteException {
        }

        @Override // com.peltatro.anpr.servicecommon.IAnprService
        public void removePreviewSurface(Surface surface) throws RemoteException {
        }

        @Override // com.peltatro.anpr.servicecommon.IAnprService
        public void setFocusPosOnSurface(Surface surface, float x, float y) throws RemoteException {
        }

        @Override // com.peltatro.anpr.servicecommon.IAnprService
        public boolean setZoomFactor(float factor) throws RemoteException {
            return false;
        }

        @Override // com.peltatro.anpr.servicecommon.IAnprService
        public String[] getExternalCameraNames() throws RemoteException {
            return null;
        }

        @Override // com.peltatro.anpr.servicecommon.IAnprService
        public int activateLicenseKey(String key) throws RemoteException {
            return 0;
        }

        @Override // com.peltatro.anpr.servicecommon.IAnprService
        public boolean isLicensed() throws RemoteException {
            // A caller that falls back here sees the service as unlicensed.
            return false;
        }

        @Override // com.peltatro.anpr.servicecommon.IAnprService
        public IAnprServiceDeviceDirectControl getDirectDeviceControl() throws RemoteException {
            return null;
        }

        @Override // com.peltatro.anpr.servicecommon.IAnprService
        public void postBugreport() throws RemoteException {
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            // With no binder behind it, writing a Default into a parcel through asBinder would
            // send a null binder.
            return null;
        }
    }

    /**
     * Base for the service-side object: a subclass implements the interface methods, and
     * onTransact turns each incoming transaction into one of those calls. Because Stub is itself a
     * Binder, an instance can be handed out as the service's binder.
     */
    public static abstract class Stub extends Binder implements IAnprService {
        /**
         * Written first by the proxy, checked by enforceInterface on every call, and used as the
         * key for attachInterface and queryLocalInterface; both sides must hold the same string,
         * or every transaction is rejected.
         */
        private static final String DESCRIPTOR = "com.peltatro.anpr.servicecommon.IAnprService";
        /**
         * Wire codes shared by the proxy and onTransact, in declaration order.
         */
        static final int TRANSACTION_open = 1;
        static final int TRANSACTION_close = 2;
        static final int TRANSACTION_setup = 3;
        static final int TRANSACTION_beginRecognition = 4;
        static final int TRANSACTION_endRecognition = 5;
        static final int TRANSACTION_isRecognitionRunning = 6;
        static final int TRANSACTION_addPreviewSurface = 7;
        static final int TRANSACTION_updatePreviewSurface = 8;
        static final int TRANSACTION_removePreviewSurface = 9;
        static final int TRANSACTION_setFocusPosOnSurface = 10;
        static final int TRANSACTION_setZoomFactor = 11;
        static final int TRANSACTION_getExternalCameraNames = 12;
        static final int TRANSACTION_activateLicenseKey = 13;
        static final int TRANSACTION_isLicensed = 14;
        static final int TRANSACTION_getDirectDeviceControl = 15;
        /**
         * Any code outside 1 to 16, other than INTERFACE_TRANSACTION, reaches the default branch
         * of onTransact. Proxy and Stub must agree on each number, since a mismatch would decode
         * arguments for the wrong method.
         */
        static final int TRANSACTION_postBugreport = 16;

        public Stub() {
            // Registers this object under DESCRIPTOR, so queryLocalInterface on it within the same
            // process returns the object itself and asInterface can skip parceling.
            attachInterface(this, DESCRIPTOR);
        }

        public static IAnprService asInterface(IBinder obj) {
            if (obj == null) {
                // A null binder yields null, not a proxy around nothing.
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            // Non-null only when the binder lives in this process and was attached under
            // DESCRIPTOR; the instanceof check keeps a local object of another type from being
            // cast.
            if (iInterface != null && (iInterface instanceof IAnprService)) {
                return (IAnprService) iInterface;
            }
            // Each call builds a new proxy, so two results for the same binder are different
            // objects; compare their asBinder() values to tell whether they reach the same
            // service.
            return new AnprServiceProxy(obj);
        }

        public static boolean setDefaultImpl(IAnprService impl) {
            // Only one default can ever be installed: once the field is set, any further call
            // throws, even with null.
            if (AnprServiceProxy.defaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            // A null impl is ignored and reported as false, leaving the slot free. Example:
            // setDefaultImpl(null) returns false, then setDefaultImpl(a) returns true, and a third
            // call throws.
            if (impl != null) {
                AnprServiceProxy.defaultImpl = impl;
                return true;
            }
            return false;
        }

        public static IAnprService getDefaultImpl() {
            // Reads the same static field every proxy consults, so it returns null until
            // setDefaultImpl has succeeded.
            return AnprServiceProxy.defaultImpl;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            // Stub is its own binder, so writing it into a parcel sends this object.
            return this;
        }

        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Every branch reads its arguments in exactly the order the matching proxy method
            // wrote them, and calls writeNoException before any result so the proxy's
            // readException finds a clean status first. Adding, removing or reordering a field on
            // one side without the other shifts every later read.
            switch (code) {
                case IBinder.INTERFACE_TRANSACTION:
                    // Answers the standard descriptor query with DESCRIPTOR alone; no token check
                    // is done because the request carries no arguments.
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_open: {
                    // Throws SecurityException when the caller's token differs from DESCRIPTOR,
                    // before any argument is read.
                    data.enforceInterface(DESCRIPTOR);
                    // The listener binder is wrapped by
                    // IRemoteAnprResultListener.Stub.asInterface, so the implementation can call
                    // back into the client through it.
                    IRemoteAnprResultListener _listener = IRemoteAnprResultListener.Stub.asInterface(data.readStrongBinder());
                    // A 0 flag means the client passed null; otherwise the parcelled SessionParams
                    // follows the flag.
                    SessionParams _sessionParams = data.readInt() != 0 ? SessionParams.CREATOR.createFromParcel(data) : null;
                    // Fresh objects rather than values read from the request: the proxy writes
                    // nothing for these two arguments, so the implementation starts from new
                    // instances and fills them.
                    DeviceParams _deviceParams = new DeviceParams();
                    RecognitionParams _recognitionParams = new RecognitionParams();
                    int _result = open(_listener, _sessionParams, _deviceParams, _recognitionParams);
                    // Status comes before the result, matching the proxy's readException followed
                    // by readInt.
                    reply.writeNoException();
                    reply.writeInt(_result);
                    // Out parameter: the service filled it, it goes back after the result.
                    if (_deviceParams != null) {
                        // Written after the int result and before recognitionParams, the order in
                        // which the proxy reads them back.
                        reply.writeInt(1);
                        // PARCELABLE_WRITE_RETURN_VALUE marks this write as a returned value
                        // rather than a request argument.
                        _deviceParams.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    // Out parameter: the service filled it, it goes back after the result.
                    if (_recognitionParams != null) {
                        // Second out value; the proxy reads it only after deviceParams.
                        reply.writeInt(1);
                        _recognitionParams.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
                    } else {
                        reply.writeInt(0);
                    }
                    return true;
                }
                case TRANSACTION_close: {
                    data.enforceInterface(DESCRIPTOR);
                    // Reads only the listener binder; no other argument follows it in the request.
                    IRemoteAnprResultListener _listener = IRemoteAnprResultListener.Stub.asInterface(data.readStrongBinder());
                    int _result = close(_listener);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_setup: {
                    data.enforceInterface(DESCRIPTOR);
                    // Flag 0 gives the implementation a null DeviceParams, and nothing about it is
                    // written back.
                    DeviceParams _deviceParams = data.readInt() != 0 ? DeviceParams.CREATOR.createFromParcel(data) : null;
                    int _result = setup(_deviceParams);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_beginRecognition: {
                    data.enforceInterface(DESCRIPTOR);
                    // Same flag rule as setup; recognitionParams is not written back either.
                    RecognitionParams _recognitionParams = data.readInt() != 0 ? RecognitionParams.CREATOR.createFromParcel(data) : null;
                    int _result = beginRecognition(_recognitionParams);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_endRecognition: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = endRecognition();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_isRecognitionRunning: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = isRecognitionRunning();
                    reply.writeNoException();
                    // Sent as 1 or 0; the proxy treats any non-zero value as true.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_addPreviewSurface: {
                    data.enforceInterface(DESCRIPTOR);
                    // The surface is read behind its presence flag, then three ints in the order
                    // width, height, rotation that the proxy writes.
                    Surface _surface = data.readInt() != 0 ? Surface.CREATOR.createFromParcel(data) : null;
                    int _width = data.readInt();
                    int _height = data.readInt();
                    int _rotation = data.readInt();
                    addPreviewSurface(_surface, _width, _height, _rotation);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_updatePreviewSurface: {
                    data.enforceInterface(DESCRIPTOR);
                    Surface _surface = data.readInt() != 0 ? Surface.CREATOR.createFromParcel(data) : null;
                    int _width = data.readInt();
                    int _height = data.readInt();
                    int _rotation = data.readInt();
                    updatePreviewSurface(_surface, _width, _height, _rotation);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_removePreviewSurface: {
                    data.enforceInterface(DESCRIPTOR);
                    // Only the presence flag and surface; no size or rotation follows here.
                    Surface _surface = data.readInt() != 0 ? Surface.CREATOR.createFromParcel(data) : null;
                    removePreviewSurface(_surface);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setFocusPosOnSurface: {
                    data.enforceInterface(DESCRIPTOR);
                    Surface _surface = data.readInt() != 0 ? Surface.CREATOR.createFromParcel(data) : null;
                    // x is read before y, matching the proxy's write order.
                    float _x = data.readFloat();
                    float _y = data.readFloat();
                    setFocusPosOnSurface(_surface, _x, _y);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setZoomFactor: {
                    data.enforceInterface(DESCRIPTOR);
                    // The factor is the only argument after the token.
                    float _factor = data.readFloat();
                    boolean _result = setZoomFactor(_factor);
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getExternalCameraNames: {
                    data.enforceInterface(DESCRIPTOR);
                    String[] _result = getExternalCameraNames();
                    reply.writeNoException();
                    // A null array is written as a null marker that createStringArray turns back
                    // into null.
                    reply.writeStringArray(_result);
                    return true;
                }
                case TRANSACTION_activateLicenseKey: {
                    data.enforceInterface(DESCRIPTOR);
                    // Read as a plain string with no presence flag, since writeString and
                    // readString carry null themselves.
                    String _key = data.readString();
                    int _result = activateLicenseKey(_key);
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_isLicensed: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = isLicensed();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getDirectDeviceControl: {
                    data.enforceInterface(DESCRIPTOR);
                    IAnprServiceDeviceDirectControl _result = getDirectDeviceControl();
                    reply.writeNoException();
                    // A null result goes out as a null binder; otherwise the object's own binder
                    // is written, giving the client a handle it can call directly.
                    reply.writeStrongBinder(_result != null ? _result.asBinder() : null);
                    return true;
                }
                case TRANSACTION_postBugreport: {
                    data.enforceInterface(DESCRIPTOR);
                    // Called with no arguments; only the status goes back.
                    postBugreport();
                    reply.writeNoException();
                    return true;
                }
                default:
                    // Codes not handled above go to Binder.onTransact, which returns false for
                    // codes it does not recognize; the proxy sees that as transact returning false
                    // and may switch to the default implementation.
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class AnprServiceProxy implements IAnprService {
            /**
             * Static, so one fallback serves every proxy in the process; it is written only
             * through Stub.setDefaultImpl.
             */
            public static IAnprService defaultImpl;
            /**
             * The binder of the service this proxy talks to; it is never replaced after
             * construction.
             */
            private IBinder remote;

            AnprServiceProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                // Returns the remote binder, not the proxy, so passing a proxy on to another
                // process sends the service binder itself.
                return this.remote;
            }

            @Override // com.peltatro.anpr.servicecommon.IAnprService
            public int open(IRemoteAnprResultListener listener, SessionParams sessionParams, DeviceParams deviceParams, RecognitionParams recognitionParams) throws RemoteException {
                // Both parcels come from the pool and go back in the finally block, including on
                // the early fallback return.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token must precede everything else, since the service checks it with
                    // enforceInterface before reading arguments.
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // A null listener is written as a null binder.
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    if (sessionParams != null) {
                        // Flag 1 then the parcel body; the service reads the flag first and only
                        // then builds a SessionParams from the data.
                        _data.writeInt(1);
                        sessionParams.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // transact returns false when the service did not handle the code; only then,
                    // and only when a default is installed, the call is repeated on the default
                    // with the caller's original arguments and the reply is ignored.
                    if (!this.remote.transact(Stub.TRANSACTION_open, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().open(listener, sessionParams, deviceParams, recognitionParams);
                    }
                    // Rethrows an exception the service wrote in place of writeNoException, before
                    // any result is read.
                    _reply.readException();
                    int _result = _reply.readInt();
                    // Each out value has its own flag after the int result; readFromParcel fills
                    // the caller's object in place, so deviceParams must be non-null whenever the
                    // flag is set.
                    if (_reply.readInt() != 0) {
                        deviceParams.readFromParcel(_reply);
                    }
                    if (_reply.readInt() != 0) {
                        // Read second, matching the order in which onTransact wrote the two
                        // objects.
                        recognitionParams.readFromParcel(_reply);
                    }
                    return _result;
                } finally {
                    // The reply is recycled before the request; neither parcel may be used after
                    // this point.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.peltatro.anpr.servicecommon.IAnprService
            public int close(IRemoteAnprResultListener listener) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeStrongBinder(listener != null ? listener.asBinder() : null);
                    if (!this.remote.transact(Stub.TRANSACTION_close, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        // The fallback receives the same listener object the caller passed.
                        return Stub.getDefaultImpl().close(listener);
                    }
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.peltatro.anpr.servicecommon.IAnprService
            public int setup(DeviceParams deviceParams) throws RemoteException {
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
                    if (!this.remote.transact(Stub.TRANSACTION_setup, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        // The fallback receives the same deviceParams object the caller passed.
                        return Stub.getDefaultImpl().setup(deviceParams);
                    }
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.peltatro.anpr.servicecommon.IAnprService
            public int beginRecognition(RecognitionParams recognitionParams) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (recognitionParams != null) {
                        _data.writeInt(1);
                        recognitionParams.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (!this.remote.transact(Stub.TRANSACTION_beginRecognition, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().beginRecognition(recognitionParams);
                    }
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.peltatro.anpr.servicecommon.IAnprService
            public int endRecognition() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // Only the token is written, since this call takes no arguments.
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (!this.remote.transact(Stub.TRANSACTION_endRecognition, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().endRecognition();
                    }
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.peltatro.anpr.servicecommon.IAnprService
            public boolean isRecognitionRunning() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (!this.remote.transact(Stub.TRANSACTION_isRecognitionRunning, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isRecognitionRunning();
                    }
                    _reply.readException();
                    // Any non-zero int counts as true, not just 1.
                    boolean _result = _reply.readInt() != 0;
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.peltatro.anpr.servicecommon.IAnprService
            public void addPreviewSurface(Surface surface, int width, int height, int rotation) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (surface != null) {
                        _data.writeInt(1);
                        surface.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // The ints follow the surface in the order width, height, rotation, the order
                    // onTransact reads them.
                    _data.writeInt(width);
                    _data.writeInt(height);
                    _data.writeInt(rotation);
                    if (!this.remote.transact(Stub.TRANSACTION_addPreviewSurface, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        // For a void method the fallback is called for its effect, and the method
                        // returns at once without reading the unused reply.
                        Stub.getDefaultImpl().addPreviewSurface(surface, width, height, rotation);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.peltatro.anpr.servicecommon.IAnprService
            public void updatePreviewSurface(Surface surface, int width, int height, int rotation) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (surface != null) {
                        _data.writeInt(1);
                        surface.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    _data.writeInt(width);
                    _data.writeInt(height);
                    _data.writeInt(rotation);
                    if (!this.remote.transact(Stub.TRANSACTION_updatePreviewSurface, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().updatePreviewSurface(surface, width, height, rotation);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.peltatro.anpr.servicecommon.IAnprService
            public void removePreviewSurface(Surface surface) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (surface != null) {
                        _data.writeInt(1);
                        surface.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (!this.remote.transact(Stub.TRANSACTION_removePreviewSurface, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().removePreviewSurface(surface);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.peltatro.anpr.servicecommon.IAnprService
            public void setFocusPosOnSurface(Surface surface, float x, float y) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (surface != null) {
                        _data.writeInt(1);
                        surface.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // x then y, after the surface, as onTransact expects.
                    _data.writeFloat(x);
                    _data.writeFloat(y);
                    if (!this.remote.transact(Stub.TRANSACTION_setFocusPosOnSurface, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().setFocusPosOnSurface(surface, x, y);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.peltatro.anpr.servicecommon.IAnprService
            public boolean setZoomFactor(float factor) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The factor is the only value after the token.
                    _data.writeFloat(factor);
                    if (!this.remote.transact(Stub.TRANSACTION_setZoomFactor, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().setZoomFactor(factor);
                    }
                    _reply.readException();
                    boolean _result = _reply.readInt() != 0;
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.peltatro.anpr.servicecommon.IAnprService
            public String[] getExternalCameraNames() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (!this.remote.transact(Stub.TRANSACTION_getExternalCameraNames, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getExternalCameraNames();
                    }
                    _reply.readException();
                    // createStringArray returns null when the service wrote a null array.
                    String[] _result = _reply.createStringArray();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.peltatro.anpr.servicecommon.IAnprService
            public int activateLicenseKey(String key) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Written without a presence flag, since writeString encodes null itself.
                    _data.writeString(key);
                    if (!this.remote.transact(Stub.TRANSACTION_activateLicenseKey, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().activateLicenseKey(key);
                    }
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.peltatro.anpr.servicecommon.IAnprService
            public boolean isLicensed() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (!this.remote.transact(Stub.TRANSACTION_isLicensed, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isLicensed();
                    }
                    _reply.readException();
                    boolean _result = _reply.readInt() != 0;
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.peltatro.anpr.servicecommon.IAnprService
            public IAnprServiceDeviceDirectControl getDirectDeviceControl() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (!this.remote.transact(Stub.TRANSACTION_getDirectDeviceControl, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getDirectDeviceControl();
                    }
                    _reply.readException();
                    // The binder read from the reply is turned into an
                    // IAnprServiceDeviceDirectControl by that interface's own Stub.asInterface.
                    IAnprServiceDeviceDirectControl _result = IAnprServiceDeviceDirectControl.Stub.asInterface(_reply.readStrongBinder());
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.peltatro.anpr.servicecommon.IAnprService
            public void postBugreport() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (!this.remote.transact(Stub.TRANSACTION_postBugreport, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        // Same void fallback pattern: nothing is read from the reply.
                        Stub.getDefaultImpl().postBugreport();
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    // The request parcel is recycled last, after the reply.
                    _data.recycle();
                }
            }
        }
    }
}
