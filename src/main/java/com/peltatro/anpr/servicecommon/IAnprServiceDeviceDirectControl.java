/*
 * Lets one process read and change camera settings held by another, through a Binder contract of
 * paired capability queries, getters and setters. A caller turns an IBinder into this interface
 * with Stub.asInterface. That returns the local object when the binder lives in the same process,
 * and otherwise wraps it in the private proxy. Each proxy call packs the interface token and any
 * argument into a Parcel, sends it under a fixed code, and unpacks an exception marker and a
 * result. Stub.onTransact does the reverse on the serving side. A fallback registered once through
 * setDefaultImpl can answer calls that the remote side does not take.
 */
package com.peltatro.anpr.servicecommon;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Binder interface of the direct camera control handed out by IAnprService.getDirectDeviceControl();
 * the same 38 calls as IAnprDeviceDirectControl, all with primitive arguments.
 */
public interface IAnprServiceDeviceDirectControl extends IInterface {
    /**
     * Capability query whose answer crosses the binder as an int, 1 for true and 0 for false; the
     * reading side turns any non-zero int into true, so a reply of 5 also reads as true.
     */
    boolean isAutoExposureSupported() throws RemoteException;

    /**
     * Capability query for the automatic white balance switch; this file does not make
     * getAutoWhiteBalance or setAutoWhiteBalance depend on it, so any gating is left to the caller
     * and the serving object.
     */
    boolean isAutoWhiteBalanceSupported() throws RemoteException;

    /**
     * Capability query for the numeric value that getWhiteBalance and setWhiteBalance carry.
     */
    boolean isWhiteBalanceSupported() throws RemoteException;

    /**
     * Capability query for the exposure value; the range comes from getExposureMin and
     * getExposureMax, each in its own round trip.
     */
    boolean isExposureSupported() throws RemoteException;

    /**
     * Capability query for gain; like every query here it takes no argument, so its request holds
     * only the interface token.
     */
    boolean isGainSupported() throws RemoteException;

    /**
     * Capability query for iris, paired with getIris and setIris.
     */
    boolean isIrisSupported() throws RemoteException;

    /**
     * Capability query for the automatic focus switch; the manual focus position has its own query
     * on the next method.
     */
    boolean isAutoFocusSupported() throws RemoteException;

    /**
     * Capability query for the position carried by getManualFocus and setManualFocus.
     */
    boolean isManualFocusSupported() throws RemoteException;

    /**
     * Capability query for zoom, paired with getZoom and setZoom.
     */
    boolean isZoomSupported() throws RemoteException;

    /**
     * Capability query for brightness; the value itself is read and written as a plain int.
     */
    boolean isBrightnessSupported() throws RemoteException;

    /**
     * Capability query for contrast; the value itself is read and written as a plain int.
     */
    boolean isContrastSupported() throws RemoteException;

    /**
     * Capability query for sharpness, the last of the twelve queries that come before the getters
     * in the code table.
     */
    boolean isSharpnessSupported() throws RemoteException;

    /**
     * Returns the mode as a bare int; this file defines no named mode values, so the meaning of
     * each number rests with the serving object.
     */
    int getAutoExposureMode() throws RemoteException;

    /**
     * Boolean state, written into the reply as 1 or 0 and read back with a non-zero test.
     */
    boolean getAutoWhiteBalance() throws RemoteException;

    int getWhiteBalance() throws RemoteException;

    /**
     * Upper end of the exposure range; min, max and current value take three separate
     * transactions, so the serving side can change between them.
     */
    int getExposureMax() throws RemoteException;

    /**
     * Lower end of the exposure range, fetched on its own and not together with getExposureMax.
     */
    int getExposureMin() throws RemoteException;

    /**
     * Current exposure as an int; nothing here compares it with the min and max values.
     */
    int getExposure() throws RemoteException;

    int getGain() throws RemoteException;

    int getIris() throws RemoteException;

    boolean getAutoFocus() throws RemoteException;

