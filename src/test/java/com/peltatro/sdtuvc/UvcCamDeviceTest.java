/*
 * Drives the UVC camera source against Robolectric's UsbManager shadow. Two hand-built USB devices
 * are added, and only the camera (class 239, subclass 2, protocol 1) is listed; the storage device
 * (class 8) is not. The device is created from the listed key and opened. Zoom, brightness and
 * exposure mode are set through the device and its direct control, then read back, partly from the
 * library camera held inside the control. A detach broadcast, delivered by idling the main looper,
 * removes the direct control, and a later attach does not restore it.
 */
package com.peltatro.sdtuvc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import com.melnorix.usb.UVCCamera;
import com.peltatro.camera.session.CamSessionParams;
import com.peltatro.camera.session.CamType;
import com.peltatro.camera.session.ICamDevice;
import com.peltatro.camera.session.ICamDeviceDirectControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;

/**
 * The UVC camera source lists the video devices the UsbManager holds, opens the chosen one,
 * maps settings to it through its direct control and drops it when it is detached.
 */
@RunWith(RobolectricTestRunner.class)
public class UvcCamDeviceTest {

	/**
	 * UsbDevice has no public constructor, so its hidden one is called by reflection. That
	 * constructor takes an IUsbSerialReader, which is filled by a dynamic proxy whose methods all
	 * return null.
	 */
	private static UsbDevice usbDevice(String name, int vid, int pid, int clasz, int subclass, int protocol) throws Exception {
		Class<?> serialReaderClass = Class.forName("android.hardware.usb.IUsbSerialReader");
		Object serialReader = Proxy.newProxyInstance(serialReaderClass.getClassLoader(),
				new Class<?>[] {serialReaderClass}, (proxy, method, args) -> null);
		Constructor<UsbDevice> ctor = UsbDevice.class.getDeclaredConstructor(String.class, int.class, int.class,
				int.class, int.class, int.class, String.class, String.class, String.class, UsbConfiguration[].class,
				serialReaderClass,
				boolean.class, boolean.class, boolean.class, boolean.class, boolean.class);
		ctor.setAccessible(true);
		// Both devices have an empty configuration array; they differ only in path, ids and class
		// triple.
		return ctor.newInstance(name, vid, pid, clasz, subclass, protocol, "maker", "camera", "1.0",
				new UsbConfiguration[0], serialReader, false, false, false, false, true);
	}

	@Test
	public void listsOpensControlsAndDetachesUvcCamera() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
		UsbDevice camera = usbDevice("/dev/bus/usb/001/002", 1133, 2085, 239, 2, 1);
		UsbDevice storage = usbDevice("/dev/bus/usb/001/003", 1234, 5678, 8, 6, 80);
		// The true flag grants permission for the device in the shadow, so opening it needs no
		// permission request.
		shadowOf(usbManager).addOrUpdateUsbDevice(camera, true);
		shadowOf(usbManager).addOrUpdateUsbDevice(storage, true);

		String[] devices = UvcCamDeviceFactory.getValidUsbDevices(context);
		// The key joins vendor id, product id, class, subclass and protocol, with a slash after
		// each one.
		assertArrayEquals(new String[] {"1133/2085/239/2/1/"}, devices);

		ICamDevice device = new UvcCamDeviceFactory(context, devices[0], null).createDevice();
		assertEquals(0, device.open(CamType.BACK, null));
		ICamDeviceDirectControl control = device.getDirectControl();
		assertNotNull(control);

		assertTrue(device.setDigitalZoomFactor(1.5f));
		// A zoom factor of 1.5 reads back as 150, which is one hundred times the factor.
		assertEquals(150, control.getZoom());
		control.setBrightness(70);
		assertEquals(70, control.getBrightness());
		// Mode bits 1 and 8 together (9) are read back unchanged.
		control.setAutoExposureMode(1 | 8);
		assertEquals(1 | 8, control.getAutoExposureMode());
		// Auto is the camera's auto bit (2).
		control.setAutoExposureMode(ICamDeviceDirectControl.SDT_AE_MODE_AUTO);
		// The library camera is taken by reflection from the control's private field named camera,
		// to see the raw mode value that the auto setting produced.
		UVCCamera uvcCamera = ReflectionHelpers.getField(control, "camera");
		assertEquals(2, uvcCamera.getAutoExposureMode());
		assertTrue(control.isBrightnessSupported());
		assertTrue(control.isWhiteBalanceSupported());
		// Streaming starts on a SurfaceTexture with default session parameters and returns 0.
		assertEquals(0, device.startStreamCapture(new SurfaceTexture(0), new CamSessionParams()));

		context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED).putExtra(UsbManager.EXTRA_DEVICE, camera));
		// The detach broadcast is queued on the main looper; idling the looper runs the receivers
		// before the check.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(device.getDirectControl());

		// A stream stopped while the camera is away stays stopped when it comes back.
		device.stopStreamCapture();
		context.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, camera));
		// The attach broadcast is delivered the same way before checking that the control is still
		// absent.
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(device.getDirectControl());
		device.release();
	}
}
