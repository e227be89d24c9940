package com.peltatro.anpr.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.peltatro.anpr.activity.AnprMainActivity;
import com.peltatro.anpr.activity.AnprSettingsActivity;
import com.peltatro.anprservice.oem.R;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.IBinder;
import android.widget.CheckBox;
import android.widget.SeekBar;

import com.peltatro.anpr.service.AnprService;
import com.peltatro.anpr.service.BnAnprService;
import com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl;

import java.lang.reflect.Constructor;
import java.lang.reflect.Proxy;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.RadioButton;

import com.peltatro.anpr.api.DeviceParams;
import com.peltatro.anpr.host.AnprHost;
import com.peltatro.anpr.settings.AnprSettings;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LivePreviewFragmentTest {

    static View liveTab(AnprMainActivity activity) {
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof LivePreviewFragment && f.getView() != null) {
                return f.getView();
            }
        }
        throw new AssertionError("no live tab");
    }

    /** Idles the main looper while worker threads answer, until the condition holds (at most 5 s). */
    static void waitUntil(java.util.function.BooleanSupplier condition) throws InterruptedException {
        waitUntil(condition, 5000);
    }

    static void waitUntil(java.util.function.BooleanSupplier condition, long timeoutMs) throws InterruptedException {
        for (long i = 0; i < timeoutMs / 40 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void withoutServiceShowsEngineNotAvailable() throws Exception {
        AnprMainActivity activity = Robolectric.buildActivity(AnprMainActivity.class).setup().get();
        View tab = liveTab(activity);
        TextView status = tab.findViewById(R.id.tv_engine_status);
        waitUntil(() -> status.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.live_engine_not_available), status.getText().toString());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.live_idle_view).getVisibility());

        // The settings button still reaches the host, which opens the settings screen.
        tab.findViewById(R.id.but_settings).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(settings);
        assertEquals(AnprSettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
    }

    /** Opens the submenu with its top button, picks the choice, and waits for the service's setup to store it. */
    private static void choose(View tab, SharedPreferences prefs, int menuButton, int choice, String key, String stored)
            throws InterruptedException {
        tab.findViewById(menuButton).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        assertEquals(View.VISIBLE, ((View) tab.findViewById(choice).getParent().getParent()).getVisibility());
        tab.findViewById(choice).performClick();
        waitUntil(() -> stored.equals(String.valueOf(prefs.getAll().get(key))), 20000);
    }

    /** J2: the live tab opens the engine (demo camera) and each menu choice reaches the service's setup. */
    @Test
    public void menuChoicesReachSetup() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        // Settings as a previous run stored them, with the demo camera.
        AnprSettings stored = new AnprSettings(RuntimeEnvironment.getApplication(), null);
        stored.getDeviceParams().propCameraType().set(DeviceParams.DEMO_CAMERA);
        stored.save();
        AnprHost.start();

        AnprMainActivity activity = Robolectric.buildActivity(AnprMainActivity.class).setup().get();
        View tab = liveTab(activity);
        // Set up: the idle picture gives way to the preview.
        waitUntil(() -> tab.findViewById(R.id.live_idle_view).getVisibility() == View.GONE);
        assertEquals(View.GONE, tab.findViewById(R.id.tv_engine_status).getVisibility());
        assertEquals(activity.getString(R.string.resoluiton_480p), ((TextView) tab.findViewById(R.id.tv_resolution_desc)).getText().toString());

        choose(tab, prefs, R.id.but_flash_switch, R.id.rb_flash_on, AnprSettings.KEY_FLASH_MODE, "2");
        choose(tab, prefs, R.id.but_flash_switch, R.id.rb_flash_auto, AnprSettings.KEY_FLASH_MODE, "1");
        choose(tab, prefs, R.id.but_flash_switch, R.id.rb_flash_off, AnprSettings.KEY_FLASH_MODE, "0");
        choose(tab, prefs, R.id.but_resolutions_swtich, R.id.but_res_1080p, AnprSettings.KEY_VIDEO_RESOLUTION, DeviceParams.VIDEO_RES_FULLHD);
        choose(tab, prefs, R.id.but_resolutions_swtich, R.id.but_res_720p, AnprSettings.KEY_VIDEO_RESOLUTION, DeviceParams.VIDEO_RES_HD);
        choose(tab, prefs, R.id.but_resolutions_swtich, R.id.but_res_ultra_high, AnprSettings.KEY_CAPTURE_MODE, "0");
        choose(tab, prefs, R.id.but_resolutions_swtich, R.id.but_res_480p, AnprSettings.KEY_VIDEO_RESOLUTION, DeviceParams.VIDEO_RES_WVGA);
        assertEquals("1", prefs.getString(AnprSettings.KEY_CAPTURE_MODE, null));
        choose(tab, prefs, R.id.but_location_switch, R.id.but_location_off, AnprSettings.KEY_LOCATION_IN_RESULTS_ENABLE, "false");
        choose(tab, prefs, R.id.but_location_switch, R.id.but_location_on, AnprSettings.KEY_LOCATION_IN_RESULTS_ENABLE, "true");
        choose(tab, prefs, R.id.but_notes_switch, R.id.but_notes_on, AnprSettings.KEY_DISPLAY_INFO, "true");
        choose(tab, prefs, R.id.but_notes_switch, R.id.but_notes_off, AnprSettings.KEY_DISPLAY_INFO, "false");
        // The last setup comes back: preview again, the menu shows what was chosen.
        View idle = tab.findViewById(R.id.live_idle_view);
        long[] previewSince = {0};
        waitUntil(() -> {
            if (idle.getVisibility() != View.GONE) previewSince[0] = 0;
            else if (previewSince[0] == 0) previewSince[0] = System.nanoTime();
            return previewSince[0] != 0 && System.nanoTime() - previewSince[0] > 2_000_000_000L;
        }, 30000);
        assertEquals(R.id.rb_flash_off, ((android.widget.RadioGroup) tab.findViewById(R.id.rg_flash_modes)).getCheckedRadioButtonId());
        assertEquals(R.id.but_res_480p, ((android.widget.RadioGroup) tab.findViewById(R.id.rg_resolution_modes)).getCheckedRadioButtonId());
    }

    private static UsbDevice uvcCamera() throws Exception {
        Class<?> serialReaderClass = Class.forName("android.hardware.usb.IUsbSerialReader");
        Object serialReader = Proxy.newProxyInstance(serialReaderClass.getClassLoader(),
                new Class<?>[] {serialReaderClass}, (proxy, method, args) -> null);
        Constructor<UsbDevice> ctor = UsbDevice.class.getDeclaredConstructor(String.class, int.class, int.class,
                int.class, int.class, int.class, String.class, String.class, String.class, UsbConfiguration[].class,
                serialReaderClass, boolean.class, boolean.class, boolean.class, boolean.class, boolean.class);
        ctor.setAccessible(true);
        return ctor.newInstance("/dev/bus/usb/001/002", 1133, 2085, 239, 2, 1, "maker", "camera", "1.0",
                new UsbConfiguration[0], serialReader, false, false, false, false, true);
    }

    /** J2, external camera: the DDC panel shows for camera type 4 and its controls drive the camera. */
    @Test
    public void ddcPanelDrivesExternalCamera() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(uvcCamera(), true);
        AnprSettings stored = new AnprSettings(app, null);
        stored.getDeviceParams().propCameraType().set(DeviceParams.INPUT_EXT_CAMERA);
        stored.getDeviceParams().propExtCameraName().set("1133/2085/239/2/1/");
        stored.save();
        AnprHost.start();
        final BnAnprService[] service = new BnAnprService[1];
        app.bindService(new Intent().setClassName(app, AnprService.class.getName()).setAction("com.peltatro.anpr.READ"),
                new ServiceConnection() {
                    @Override public void onServiceConnected(ComponentName name, IBinder binder) { service[0] = (BnAnprService) binder; }
                    @Override public void onServiceDisconnected(ComponentName name) { }
                }, Context.BIND_AUTO_CREATE);

        AnprMainActivity activity = Robolectric.buildActivity(AnprMainActivity.class).setup().get();
        View tab = liveTab(activity);
        waitUntil(() -> tab.findViewById(R.id.live_idle_view).getVisibility() == View.GONE);
        View ddcButton = tab.findViewById(R.id.but_ddc_switch);
        assertEquals(View.VISIBLE, ddcButton.getVisibility());

        ddcButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(600));
        assertEquals(View.VISIBLE, tab.findViewById(R.id.panel_submenu_ddc).getVisibility());

        IAnprServiceDeviceDirectControl camera = service[0].getDirectDeviceControl();
        SeekBar brightness = tab.findViewById(R.id.sl_brightness);
        CheckBox autoFocus = tab.findViewById(R.id.cb_auto_focus);
        // The panel shows the camera's values.
        assertTrue(brightness.isEnabled());
        assertEquals(camera.getBrightness(), brightness.getProgress());
        assertEquals(camera.getAutoFocus(), autoFocus.isChecked());
        boolean focus = autoFocus.isChecked();

        brightness.setProgress(brightness.getProgress() == 70 ? 71 : 70);
        autoFocus.setChecked(!focus);
        assertEquals(brightness.getProgress(), camera.getBrightness());
        assertEquals(!focus, camera.getAutoFocus());
    }
}