    /**
     * Current manual focus position, the same int space that setManualFocus takes.
     */
    int getManualFocus() throws RemoteException;

    int getZoom() throws RemoteException;

    int getBrightness() throws RemoteException;

    int getContrast() throws RemoteException;

    int getSharpness() throws RemoteException;

    /**
     * Sends the mode unchanged; no check against a list of valid modes takes place in this file.
     */
    void setAutoExposureMode(int mode) throws RemoteException;

    /**
     * The flag is sent as 1 or 0; the stub turns any non-zero int back into true.
     */
    void setAutoWhiteBalance(boolean state) throws RemoteException;

    void setWhiteBalance(int value) throws RemoteException;

    /**
     * The value goes out unchanged, with no comparison against getExposureMin or getExposureMax
     * first, so 800 sent against a maximum of 500 still reaches the serving object as 800.
     */
    void setExposure(int value) throws RemoteException;

    void setGain(int value) throws RemoteException;

    void setIris(int value) throws RemoteException;

    /**
     * Sent as 1 or 0 like every boolean argument here; the serving side reads it back with a
     * non-zero test.
     */
    void setAutoFocus(boolean state) throws RemoteException;

    /**
     * The position is passed through as a raw int, with no clamping on either side of the binder
     * in this file.
     */
    void setManualFocus(int position) throws RemoteException;

    void setZoom(int value) throws RemoteException;

    void setBrightness(int value) throws RemoteException;

    void setContrast(int value) throws RemoteException;

    /**
     * Last setter and the highest code in the table, 38; a method added after it would need code
     * 39 on both ends.
     */
    void setSharpness(int value) throws RemoteException;

    /**
     * No-op implementation with no binder: getters return 0 or false, setters do nothing.
     */
    public class Default implements IAnprServiceDeviceDirectControl {
        /**
         * Every capability query in Default returns false, so a caller routed here sees no feature
         * as supported.
         */
        @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
        public boolean isAutoExposureSupported() throws RemoteException {
            return false;
        }

        @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
        public boolean isAutoWhiteBalanceSupported() throws RemoteException {
            return false;
        }

        @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
        public boolean isWhiteBalanceSupported() throws RemoteException {
            return false;
        }

        @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
        public boolean isExposureSupported() throws RemoteException {
            return false;
        }

        @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
        public boolean isGainSupported() throws RemoteException {
            return false;
        }

        @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
        public boolean isIrisSupported() throws RemoteException {
            return false;
        }

        @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
        public boolean isAutoFocusSupported() throws RemoteException {
            return false;
        }

        @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
        public boolean isManualFocusSupported() throws RemoteException {
            return false;
        }

        @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
        public boolean isZoomSupported() throws RemoteException {
            return false;
        }

        @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
        public boolean isBrightnessSupported() throws RemoteException {
            return false;
        }

        @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
        public boolean isContrastSupported() throws RemoteException {
            return false;
        }

        @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
        public boolean isSharpnessSupported() throws RemoteException {
            return false;
        }

        /**
         * Getters in Default return 0 or false whatever was passed to a setter before, because
         * Default keeps no state.
         */
        @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
        public int getAutoExposureMode() throws RemoteException {
            return 0;
        }

        @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
        public boolean getAutoWhiteBalance() throws RemoteException {
            return false;
        }

        @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
        public int getWhiteBalance() throws RemoteException {
            return 0;
        }

        @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
        public int getExposureMax() throws RemoteException {
            return 0;
        }

        @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
        public int getExposureMin() throws RemoteException {
            return 0;
        }

        @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
        public int getExposure() throws RemoteException {
            return 0;
        }

        @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
        public int getGain() throws RemoteException {
            return 0;
        }

        @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
        public int getIris() throws RemoteException {
            return 0;
        }

        @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
        public boolean getAutoFocus() throws RemoteException {
            return false;
        }

        @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
        public int getManualFocus() throws RemoteException {
            return 0;
        }

        @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
        public int getZoom() throws RemoteException {
            return 0;
        }

        @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
        public int getBrightness() throws RemoteException {
            return 0;
        }

