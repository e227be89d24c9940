/*
 * Stand-in for the USB/UVC camera library's device filter (outside code, not available here):
 * matches a UsbDevice by ids, class triple and names; -1 and null match anything.
 */
package com.melnorix.usb;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbInterface;

public class DeviceFilter {
	private final int vendorId;
	private final int productId;
	private final int deviceClass;
	private final int deviceSubclass;
	private final int deviceProtocol;
	private final String manufacturerName;
	private final String productName;
	private final String serialNumber;

	public DeviceFilter(int vid, int pid, int clasz, int subclass, int protocol,
						String manufacturer, String product, String serial) {
		vendorId = vid;
		productId = pid;
		deviceClass = clasz;
		deviceSubclass = subclass;
		deviceProtocol = protocol;
		manufacturerName = manufacturer;
		productName = product;
		serialNumber = serial;
	}

	private boolean matches(int clasz, int subclass, int protocol) {
		return (deviceClass == -1 || clasz == deviceClass)
			&& (deviceSubclass == -1 || subclass == deviceSubclass)
			&& (deviceProtocol == -1 || protocol == deviceProtocol);
	}

	/**
	 * The class triple matches the device's own or one of its interfaces'.
	 */
	boolean matches(UsbDevice device) {
		if (vendorId != -1 && device.getVendorId() != vendorId) return false;
		if (productId != -1 && device.getProductId() != productId) return false;
		if (manufacturerName != null && !manufacturerName.equals(device.getManufacturerName())) return false;
		if (productName != null && !productName.equals(device.getProductName())) return false;
		if (serialNumber != null) {
			String serial;
			try {
				serial = device.getSerialNumber();
			} catch (SecurityException e) {
				serial = null;
			}
			if (!serialNumber.equals(serial)) return false;
		}
		if (matches(device.getDeviceClass(), device.getDeviceSubclass(), device.getDeviceProtocol())) {
			return true;
		}
		for (int i = 0; i < device.getInterfaceCount(); i++) {
			UsbInterface intf = device.getInterface(i);
			if (matches(intf.getInterfaceClass(), intf.getInterfaceSubclass(), intf.getInterfaceProtocol())) {
				return true;
			}
		}
		return false;
	}
}
