/*
 * Binder interface for a licensing service with two calls, activateLicense and getLicenseInfo, in
 * the standard AIDL layout. Stub is the service-side base: onTransact decodes transaction code 1
 * or 2 from the incoming Parcel, calls the concrete method and writes the result back. Proxy is
 * the client side: it writes the interface token and arguments, calls transact with the same code
 * and reads the reply. Both sides frame a possibly null result as an int flag, either 1 followed
 * by the object or 0 alone, so the write order in onTransact and the read order in Proxy must stay
 * in step.
 */
package com.peltatro.license;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public interface ILicService extends IInterface
{
    LicenseResult activateLicense(final String licenseKey, final String productName) throws RemoteException;
    
    LicenseInfo getLicenseInfo(final String licenseKey) throws RemoteException;
    
    /**
     * Implementation in which every call returns null, including asBinder, so no Binder stands
     * behind it.
     */
    public static class Default implements ILicService
    {
        @Override
        public LicenseResult activateLicense(final String licenseKey, final String productName) throws RemoteException {
            return null;
        }
        
        @Override
        public LicenseInfo getLicenseInfo(final String licenseKey) throws RemoteException {
            return null;
        }
        
        @Override
        public IBinder asBinder() {
            return null;
        }
    }
    
    public static abstract class Stub extends Binder implements ILicService
    {
        public Stub() {
            // Registers this object under the descriptor so that queryLocalInterface in
            // asInterface finds it when client and service share a process.
            this.attachInterface((IInterface)this, "com.peltatro.license.ILicService");
        }
        
        /**
         * Returns the object of the same process directly when the binder holds one, which skips
         * marshalling. Otherwise it wraps the binder in a Proxy that marshals each call. A null
         * binder gives null.
         */
        public static ILicService asInterface(final IBinder binder) {
            if (binder == null) {
                return null;
            }
            final IInterface queryLocalInterface = binder.queryLocalInterface("com.peltatro.license.ILicService");
            if (queryLocalInterface != null && queryLocalInterface instanceof ILicService) {
                return (ILicService)queryLocalInterface;
            }
            return (ILicService)new Proxy(binder);
        }
        
        public static ILicService getDefaultImpl() {
            return Proxy.sDefaultImpl;
        }
        
        /**
         * Once a fallback is stored, any further call throws IllegalStateException, even with
         * null. Before that, a null argument is ignored and the method returns false.
         */
        public static boolean setDefaultImpl(final ILicService impl) {
            if (Proxy.sDefaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                Proxy.sDefaultImpl = impl;
                return true;
            }
            return false;
        }
        
        public IBinder asBinder() {
            return this;
        }
        
        /**
         * Code 1 reads the key and then the product name, code 2 reads the key, the third listed
         * code replies with the descriptor string only, and any other code goes to Binder's
         * default handling. For codes 1 and 2, enforceInterface checks the caller's token before
         * any argument is read.
         */
        public boolean onTransact(final int code, final Parcel data, final Parcel reply, final int flags) throws RemoteException {
            if (code != 1) {
                if (code != 2) {
                    if (code != 1598968902) {
                        return super.onTransact(code, data, reply, flags);
                    }
                    reply.writeString("com.peltatro.license.ILicService");
                    return true;
                }
                else {
                    data.enforceInterface("com.peltatro.license.ILicService");
                    final LicenseInfo licenseInfo = this.getLicenseInfo(data.readString());
                    // Written before the result flag because Proxy calls readException first.
                    reply.writeNoException();
                    if (licenseInfo != null) {
                        reply.writeInt(1);
                        licenseInfo.writeToParcel(reply, 1);
                    }
                    else {
                        reply.writeInt(0);
                    }
                    return true;
                }
            }
            else {
                data.enforceInterface("com.peltatro.license.ILicService");
                final LicenseResult activateLicense = this.activateLicense(data.readString(), data.readString());
                reply.writeNoException();
                if (activateLicense != null) {
                    reply.writeInt(1);
                    activateLicense.writeToParcel(reply, 1);
                }
                else {
                    reply.writeInt(0);
                }
                return true;
            }
        }
        
        private static class Proxy implements ILicService
        {
            /**
             * Fallback shared by every Proxy. It is used only when transact returns false and a
             * fallback has been set.
             */
            public static ILicService sDefaultImpl;
            private IBinder mRemote;
            
            Proxy(final IBinder mRemote) {
                this.mRemote = mRemote;
            }
            
            @Override
            public LicenseResult activateLicense(final String licenseKey, final String productName) throws RemoteException {
                // Parcels come from the pool and are recycled in finally on every path, including
                // when readException rethrows an exception from the service or when the fallback
                // is used.
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                LicenseResult licenseResult;
                try {
                    data.writeInterfaceToken("com.peltatro.license.ILicService");
                    data.writeString(licenseKey);
                    data.writeString(productName);
                    if (this.mRemote.transact(1, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        // A zero flag means the service method returned null.
                        if (reply.readInt() != 0) {
                            licenseResult = LicenseResult.CREATOR.createFromParcel(reply);
                        }
                        else {
                            licenseResult = null;
                        }
                        return licenseResult;
                    }
                    return Stub.getDefaultImpl().activateLicense(licenseKey, productName);
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
            
            @Override
            public IBinder asBinder() {
                return this.mRemote;
            }
            
            @Override
            public LicenseInfo getLicenseInfo(final String licenseKey) throws RemoteException {
                final Parcel data = Parcel.obtain();
                final Parcel reply = Parcel.obtain();
                LicenseInfo licenseInfo;
                try {
                    data.writeInterfaceToken("com.peltatro.license.ILicService");
                    data.writeString(licenseKey);
                    if (this.mRemote.transact(2, data, reply, 0) || Stub.getDefaultImpl() == null) {
                        reply.readException();
                        if (reply.readInt() != 0) {
                            licenseInfo = LicenseInfo.CREATOR.createFromParcel(reply);
                        }
                        else {
                            licenseInfo = null;
                        }
                        return licenseInfo;
                    }
                    return Stub.getDefaultImpl().getLicenseInfo(licenseKey);
                }
                finally {
                    reply.recycle();
                    data.recycle();
                }
            }
        }
    }
}