        @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
        public int getContrast() throws RemoteException {
            return 0;
        }

        @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
        public int getSharpness() throws RemoteException {
            return 0;
        }

        /**
         * Setters in Default discard their argument; after setAutoExposureMode(3),
         * getAutoExposureMode on the same object still returns 0.
         */
        @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
        public void setAutoExposureMode(int mode) throws RemoteException {
        }

        @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
        public void setAutoWhiteBalance(boolean state) throws RemoteException {
        }

        @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
        public void setWhiteBalance(int value) throws RemoteException {
        }

        @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
        public void setExposure(int value) throws RemoteException {
        }

        @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
        public void setGain(int value) throws RemoteException {
        }

        @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
        public void setIris(int value) throws RemoteException {
        }

        @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
        public void setAutoFocus(boolean state) throws RemoteException {
        }

        @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
        public void setManualFocus(int position) throws RemoteException {
        }

        @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
        public void setZoom(int value) throws RemoteException {
        }

        @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
        public void setBrightness(int value) throws RemoteException {
        }

        @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
        public void setContrast(int value) throws RemoteException {
        }

        @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
        public void setSharpness(int value) throws RemoteException {
        }

        /**
         * A null binder here means Stub.asInterface, given this result, would return null instead
         * of wrapping it in a proxy.
         */
        @Override // android.os.IInterface
        public IBinder asBinder() {
            return null;
        }
    }

    /**
     * A serving object extends Stub, implements the methods and hands the Stub out as its IBinder;
     * incoming Parcels reach those methods through onTransact.
     */
    public static abstract class Stub extends Binder implements IAnprServiceDeviceDirectControl {
        /**
         * Token written first into every request and checked by enforceInterface on arrival; proxy
         * and stub must use the identical string or each call is rejected.
         */
        private static final String DESCRIPTOR = "com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl";
        /**
         * Wire codes shared by the proxy and onTransact, in the order of IAnprDeviceDirectControl.
         */
        static final int TRANSACTION_isAutoExposureSupported = 1;
        /**
         * Codes run one after another from 1 with no gaps; moving a method changes every code
         * after it, so both sides of a connection must be built from the same table.
         */
        static final int TRANSACTION_isAutoWhiteBalanceSupported = 2;
        static final int TRANSACTION_isWhiteBalanceSupported = 3;
        static final int TRANSACTION_isExposureSupported = 4;
        static final int TRANSACTION_isGainSupported = 5;
        static final int TRANSACTION_isIrisSupported = 6;
        static final int TRANSACTION_isAutoFocusSupported = 7;
        static final int TRANSACTION_isManualFocusSupported = 8;
        static final int TRANSACTION_isZoomSupported = 9;
        static final int TRANSACTION_isBrightnessSupported = 10;
        static final int TRANSACTION_isContrastSupported = 11;
        static final int TRANSACTION_isSharpnessSupported = 12;
        /**
         * Getters start at 13, right after the twelve capability queries.
         */
        static final int TRANSACTION_getAutoExposureMode = 13;
        static final int TRANSACTION_getAutoWhiteBalance = 14;
        static final int TRANSACTION_getWhiteBalance = 15;
        static final int TRANSACTION_getExposureMax = 16;
        static final int TRANSACTION_getExposureMin = 17;
        static final int TRANSACTION_getExposure = 18;
        static final int TRANSACTION_getGain = 19;
        static final int TRANSACTION_getIris = 20;
        static final int TRANSACTION_getAutoFocus = 21;
        static final int TRANSACTION_getManualFocus = 22;
        static final int TRANSACTION_getZoom = 23;
        static final int TRANSACTION_getBrightness = 24;
        static final int TRANSACTION_getContrast = 25;
        static final int TRANSACTION_getSharpness = 26;
        /**
         * Setters take codes 27 through 38, and each request carries exactly one int after the
         * token.
         */
        static final int TRANSACTION_setAutoExposureMode = 27;
        static final int TRANSACTION_setAutoWhiteBalance = 28;
        static final int TRANSACTION_setWhiteBalance = 29;
        static final int TRANSACTION_setExposure = 30;
        static final int TRANSACTION_setGain = 31;
        static final int TRANSACTION_setIris = 32;
        static final int TRANSACTION_setAutoFocus = 33;
        static final int TRANSACTION_setManualFocus = 34;
        static final int TRANSACTION_setZoom = 35;
        static final int TRANSACTION_setBrightness = 36;
        static final int TRANSACTION_setContrast = 37;
        static final int TRANSACTION_setSharpness = 38;

