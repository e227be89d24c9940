/*
 * Finds attached USB devices whose device class is miscellaneous or video and builds UvcCamDevice
 * objects for a descriptor. Both constructors store a descriptor and a frame listener.
 * createDevice returns a new device each time, and each device registers its own USB monitor.
 */
package com.peltatro.sdtuvc;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import com.peltatro.camera.session.CamSession;
import com.peltatro.camera.session.ICamDevice;
import com.peltatro.camera.session.ICamDeviceFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class UvcCamDeviceFactory implements ICamDeviceFactory {
	private Context context;
	private String deviceDescriptor;
	private CamSession.CaptureFrameListener listener;

	/**
	 * Returns null when the USB service or its device map is unavailable, or an empty array when
	 * nothing matches. Only the device-level class is checked, and identical models produce
	 * duplicate entries.
	 */
	public static String[] getValidUsbDevices(Context pcontext) {
		UsbManager usbManager = (UsbManager) pcontext.getSystemService(Context.USB_SERVICE);
		if (usbManager == null) {
			return null;
		}
		HashMap<String, UsbDevice> devs = usbManager.getDeviceList();
		if (devs == null) {
			return null;
		}
		ArrayList<String> devlist = new ArrayList<>();
		UsbDevice udev;
		Iterator<String> devnames = devs.keySet().iterator();
		while (devnames.hasNext()) {
			udev = devs.get(devnames.next());
			// 239: miscellaneous device class, 14: video class
			if ((udev.getDeviceClass() == UsbConstants.USB_CLASS_MISC) ||
				(udev.getDeviceClass() == UsbConstants.USB_CLASS_VIDEO)) {
				devlist.add(UvcCamDevice.getDeviceDescriptor(udev));
			}
		}
		return devlist.toArray(new String[devlist.size()]);

	}

	public UvcCamDeviceFactory(Context context, String deviceDescriptor,
	                           CamSession.CaptureFrameListener pListener) {
		this.context = context;
		this.deviceDescriptor = deviceDescriptor;
		this.listener = pListener;
	}

	public UvcCamDeviceFactory(Context context, UsbDevice device,
	                           CamSession.CaptureFrameListener pListener) {
		this.context = context;
		// A null device gives an empty descriptor.
		this.deviceDescriptor = UvcCamDevice.getDeviceDescriptor(device);
		this.listener = pListener;
	}

	@Override
	public ICamDevice createDevice() {
		return new UvcCamDevice(context, this.deviceDescriptor, this.listener);
	}
}
