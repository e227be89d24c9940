/*
 * Helpers shared by the live-tab, engine-client and camera-view tests. waitUntil polls a condition
 * while it runs the paused main looper and sleeps, so that real worker threads and posted UI work
 * both get to run. startServiceWithCamera saves settings as a previous run would have left them
 * and, for the external camera, attaches a UVC device to the USB manager. It then starts the host
 * and binds to the service. Tests call it before they build the screen or engine under test, so
 * those find the settings saved and the service bound.
 */
package com.peltatro.anpr.view;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.os.Looper;

import com.peltatro.anpr.api.DeviceParams;
import com.peltatro.anpr.host.AnprHost;
import com.peltatro.anpr.service.AnprService;
import com.peltatro.anpr.service.BnAnprService;
import com.peltatro.anpr.settings.AnprSettings;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import java.util.function.BooleanSupplier;

/** Shared steps of the live-preview and engine-client tests. */
public final class LiveTestSupport {

    /** USB descriptor of the attached test camera, as getExternalCameraNames gives it. */
    public static final String UVC_CAMERA_NAME = "1133/2085/239/2/1/";

    private LiveTestSupport() {
    }

    /** Idles the main looper while worker threads answer, until the condition holds. */
    public static void waitUntil(BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        // Deadline in nanoseconds: 5000 ms becomes 5_000_000_000 ns added to the current nanoTime.
        long end = System.nanoTime() + timeoutMs * 1_000_000L;
        // The condition is checked before each round, so one that already holds returns without
        // idling.
        while (System.nanoTime() < end && !condition.getAsBoolean()) {
            // Runs 20 ms of main-looper work, such as callbacks posted by service threads, which
            // would otherwise never run.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            // Real sleep gives the worker threads wall-clock time to get on.
            Thread.sleep(20);
        }
        // Checks the condition once more after the loop, so a timeout fails as an assertion and a
        // late success still passes.
        assertTrue(condition.getAsBoolean());
    }

    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        // Default timeout of 5 s.
        waitUntil(condition, 5000);
    }

    /**
     * Stores the settings as a previous run left them, with the given camera (for the external
     * one a UVC camera is attached), then starts the app's services; returns the live service.
     */
    public static BnAnprService startServiceWithCamera(int cameraType) throws Exception {
        Application app = org.robolectric.RuntimeEnvironment.getApplication();
        AnprSettings stored = new AnprSettings(app, null);
        stored.getDeviceParams().propCameraType().set(cameraType);
        if (cameraType == DeviceParams.INPUT_EXT_CAMERA) {
            // The second argument marks the device as having USB permission granted.
            shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(uvcCamera(), true);
            // The stored name equals UVC_CAMERA_NAME, whose numbers match the ids the device is
            // built with in uvcCamera.
            stored.getDeviceParams().propExtCameraName().set(UVC_CAMERA_NAME);
        }
        // Saved before the host starts so that the service reads these settings.
        stored.save();
        AnprHost.start();
        return bindLiveService();
    }

    /** Binds to the live service with the engine client's intent; returns it once connected. */
    public static BnAnprService bindLiveService() throws InterruptedException {
        Application app = org.robolectric.RuntimeEnvironment.getApplication();
        final BnAnprService[] service = new BnAnprService[1];
        // The READ action is the one the engine client binds with, so the test gets the same
        // binder the client does.
        app.bindService(new Intent().setClassName(app, AnprService.class.getName()).setAction("com.peltatro.anpr.READ"),
                new ServiceConnection() {
                    // The cast works only because the service runs in this process and hands over
                    // its own binder object.
                    @Override public void onServiceConnected(ComponentName name, IBinder binder) { service[0] = (BnAnprService) binder; }
                    @Override public void onServiceDisconnected(ComponentName name) { }
                }, Context.BIND_AUTO_CREATE);
        waitUntil(() -> service[0] != null);
        return service[0];
    }

    private static UsbDevice uvcCamera() throws Exception {
        // The serial-reader interface is hidden, so it is looked up by name and filled by a proxy
        // that answers every call with null.
        Class<?> serialReaderClass = Class.forName("android.hardware.usb.IUsbSerialReader");
        Object serialReader = Proxy.newProxyInstance(serialReaderClass.getClassLoader(),
                new Class<?>[] {serialReaderClass}, (proxy, method, args) -> null);
        // The constructor is hidden, so it is found through reflection by its full parameter list.
        Constructor<UsbDevice> ctor = UsbDevice.class.getDeclaredConstructor(String.class, int.class, int.class,
                int.class, int.class, int.class, String.class, String.class, String.class, UsbConfiguration[].class,
                serialReaderClass, boolean.class, boolean.class, boolean.class, boolean.class, boolean.class);
        ctor.setAccessible(true);
        // Vendor, product, class, subclass and protocol here are the numbers that make up
        // UVC_CAMERA_NAME.
        return ctor.newInstance("/dev/bus/usb/001/002", 1133, 2085, 239, 2, 1, "maker", "camera", "1.0",
                new UsbConfiguration[0], serialReader, false, false, false, false, true);
    }
}
