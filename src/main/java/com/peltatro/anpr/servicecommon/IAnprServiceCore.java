/*
 * Defines the Binder interface for running recognition on one still image, with the client proxy
 * and service stub that carry that call between processes. A proxy call writes an interface token
 * and, for each argument, a presence int followed by its parcel. It then sends transaction code 1
 * and reads back an exception marker and a typed array of results. The service extends Stub, whose
 * onTransact reads the same layout in the same order and calls its own recognizeStillImage. A
 * process-wide fallback, installable once, runs the call locally when the remote binder does not
 * handle the code.
 */
package com.peltatro.anpr.servicecommon;

import android.graphics.Bitmap;
import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import com.peltatro.anpr.api.AnprResult;
import com.peltatro.anpr.api.RecognitionParams;

public interface IAnprServiceCore extends IInterface {
    AnprResult[] recognizeStillImage(RecognitionParams recognitionParams, Bitmap bitmap) throws RemoteException;

    /**
     * No-op implementation returning null results and no binder, usable as the fallback or as a
     * base to override.
     */
    public class Default implements IAnprServiceCore {
        @Override // com.peltatro.anpr.servicecommon.IAnprServiceCore
        public AnprResult[] recognizeStillImage(RecognitionParams params, Bitmap image) throws RemoteException {
            return null;
        }

        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }
    }

    public static abstract class Stub extends Binder implements IAnprServiceCore {
        private static final String DESCRIPTOR = "com.peltatro.anpr.servicecommon.IAnprServiceCore";
        static final int TRANSACTION_recognizeStillImage = 1;

        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Returns the object itself when the binder lives in this process and was attached under
         * this descriptor, so calls skip parceling; otherwise it wraps the binder in a proxy, and
         * a null binder yields null.
         */
        public static IAnprServiceCore asInterface(IBinder obj) {
            if (obj == null) {
                return null;
            }
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            if (iInterface != null && (iInterface instanceof IAnprServiceCore)) {
                return (IAnprServiceCore) iInterface;
            }
            return new AnprServiceCoreProxy(obj);
        }

        /**
         * Once a fallback is set, any further call throws; a null argument sets nothing and
         * returns false.
         */
        public static boolean setDefaultImpl(IAnprServiceCore impl) {
            if (AnprServiceCoreProxy.defaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                AnprServiceCoreProxy.defaultImpl = impl;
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
            if (code != TRANSACTION_recognizeStillImage) {
                if (code != IBinder.INTERFACE_TRANSACTION) {
                    return super.onTransact(code, data, reply, flags);
                }
                reply.writeString(DESCRIPTOR);
                return true;
            }
            // Rejects a parcel whose leading token names another interface, then reads each
            // argument as a presence int followed, when non-zero, by its parcel, mirroring the
            // proxy's write order.
            data.enforceInterface(DESCRIPTOR);
            AnprResult[] _result = recognizeStillImage(data.readInt() != 0 ? RecognitionParams.CREATOR.createFromParcel(data) : null, data.readInt() != 0 ? Bitmap.CREATOR.createFromParcel(data) : null);
            reply.writeNoException();
            // Flag 1 is Parcelable.PARCELABLE_WRITE_RETURN_VALUE, marking the elements as a return
            // value.
            reply.writeTypedArray(_result, 1);
            return true;
        }

        private static class AnprServiceCoreProxy implements IAnprServiceCore {
            public static IAnprServiceCore defaultImpl;
            private IBinder remote;

            AnprServiceCoreProxy(IBinder remote) {
                this.remote = remote;
            }

            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.remote;
            }

            @Override // com.peltatro.anpr.servicecommon.IAnprServiceCore
            public AnprResult[] recognizeStillImage(RecognitionParams params, Bitmap image) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (params != null) {
                        _data.writeInt(1);
                        params.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    if (image != null) {
                        _data.writeInt(1);
                        image.writeToParcel(_data, 0);
                    } else {
                        _data.writeInt(0);
                    }
                    // A false return from transact means the remote side did not handle the code;
                    // only then, and only with a fallback installed, does the call run locally
                    // instead of reading the reply.
                    if (this.remote.transact(Stub.TRANSACTION_recognizeStillImage, _data, _reply, 0) || Stub.getDefaultImpl() == null) {
                        _reply.readException();
                        return _reply.createTypedArray(AnprResult.CREATOR);
                    }
                    return Stub.getDefaultImpl().recognizeStillImage(params, image);
                } finally {
                    // Both parcels come from the shared pool and go back on every path, including
                    // when readException rethrows a remote failure.
                    _reply.recycle();
                    _data.recycle();
                }
            }
        }

        public static IAnprServiceCore getDefaultImpl() {
            return AnprServiceCoreProxy.defaultImpl;
        }
    }
}
