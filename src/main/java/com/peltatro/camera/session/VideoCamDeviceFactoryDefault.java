/*
 * Each `createDevice` call returns a new `VideoCamDevice` for the same `Context` and URI. This
 * matters because a released device cannot be reopened.
 */
package com.peltatro.camera.session;

import android.content.Context;
import android.net.Uri;

public class VideoCamDeviceFactoryDefault implements ICamDeviceFactory{
	private Context context;
	private Uri sourceUri;

	public VideoCamDeviceFactoryDefault(Context context, Uri uri) {
		this.context = context;
		this.sourceUri = uri;
	}

	private ICamDevice createCamDevice() {
		return new VideoCamDevice(context, sourceUri);
	}

	@Override
	public ICamDevice createDevice() {
		return createCamDevice();
	}
}
