/*
 * Stand-in for the USB/UVC camera library's USB monitor (outside code, not available here). It
 * does the work over Android's UsbManager: lists the attached devices that pass the filters,
 * asks for permission, opens devices and reports attach, connect, detach and cancel.
 */
package com.melnorix.usb;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class USBMonitor {
	private static final String ACTION_USB_PERMISSION = "com.melnorix.usb.USB_PERMISSION";

	public interface OnDeviceConnectListener {
		void onAttach(UsbDevice device);
		void onDettach(UsbDevice device);
		void onConnect(UsbDevice device, UsbControlBlock ctrlBlock, boolean createNew);
		void onDisconnect(UsbDevice device, UsbControlBlock ctrlBlock);
		void onCancel(UsbDevice device);
	}

	/**
	 * An opened device: the device and its connection.
	 */
	public static final class UsbControlBlock {
		final UsbDevice device;
		final UsbDeviceConnection connection;

		UsbControlBlock(UsbDevice device, UsbDeviceConnection connection) {
			this.device = device;
			this.connection = connection;
		}

		void close() {
			if (connection != null) {
				connection.close();
			}
		}
	}

	private final Context context;
	private final UsbManager usbManager;
	private final OnDeviceConnectListener listener;
	private final List<DeviceFilter> filters = new ArrayList<>();
	private final HashMap<String, UsbControlBlock> controlBlocks = new HashMap<>();
	private boolean registered = false;

	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
			if (device == null) {
				return;
			}
			String action = intent.getAction();
			if (ACTION_USB_PERMISSION.equals(action)) {
				if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
					connect(device);
				} else if (listener != null) {
					listener.onCancel(device);
				}
			} else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				if (matches(device) && listener != null) {
					listener.onAttach(device);
				}
			} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				UsbControlBlock ctrlBlock;
				synchronized (controlBlocks) {
					ctrlBlock = controlBlocks.remove(device.getDeviceName());
				}
				if (ctrlBlock != null) {
					ctrlBlock.close();
					if (listener != null) {
						listener.onDisconnect(device, ctrlBlock);
					}
				}
				if (matches(device) && listener != null) {
					listener.onDettach(device);
				}
			}
		}
	};

	public USBMonitor(Context context, OnDeviceConnectListener listener) {
		this.context = context;
		this.listener = listener;
		this.usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
	}

	public synchronized void register() {
		if (registered) {
			return;
		}
		IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		if (Build.VERSION.SDK_INT >= 33) {
			context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
		} else {
			context.registerReceiver(receiver, filter);
		}
		registered = true;
	}

	public synchronized void unregister() {
		if (registered) {
			context.unregisterReceiver(receiver);
			registered = false;
		}
	}

	/**
	 * Closes every device that is still open.
	 */
	public void destroy() {
		unregister();
		synchronized (controlBlocks) {
			for (UsbControlBlock ctrlBlock : controlBlocks.values()) {
				ctrlBlock.close();
			}
			controlBlocks.clear();
		}
	}

	public synchronized void addDeviceFilter(DeviceFilter filter) {
		filters.add(filter);
	}

	private synchronized boolean matches(UsbDevice device) {
		if (filters.isEmpty()) {
			return true;
		}
		for (DeviceFilter filter : filters) {
			if (filter.matches(device)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The attached devices that pass the filters.
	 */
	public List<UsbDevice> getDeviceList() {
		List<UsbDevice> result = new ArrayList<>();
		if (usbManager == null) {
			return result;
		}
		for (UsbDevice device : usbManager.getDeviceList().values()) {
			if (matches(device)) {
				result.add(device);
			}
		}
		return result;
	}

	/**
	 * Opens the device.
	 *
	 * @throws SecurityException				without permission for the device
	 * @throws UnsupportedOperationException	when the device cannot be opened
	 */
	public UsbControlBlock openDevice(UsbDevice device) {
		if (usbManager == null || !usbManager.hasPermission(device)) {
			throw new SecurityException("no permission for " + device.getDeviceName());
		}
		UsbDeviceConnection connection = usbManager.openDevice(device);
		if (connection == null) {
			throw new UnsupportedOperationException("cannot open " + device.getDeviceName());
		}
		UsbControlBlock ctrlBlock = new UsbControlBlock(device, connection);
		UsbControlBlock previous;
		synchronized (controlBlocks) {
			previous = controlBlocks.put(device.getDeviceName(), ctrlBlock);
		}
		if (previous != null) {
			previous.close();
		}
		return ctrlBlock;
	}

	private void connect(UsbDevice device) {
		UsbControlBlock ctrlBlock;
		try {
			ctrlBlock = openDevice(device);
		} catch (SecurityException | UnsupportedOperationException e) {
			if (listener != null) {
				listener.onCancel(device);
			}
			return;
		}
		if (listener != null) {
			listener.onConnect(device, ctrlBlock, true);
		}
	}

	/**
	 * Asks the user for permission; once it is granted the device is opened and reported through
	 * onConnect. With permission already granted that happens at once. Returns true when the
	 * permission has to be asked for.
	 */
	public boolean requestPermission(UsbDevice device) {
		if (usbManager == null || device == null) {
			return false;
		}
		if (usbManager.hasPermission(device)) {
			connect(device);
			return false;
		}
		Intent intent = new Intent(ACTION_USB_PERMISSION).setPackage(context.getPackageName());
		PendingIntent permissionIntent = PendingIntent.getBroadcast(context, 0, intent,
				Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_MUTABLE : 0);
		usbManager.requestPermission(device, permissionIntent);
		return true;
	}
}