        /**
         * attachInterface records this object under DESCRIPTOR, which lets queryLocalInterface in
         * asInterface find it in the same process and skip the Parcel round trip.
         */
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /**
         * Chooses between a direct reference and a proxy, so callers can use the result the same
         * way whichever process owns the binder.
         */
        public static IAnprServiceDeviceDirectControl asInterface(IBinder obj) {
            // A null binder yields null instead of a proxy around nothing.
            if (obj == null) {
                return null;
            }
            // Non-null only when the binder is a local object that registered under DESCRIPTOR,
            // which the Stub constructor does.
            IInterface iInterface = obj.queryLocalInterface(DESCRIPTOR);
            // The instanceof test guards the cast in case another interface was registered under
            // the same descriptor.
            if (iInterface != null && (iInterface instanceof IAnprServiceDeviceDirectControl)) {
                return (IAnprServiceDeviceDirectControl) iInterface;
            }
            // A new proxy is built on every call, so two calls with the same binder give two
            // wrappers around one remote.
            return new AnprServiceDeviceDirectControlProxy(obj);
        }

        /**
         * Fills the shared fallback slot once and cannot change it afterwards. A null argument
         * leaves the slot empty and returns false, so a later call can still fill it. Trace:
         * setDefaultImpl(null) returns false; setDefaultImpl(a) returns true; setDefaultImpl(b)
         * then throws.
         */
        public static boolean setDefaultImpl(IAnprServiceDeviceDirectControl impl) {
            // This check comes before the null test, so once the slot is filled, even
            // setDefaultImpl(null) throws.
            if (AnprServiceDeviceDirectControlProxy.defaultImpl != null) {
                throw new IllegalStateException("setDefaultImpl() called twice");
            }
            if (impl != null) {
                AnprServiceDeviceDirectControlProxy.defaultImpl = impl;
                return true;
            }
            return false;
        }

        /**
         * Null until setDefaultImpl has stored a non-null implementation; every proxy reads this
         * before it falls back.
         */
        public static IAnprServiceDeviceDirectControl getDefaultImpl() {
            return AnprServiceDeviceDirectControlProxy.defaultImpl;
        }

        /**
         * The Stub is itself the Binder, so handing out asBinder() gives remote callers the object
         * whose onTransact serves them.
         */
        @Override // android.os.IInterface
        public IBinder asBinder() {
            return this;
        }

