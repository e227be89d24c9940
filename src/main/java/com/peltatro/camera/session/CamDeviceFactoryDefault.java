/*
 * A factory that hands out a new CamDevice2, built with the stored Context, on each createDevice
 * call.
 */
package com.peltatro.camera.session;

import android.content.Context;

public class CamDeviceFactoryDefault implements ICamDeviceFactory {
    Context context;

    public CamDeviceFactoryDefault(Context context) {
        this.context = context;
    }

    private ICamDevice createCamDevice() {
        return new CamDevice2(context);
    }

    @Override
    public ICamDevice createDevice() {
        return createCamDevice();
    }
}
