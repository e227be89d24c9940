/*
 * Exposes camera image controls over a Binder interface by forwarding each call to a wrapped
 * camera direct-control object. When no control object was supplied, every getter returns 0 or
 * false and every setter does nothing. Apart from that reference the class keeps no state, so
 * values and ranges are whatever the camera layer reports and enforces.
 */
package com.peltatro.anpr.service;

import android.os.RemoteException;

import com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl;
import com.peltatro.camera.session.ICamDeviceDirectControl;

public class AnprServiceDeviceDirectControlImpl extends IAnprServiceDeviceDirectControl.Stub
{
    /**
     * Set once in the constructor and never replaced, so a null passed there turns every method of
     * this stub into a default-returning no-op for its whole life.
     */
    private ICamDeviceDirectControl camControl;

    /**
     * Accepts null; the null checks in every method handle that case instead of failing the Binder
     * call.
     */
    public AnprServiceDeviceDirectControlImpl(ICamDeviceDirectControl camControl) {
        super();
        this.camControl = camControl;
    }

    @Override
    public int getAutoExposureMode() throws RemoteException {
        // A caller cannot tell a missing camera from a real mode value of 0;
        // isAutoExposureSupported returns false in the missing case and can be checked first.
        return (camControl != null)? camControl.getAutoExposureMode() : 0;
    }

    @Override
    public boolean getAutoFocus() throws RemoteException {
        // False here means either that autofocus is off or that there is no camera control at all.
        return (camControl != null)? camControl.getAutoFocus() : false;
    }

    @Override
    public boolean getAutoWhiteBalance() throws RemoteException {
        return (camControl != null)? camControl.getAutoWhiteBalance() : false;
    }

    @Override
    public int getBrightness() throws RemoteException {
        // Like every int getter here, this yields 0 without a camera control, which may also be a
        // valid setting, so the matching isXxxSupported call is the way to tell the cases apart.
        return (camControl != null)? camControl.getBrightness() : 0;
    }

    @Override
    public int getContrast() throws RemoteException {
        return (camControl != null)? camControl.getContrast() : 0;
    }

    @Override
    public int getExposure() throws RemoteException {
        return (camControl != null)? camControl.getExposure() : 0;
    }

    /**
     * Without a camera control both this and getExposureMin return 0, which gives an empty range
     * of 0 to 0.
     */
    @Override
    public int getExposureMax() throws RemoteException {
        return (camControl != null)? camControl.getExposureMax() : 0;
    }

    @Override
    public int getExposureMin() throws RemoteException {
        return (camControl != null)? camControl.getExposureMin() : 0;
    }

    @Override
    public int getGain() throws RemoteException {
        return (camControl != null)? camControl.getGain() : 0;
    }

    @Override
    public int getIris() throws RemoteException {
        return (camControl != null)? camControl.getIris() : 0;
    }

    @Override
    public int getManualFocus() throws RemoteException {
        return (camControl != null)? camControl.getManualFocus() : 0;
    }

    @Override
    public int getSharpness() throws RemoteException {
        return (camControl != null)? camControl.getSharpness() : 0;
    }

    @Override
    public int getWhiteBalance() throws RemoteException {
        return (camControl != null)? camControl.getWhiteBalance() : 0;
    }

    @Override
    public int getZoom() throws RemoteException {
        return (camControl != null)? camControl.getZoom() : 0;
    }

    /**
     * Every isXxxSupported method returns false when there is no camera control, so callers that
     * gate on these checks skip the matching getters and setters.
     */
    @Override
    public boolean isAutoExposureSupported() throws RemoteException {
        return (camControl != null)? camControl.isAutoExposureSupported() : false;
    }

    @Override
    public boolean isAutoFocusSupported() throws RemoteException {
        return (camControl != null)? camControl.isAutoFocusSupported() : false;
    }

    @Override
    public boolean isAutoWhiteBalanceSupported() throws RemoteException {
        return (camControl != null)? camControl.isAutoWhiteBalanceSupported() : false;
    }

    @Override
    public boolean isBrightnessSupported() throws RemoteException {
        return (camControl != null)? camControl.isBrightnessSupported() : false;
    }

    @Override
    public boolean isContrastSupported() throws RemoteException {
        return (camControl != null)? camControl.isContrastSupported() : false;
    }

    @Override
    public boolean isExposureSupported() throws RemoteException {
        return (camControl != null)? camControl.isExposureSupported() : false;
    }

    @Override
    public boolean isGainSupported() throws RemoteException {
        return (camControl != null)? camControl.isGainSupported() : false;
    }

    @Override
    public boolean isIrisSupported() throws RemoteException {
        return (camControl != null)? camControl.isIrisSupported() : false;
    }

    @Override
    public boolean isManualFocusSupported() throws RemoteException {
        return (camControl != null)? camControl.isManualFocusSupported() : false;
    }

    @Override
    public boolean isSharpnessSupported() throws RemoteException {
        return (camControl != null)? camControl.isSharpnessSupported() : false;
    }

    @Override
    public boolean isWhiteBalanceSupported() throws RemoteException {
        return (camControl != null)? camControl.isWhiteBalanceSupported() : false;
    }

    @Override
    public boolean isZoomSupported() throws RemoteException {
        return (camControl != null)? camControl.isZoomSupported() : false;
    }

    /**
     * Every setter drops the value silently when there is no camera control, so the caller gets no
     * sign that it was not applied.
     */
    @Override
    public void setAutoExposureMode(int value) throws RemoteException {
        if(camControl != null)
            camControl.setAutoExposureMode(value);
    }

    @Override
    public void setAutoFocus(boolean enabled) throws RemoteException {
        if(camControl != null)
            camControl.setAutoFocus(enabled);
    }

    @Override
    public void setAutoWhiteBalance(boolean enabled) throws RemoteException {
        if(camControl != null)
            camControl.setAutoWhiteBalance(enabled);
    }

    @Override
    public void setBrightness(int value) throws RemoteException {
        if(camControl != null)
            camControl.setBrightness(value);
    }

    @Override
    public void setContrast(int value) throws RemoteException {
        if(camControl != null)
            camControl.setContrast(value);
    }

    @Override
    public void setExposure(int value) throws RemoteException {
        // The value is not compared with getExposureMin or getExposureMax here; it goes to the
        // camera layer as given.
        if(camControl != null)
            camControl.setExposure(value);
    }

    @Override
    public void setGain(int value) throws RemoteException {
        if(camControl != null)
            camControl.setGain(value);
    }

    @Override
    public void setIris(int value) throws RemoteException {
        if(camControl != null)
            camControl.setIris(value);
    }

    @Override
    public void setManualFocus(int value) throws RemoteException {
        // Passed through unchanged; whether it takes effect while autofocus is on depends on the
        // camera layer.
        if(camControl != null)
            camControl.setManualFocus(value);
    }

    @Override
    public void setSharpness(int value) throws RemoteException {
        if(camControl != null)
            camControl.setSharpness(value);
    }

    @Override
    public void setWhiteBalance(int value) throws RemoteException {
        if(camControl != null)
            camControl.setWhiteBalance(value);
    }

    @Override
    public void setZoom(int value) throws RemoteException {
        if(camControl != null)
            camControl.setZoom(value);
    }
}