        /**
         * Unpacks a request by code, calls the matching method on this object, and packs its
         * result. Returning true tells Binder the code was taken; other codes go to the
         * superclass.
         */
        @Override // android.os.Binder
        public boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            switch (code) {
                // Answers a descriptor query without enforceInterface, because this request
                // carries no token.
                case IBinder.INTERFACE_TRANSACTION:
                    reply.writeString(DESCRIPTOR);
                    return true;
                case TRANSACTION_isAutoExposureSupported: {
                    // Reads and checks the token; it must come before any readInt, because the
                    // token sits first in the request.
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = isAutoExposureSupported();
                    // The no-exception marker goes before the result, in the same order the proxy
                    // reads them: readException first, then readInt.
                    reply.writeNoException();
                    // Booleans are written as 1 or 0 because the proxy decodes them with readInt()
                    // != 0.
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isAutoWhiteBalanceSupported: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = isAutoWhiteBalanceSupported();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isWhiteBalanceSupported: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = isWhiteBalanceSupported();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isExposureSupported: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = isExposureSupported();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isGainSupported: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = isGainSupported();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isIrisSupported: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = isIrisSupported();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isAutoFocusSupported: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = isAutoFocusSupported();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isManualFocusSupported: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = isManualFocusSupported();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isZoomSupported: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = isZoomSupported();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isBrightnessSupported: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = isBrightnessSupported();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isContrastSupported: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = isContrastSupported();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_isSharpnessSupported: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = isSharpnessSupported();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getAutoExposureMode: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = getAutoExposureMode();
                    reply.writeNoException();
                    // Int results are written as they are, with no mapping, so the proxy returns
                    // exactly the value the serving method produced.
                    reply.writeInt(_result);
                    return true;
                }
                // Unlike the other getters in this stretch, this one returns a boolean, so it goes
                // out as 1 or 0.
                case TRANSACTION_getAutoWhiteBalance: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = getAutoWhiteBalance();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getWhiteBalance: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = getWhiteBalance();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getExposureMax: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = getExposureMax();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getExposureMin: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = getExposureMin();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getExposure: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = getExposure();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getGain: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = getGain();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getIris: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = getIris();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getAutoFocus: {
                    data.enforceInterface(DESCRIPTOR);
                    boolean _result = getAutoFocus();
                    reply.writeNoException();
                    reply.writeInt(_result ? 1 : 0);
                    return true;
                }
                case TRANSACTION_getManualFocus: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = getManualFocus();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getZoom: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = getZoom();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getBrightness: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = getBrightness();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getContrast: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = getContrast();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                case TRANSACTION_getSharpness: {
                    data.enforceInterface(DESCRIPTOR);
                    int _result = getSharpness();
                    reply.writeNoException();
                    reply.writeInt(_result);
                    return true;
                }
                // Setter cases read their single int after the token and reply with only the
                // exception marker, since the proxy reads no result for void calls.
                case TRANSACTION_setAutoExposureMode: {
                    data.enforceInterface(DESCRIPTOR);
                    // Read order matches the proxy's write order: token, then the one int.
                    int _mode = data.readInt();
                    setAutoExposureMode(_mode);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setAutoWhiteBalance: {
                    data.enforceInterface(DESCRIPTOR);
                    // Any non-zero int becomes true, so a request holding 2 sets the switch on,
                    // just as 1 does.
                    boolean _state = data.readInt() != 0;
                    setAutoWhiteBalance(_state);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setWhiteBalance: {
                    data.enforceInterface(DESCRIPTOR);
                    int _value = data.readInt();
                    setWhiteBalance(_value);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setExposure: {
                    data.enforceInterface(DESCRIPTOR);
                    int _value = data.readInt();
                    setExposure(_value);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setGain: {
                    data.enforceInterface(DESCRIPTOR);
                    int _value = data.readInt();
                    setGain(_value);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setIris: {
                    data.enforceInterface(DESCRIPTOR);
                    int _value = data.readInt();
                    setIris(_value);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setAutoFocus: {
                    data.enforceInterface(DESCRIPTOR);
                    // Same non-zero rule as setAutoWhiteBalance; 0 is the only value that turns
                    // the switch off.
                    boolean _state = data.readInt() != 0;
                    setAutoFocus(_state);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setManualFocus: {
                    data.enforceInterface(DESCRIPTOR);
                    // The position is read as a raw int and handed on unchanged.
                    int _position = data.readInt();
                    setManualFocus(_position);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setZoom: {
                    data.enforceInterface(DESCRIPTOR);
                    int _value = data.readInt();
                    setZoom(_value);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setBrightness: {
                    data.enforceInterface(DESCRIPTOR);
                    int _value = data.readInt();
                    setBrightness(_value);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setContrast: {
                    data.enforceInterface(DESCRIPTOR);
                    int _value = data.readInt();
                    setContrast(_value);
                    reply.writeNoException();
                    return true;
                }
                case TRANSACTION_setSharpness: {
                    data.enforceInterface(DESCRIPTOR);
                    int _value = data.readInt();
                    setSharpness(_value);
                    reply.writeNoException();
                    return true;
                }
                // Codes outside 1 to 38 go to Binder.onTransact, whose false result is what makes
                // transact return false on the proxy side.
                default:
                    return super.onTransact(code, data, reply, flags);
            }
        }

        private static class AnprServiceDeviceDirectControlProxy implements IAnprServiceDeviceDirectControl {
            /**
             * Shared by every proxy of this interface in the process; Stub.setDefaultImpl writes
             * it and Stub.getDefaultImpl reads it.
             */
            public static IAnprServiceDeviceDirectControl defaultImpl;
            /**
             * Binder of the serving object; every call goes through it, and asBinder returns it
             * unchanged.
             */
            private IBinder remote;

            AnprServiceDeviceDirectControlProxy(IBinder remote) {
                this.remote = remote;
            }

            /**
             * Returning the remote binder, not this wrapper, lets it be passed on to other
             * processes or handed back to asInterface.
             */
            @Override // android.os.IInterface
            public IBinder asBinder() {
                return this.remote;
            }

            /**
             * Template for every query: obtain two Parcels, write the token, transact, then read
             * the exception marker and a 1-or-0 int, with both Parcels recycled in all cases.
             */
            @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
            public boolean isAutoExposureSupported() throws RemoteException {
                // Parcels come from a shared pool; each one obtained here must be recycled exactly
                // once, which the finally block ensures.
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    // The token goes first because the stub's enforceInterface reads it before
                    // anything else.
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // Flags 0 makes this a two-way call that waits for the reply. Only when
                    // transact returns false and a fallback is registered does the fallback
                    // answer; if transact returns false with no fallback, the code goes on to read
                    // the reply as usual.
                    if (!this.remote.transact(Stub.TRANSACTION_isAutoExposureSupported, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isAutoExposureSupported();
                    }
                    // Rethrows any exception the serving side wrote into the reply; it must come
                    // before readInt because the marker sits in front of the result.
                    _reply.readException();
                    // Decodes the boolean with a non-zero test, the inverse of the stub's 1-or-0
                    // encoding.
                    boolean _result = _reply.readInt() != 0;
                    return _result;
                } finally {
                    // Both Parcels go back to the pool even when transact or readException throws,
                    // so neither may be used after this point.
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Same template as isAutoExposureSupported, with code 2; only the code and the
             * fallback method differ.
             */
            @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
            public boolean isAutoWhiteBalanceSupported() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (!this.remote.transact(Stub.TRANSACTION_isAutoWhiteBalanceSupported, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isAutoWhiteBalanceSupported();
                    }
                    _reply.readException();
                    boolean _result = _reply.readInt() != 0;
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
            public boolean isWhiteBalanceSupported() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (!this.remote.transact(Stub.TRANSACTION_isWhiteBalanceSupported, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isWhiteBalanceSupported();
                    }
                    _reply.readException();
                    boolean _result = _reply.readInt() != 0;
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Same shape as the other queries; the answer comes from the serving object, or from
             * the fallback when transact returns false and one is registered.
             */
            @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
            public boolean isExposureSupported() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (!this.remote.transact(Stub.TRANSACTION_isExposureSupported, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isExposureSupported();
                    }
                    _reply.readException();
                    boolean _result = _reply.readInt() != 0;
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
            public boolean isGainSupported() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (!this.remote.transact(Stub.TRANSACTION_isGainSupported, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isGainSupported();
                    }
                    _reply.readException();
                    boolean _result = _reply.readInt() != 0;
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
            public boolean isIrisSupported() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (!this.remote.transact(Stub.TRANSACTION_isIrisSupported, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isIrisSupported();
                    }
                    _reply.readException();
                    boolean _result = _reply.readInt() != 0;
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
            public boolean isAutoFocusSupported() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (!this.remote.transact(Stub.TRANSACTION_isAutoFocusSupported, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isAutoFocusSupported();
                    }
                    _reply.readException();
                    boolean _result = _reply.readInt() != 0;
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
            public boolean isManualFocusSupported() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (!this.remote.transact(Stub.TRANSACTION_isManualFocusSupported, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isManualFocusSupported();
                    }
                    _reply.readException();
                    boolean _result = _reply.readInt() != 0;
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Query with code 9; a thrown RemoteException still reaches the finally block, so the
             * Parcels are recycled on that path too.
             */
            @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
            public boolean isZoomSupported() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (!this.remote.transact(Stub.TRANSACTION_isZoomSupported, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isZoomSupported();
                    }
                    _reply.readException();
                    boolean _result = _reply.readInt() != 0;
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
            public boolean isBrightnessSupported() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (!this.remote.transact(Stub.TRANSACTION_isBrightnessSupported, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isBrightnessSupported();
                    }
                    _reply.readException();
                    boolean _result = _reply.readInt() != 0;
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
            public boolean isContrastSupported() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (!this.remote.transact(Stub.TRANSACTION_isContrastSupported, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isContrastSupported();
                    }
                    _reply.readException();
                    boolean _result = _reply.readInt() != 0;
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Last of the twelve queries, code 12, using the same request and reply layout as the
             * first.
             */
            @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
            public boolean isSharpnessSupported() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (!this.remote.transact(Stub.TRANSACTION_isSharpnessSupported, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().isSharpnessSupported();
                    }
                    _reply.readException();
                    boolean _result = _reply.readInt() != 0;
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * First int getter: the reply is read with the same marker-then-value layout as the
             * queries, but the int is returned as it is.
             */
            @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
            public int getAutoExposureMode() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (!this.remote.transact(Stub.TRANSACTION_getAutoExposureMode, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getAutoExposureMode();
                    }
                    _reply.readException();
                    // No mapping is applied: a reply holding -1 is returned as -1.
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * This getter returns a boolean, so it uses the non-zero decoding of the queries
             * rather than the plain int read of its neighbours.
             */
            @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
            public boolean getAutoWhiteBalance() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (!this.remote.transact(Stub.TRANSACTION_getAutoWhiteBalance, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getAutoWhiteBalance();
                    }
                    _reply.readException();
                    boolean _result = _reply.readInt() != 0;
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
            public int getWhiteBalance() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (!this.remote.transact(Stub.TRANSACTION_getWhiteBalance, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getWhiteBalance();
                    }
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Upper exposure bound, fetched in its own transaction; getExposureMin and getExposure
             * each need another round trip.
             */
            @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
            public int getExposureMax() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (!this.remote.transact(Stub.TRANSACTION_getExposureMax, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getExposureMax();
                    }
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Lower exposure bound; between this call and getExposureMax the serving side can
             * change either value.
             */
            @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
            public int getExposureMin() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (!this.remote.transact(Stub.TRANSACTION_getExposureMin, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getExposureMin();
                    }
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
            public int getExposure() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (!this.remote.transact(Stub.TRANSACTION_getExposure, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getExposure();
                    }
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
            public int getGain() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (!this.remote.transact(Stub.TRANSACTION_getGain, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getGain();
                    }
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
            public int getIris() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (!this.remote.transact(Stub.TRANSACTION_getIris, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getIris();
                    }
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Boolean getter with code 21, decoded with the non-zero rule.
             */
            @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
            public boolean getAutoFocus() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (!this.remote.transact(Stub.TRANSACTION_getAutoFocus, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getAutoFocus();
                    }
                    _reply.readException();
                    boolean _result = _reply.readInt() != 0;
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
            public int getManualFocus() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (!this.remote.transact(Stub.TRANSACTION_getManualFocus, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getManualFocus();
                    }
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
            public int getZoom() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (!this.remote.transact(Stub.TRANSACTION_getZoom, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getZoom();
                    }
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
            public int getBrightness() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (!this.remote.transact(Stub.TRANSACTION_getBrightness, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getBrightness();
                    }
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
            public int getContrast() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (!this.remote.transact(Stub.TRANSACTION_getContrast, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getContrast();
                    }
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Last getter, code 26; the setters that follow also write one argument after the
             * token.
             */
            @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
            public int getSharpness() throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    if (!this.remote.transact(Stub.TRANSACTION_getSharpness, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        return Stub.getDefaultImpl().getSharpness();
                    }
                    _reply.readException();
                    int _result = _reply.readInt();
                    return _result;
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Template for every setter: token, then one int argument, then transact; the reply
             * carries only the exception marker.
             */
            @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
            public void setAutoExposureMode(int mode) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // The argument is written after the token, matching the stub, which calls
                    // enforceInterface and then readInt.
                    _data.writeInt(mode);
                    if (!this.remote.transact(Stub.TRANSACTION_setAutoExposureMode, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        // The fallback receives the same argument the remote would have got, and
                        // the method then returns without reading the reply.
                        Stub.getDefaultImpl().setAutoExposureMode(mode);
                        return;
                    }
                    // Still needed with no result: it rethrows an exception raised by the serving
                    // setter instead of letting the call look successful.
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Boolean setter: the argument is encoded as an int so the stub can read it with
             * readInt.
             */
            @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
            public void setAutoWhiteBalance(boolean state) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    // true is sent as 1 and false as 0; the stub accepts any non-zero value as
                    // true.
                    _data.writeInt(state ? 1 : 0);
                    if (!this.remote.transact(Stub.TRANSACTION_setAutoWhiteBalance, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().setAutoWhiteBalance(state);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
            public void setWhiteBalance(int value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(value);
                    if (!this.remote.transact(Stub.TRANSACTION_setWhiteBalance, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().setWhiteBalance(value);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Setter with code 30; the value is written exactly as passed, so any range check has
             * to happen on the serving side.
             */
            @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
            public void setExposure(int value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(value);
                    if (!this.remote.transact(Stub.TRANSACTION_setExposure, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().setExposure(value);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
            public void setGain(int value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(value);
                    if (!this.remote.transact(Stub.TRANSACTION_setGain, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().setGain(value);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
            public void setIris(int value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(value);
                    if (!this.remote.transact(Stub.TRANSACTION_setIris, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().setIris(value);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Boolean setter with code 33, encoded as 1 or 0 like setAutoWhiteBalance.
             */
            @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
            public void setAutoFocus(boolean state) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(state ? 1 : 0);
                    if (!this.remote.transact(Stub.TRANSACTION_setAutoFocus, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().setAutoFocus(state);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Sends the position as one int with code 34; the fallback, if it is used, receives
             * the same position.
             */
            @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
            public void setManualFocus(int position) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(position);
                    if (!this.remote.transact(Stub.TRANSACTION_setManualFocus, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().setManualFocus(position);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
            public void setZoom(int value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(value);
                    if (!this.remote.transact(Stub.TRANSACTION_setZoom, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().setZoom(value);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
            public void setBrightness(int value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(value);
                    if (!this.remote.transact(Stub.TRANSACTION_setBrightness, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().setBrightness(value);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
            public void setContrast(int value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(value);
                    if (!this.remote.transact(Stub.TRANSACTION_setContrast, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().setContrast(value);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    _data.recycle();
                }
            }

            /**
             * Last setter, code 38; like the others, it returns only after the serving side has
             * replied or the fallback has run.
             */
            @Override // com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl
            public void setSharpness(int value) throws RemoteException {
                Parcel _data = Parcel.obtain();
                Parcel _reply = Parcel.obtain();
                try {
                    _data.writeInterfaceToken(Stub.DESCRIPTOR);
                    _data.writeInt(value);
                    if (!this.remote.transact(Stub.TRANSACTION_setSharpness, _data, _reply, 0) && Stub.getDefaultImpl() != null) {
                        Stub.getDefaultImpl().setSharpness(value);
                        return;
                    }
                    _reply.readException();
                } finally {
                    _reply.recycle();
                    // The request Parcel is recycled last; the order does not matter for the
                    // result, but both must be released before returning.
                    _data.recycle();
                }
            }
        }
    }
}
