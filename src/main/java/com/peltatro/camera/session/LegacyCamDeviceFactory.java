/*
 * Each `createDevice` call builds a new `CamDevice` from the stored `Context`. Nothing is cached
 * or shared between calls.
 */
package com.peltatro.camera.session;

import android.content.Context;

public class LegacyCamDeviceFactory implements ICamDeviceFactory{
	Context context;

	public LegacyCamDeviceFactory(Context context) {
		this.context = context;
	}

	private ICamDevice createCamDevice() {
 		return new CamDevice(context);
	}

	@Override
	public ICamDevice createDevice() {
		return createCamDevice();
	}
}
