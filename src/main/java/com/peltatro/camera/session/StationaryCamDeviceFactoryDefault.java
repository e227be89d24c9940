package com.peltatro.camera.session;

import android.content.Context;

/**
 * Every device it creates renders the same demo scene: the background drawable with the noise
 * drawable over it.
 */
public class StationaryCamDeviceFactoryDefault implements ICamDeviceFactory {
	private Context context;
	private int backgroundResourceId;
	private int noiseResourceId;

	public StationaryCamDeviceFactoryDefault(Context context, int backgroundResourceId, int noiseResourceId) {
		this.context = context;
		this.backgroundResourceId = backgroundResourceId;
		this.noiseResourceId = noiseResourceId;
	}

	@Override
	public ICamDevice createDevice() {
		// Each call makes a new device, but all devices share the same context and resource ids.
		return new StationaryDevice(context, backgroundResourceId, noiseResourceId);
	}
}
