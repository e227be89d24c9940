/*
 * Drives the main screen's live tab against the app's own running services and checks what reaches
 * the screen and the stored settings. Each test first stores settings and starts the host through
 * LiveTestSupport, or starts nothing, and then builds AnprMainActivity. It finds the live
 * fragment's view and clicks its buttons, polling with waitUntil so that the main looper keeps
 * running while service threads work. A menu choice travels from the click to the service's setup
 * and ends in the default SharedPreferences, where choose reads it back. Other tests read the
 * result from view visibility, the latest toast or the service's direct-control interface.
 */
package com.peltatro.anpr.view;

import static com.peltatro.anpr.view.LiveTestSupport.startServiceWithCamera;
import static com.peltatro.anpr.view.LiveTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.peltatro.anpr.activity.AnprMainActivity;
import com.peltatro.anpr.activity.AnprSettingsActivity;
import com.peltatro.anpr.api.DeviceParams;
import com.peltatro.anpr.host.AnprHost;
import com.peltatro.anpr.service.BnAnprService;
import com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl;
import com.peltatro.anpr.settings.AnprSettings;
import com.peltatro.anprservice.oem.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * Native graphics mode lets bitmaps, surfaces and views render through real Android graphics code,
 * which the preview path needs.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LivePreviewFragmentTest {

    @Before
    public void grantCamera() {
        // Runs before every test so permission checks for the camera pass; a test that grants
        // nothing would see the app's permission path instead.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** The main screen's live tab, once its view exists. */
    private static View liveTab(AnprMainActivity activity) {
        // Only a LivePreviewFragment whose view has been created counts, because a fragment can be
        // attached before its view exists.
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
            if (f instanceof LivePreviewFragment && f.getView() != null) {
                return f.getView();
            }
        }
        // Fails the test outright instead of returning null, so a missing tab shows up here and
        // not as a later NullPointerException.
        throw new AssertionError("no live tab");
    }

    /** Opens the submenu with its top button, picks the choice, and waits for the service's setup to store it. */
    private static void choose(View tab, SharedPreferences prefs, int menuButton, int choice, String key, String stored)
            throws InterruptedException {
        tab.findViewById(menuButton).performClick();
        // The main looper is paused under Robolectric, so 600 ms of its time are run to let the
        // submenu finish opening before it is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The choice's grandparent is the panel that holds the choice's group, so the click below
        // lands on an open menu and not on a hidden button.
        assertEquals(View.VISIBLE, ((View) tab.findViewById(choice).getParent().getParent()).getVisibility());
        // The stored value is compared as String.valueOf of whatever the preferences hold, so a
        // Boolean true matches "true", the string "2" matches "2", and a missing key reads "null"
        // and keeps the wait going.
        tab.findViewById(choice).performClick();
        // Setups queue behind each other on the client's engine thread.
        waitUntil(() -> stored.equals(String.valueOf(prefs.getAll().get(key))), 30000);
    }

    /** Waits until the idle picture has stayed hidden, that is the preview shown, for 2 s. */
    private static void waitForSteadyPreview(View idle) throws InterruptedException {
        // One-element array so the lambda can update the start time; 0 means the preview is not
        // currently showing.
        long[] previewSince = {0};
        waitUntil(() -> {
            // Any reappearance of the idle picture, such as a camera restart, resets the count so
            // the 2 s must pass without a break.
            if (idle.getVisibility() != View.GONE) previewSince[0] = 0;
            else if (previewSince[0] == 0) previewSince[0] = System.nanoTime();
            // 2_000_000_000 ns is 2 s: if the idle view goes at time t, the condition first holds
            // on the first poll after t + 2 s, with polls about every 40 ms.
            return previewSince[0] != 0 && System.nanoTime() - previewSince[0] > 2_000_000_000L;
        }, 30000);
    }

    @Test
    public void withoutServiceShowsEngineNotAvailable() throws Exception {
        // No service is started or bound here, so the tab cannot open an engine.
        AnprMainActivity activity = Robolectric.buildActivity(AnprMainActivity.class).setup().get();
        View tab = liveTab(activity);
        TextView status = tab.findViewById(R.id.tv_engine_status);
        // Uses the 5 s default wait from LiveTestSupport.
        waitUntil(() -> status.getVisibility() == View.VISIBLE);
        assertEquals(activity.getString(R.string.live_engine_not_available), status.getText().toString());
        assertEquals(View.VISIBLE, tab.findViewById(R.id.live_idle_view).getVisibility());

        // The settings button still reaches the host, which opens the settings screen.
        tab.findViewById(R.id.but_settings).performClick();
        // The settings screen is started for a result, so it is read from the shadow's queue of
        // activities started for a result.
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertNotNull(settings);
        assertEquals(AnprSettingsActivity.class.getName(), settings.intent.getComponent().getClassName());
    }

    /** The live tab opens the engine (demo camera) and each menu choice reaches the service's setup. */
    @Test
    public void menuChoicesReachSetup() throws Exception {
        // The demo camera is stored and the service bound before the activity exists, so the tab
        // finds both when it opens the engine.
        startServiceWithCamera(DeviceParams.DEMO_CAMERA);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

        AnprMainActivity activity = Robolectric.buildActivity(AnprMainActivity.class).setup().get();
        View tab = liveTab(activity);
        View idle = tab.findViewById(R.id.live_idle_view);
        // Set up: the idle picture gives way to the preview.
        waitUntil(() -> idle.getVisibility() == View.GONE);
        assertEquals(View.GONE, tab.findViewById(R.id.tv_engine_status).getVisibility());
        // The resolution label starts at 480p before any menu choice is made.
        assertEquals(activity.getString(R.string.resoluiton_480p), ((TextView) tab.findViewById(R.id.tv_resolution_desc)).getText().toString());

        // Flash choices store "2" for on, "1" for auto and "0" for off under the flash-mode key.
        choose(tab, prefs, R.id.but_flash_switch, R.id.rb_flash_on, AnprSettings.KEY_FLASH_MODE, "2");
        choose(tab, prefs, R.id.but_flash_switch, R.id.rb_flash_auto, AnprSettings.KEY_FLASH_MODE, "1");
        choose(tab, prefs, R.id.but_flash_switch, R.id.rb_flash_off, AnprSettings.KEY_FLASH_MODE, "0");
        choose(tab, prefs, R.id.but_resolutions_swtich, R.id.but_res_1080p, AnprSettings.KEY_VIDEO_RESOLUTION, DeviceParams.VIDEO_RES_FULLHD);
        choose(tab, prefs, R.id.but_resolutions_swtich, R.id.but_res_720p, AnprSettings.KEY_VIDEO_RESOLUTION, DeviceParams.VIDEO_RES_HD);
        // The ultra-high choice changes the capture mode to "0" rather than the video resolution.
        choose(tab, prefs, R.id.but_resolutions_swtich, R.id.but_res_ultra_high, AnprSettings.KEY_CAPTURE_MODE, "0");
        choose(tab, prefs, R.id.but_resolutions_swtich, R.id.but_res_480p, AnprSettings.KEY_VIDEO_RESOLUTION, DeviceParams.VIDEO_RES_WVGA);
        // Choosing 480p after ultra-high has set the capture mode back to "1".
        assertEquals("1", prefs.getString(AnprSettings.KEY_CAPTURE_MODE, null));
        // Location and notes choices store booleans, matched as "true" and "false" through
        // String.valueOf in choose.
        choose(tab, prefs, R.id.but_location_switch, R.id.but_location_off, AnprSettings.KEY_LOCATION_IN_RESULTS_ENABLE, "false");
        choose(tab, prefs, R.id.but_location_switch, R.id.but_location_on, AnprSettings.KEY_LOCATION_IN_RESULTS_ENABLE, "true");
        choose(tab, prefs, R.id.but_notes_switch, R.id.but_notes_on, AnprSettings.KEY_DISPLAY_INFO, "true");
        choose(tab, prefs, R.id.but_notes_switch, R.id.but_notes_off, AnprSettings.KEY_DISPLAY_INFO, "false");

        // The setups settle in preview (each camera restart shows the idle picture for a while),
        // and the menu shows what the service set up.
        waitForSteadyPreview(idle);
        // The radio groups show the last choices made: flash off and 480p.
        assertEquals(R.id.rb_flash_off, ((RadioGroup) tab.findViewById(R.id.rg_flash_modes)).getCheckedRadioButtonId());
        assertEquals(R.id.but_res_480p, ((RadioGroup) tab.findViewById(R.id.rg_resolution_modes)).getCheckedRadioButtonId());
    }

    /**
     * On a first run: only the camera is stored, so the first setup stores every other setting
     * and each of them restarts the camera; the live tab still ends showing the preview.
     */
    @Test
    public void firstRunEndsInPreview() throws Exception {
        // commit writes synchronously, so only the camera type is stored before the host starts
        // and reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString(AnprSettings.KEY_CAMERA_TYPE, String.valueOf(DeviceParams.DEMO_CAMERA)).commit();
        // Starts the host without binding to the service, unlike startServiceWithCamera.
        AnprHost.start();

        AnprMainActivity activity = Robolectric.buildActivity(AnprMainActivity.class).setup().get();
        waitForSteadyPreview(liveTab(activity).findViewById(R.id.live_idle_view));
    }

    /** While recognition runs, the flash button only warns and its submenu stays closed. */
    @Test
    public void flashMenuStaysClosedWhileRecognitionRuns() throws Exception {
        BnAnprService service = startServiceWithCamera(DeviceParams.DEMO_CAMERA);
        // The AUTOSTART extra makes the launch start recognition, which the test waits for below.
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), AnprMainActivity.class)
                .putExtra("AUTOSTART", 1L);
        AnprMainActivity activity = Robolectric.buildActivity(AnprMainActivity.class, launch).setup().get();
        View tab = liveTab(activity);
        // Polls the service for up to 15 s; the checked exception is rethrown as an AssertionError
        // because a BooleanSupplier cannot throw it.
        waitUntil(() -> {
            try {
                return service.isRecognitionRunning();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 15000);
        // Lets the started notice reach the live tab.
        Thread.sleep(500);
        // Runs the main-looper work posted during the sleep.
        shadowOf(Looper.getMainLooper()).idle();

        tab.findViewById(R.id.but_flash_switch).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        // The flash button answers with a toast instead of opening its panel.
        assertEquals(activity.getString(R.string.error_donot_change_settings_when_running), ShadowToast.getTextOfLatestToast());
        // Checked as not VISIBLE so that either GONE or INVISIBLE passes.
        assertNotEquals(View.VISIBLE, tab.findViewById(R.id.panel_submenu_flash).getVisibility());
    }

    /** External camera: the DDC panel shows for camera type 4 and its controls drive the camera. */
    @Test
    public void ddcPanelDrivesExternalCamera() throws Exception {
        // Stores camera type INPUT_EXT_CAMERA and attaches the UVC device, so the DDC button can
        // show.
        BnAnprService service = startServiceWithCamera(DeviceParams.INPUT_EXT_CAMERA);

        AnprMainActivity activity = Robolectric.buildActivity(AnprMainActivity.class).setup().get();
        View tab = liveTab(activity);
        waitUntil(() -> tab.findViewById(R.id.live_idle_view).getVisibility() == View.GONE);
        View ddcButton = tab.findViewById(R.id.but_ddc_switch);
        assertEquals(View.VISIBLE, ddcButton.getVisibility());

        ddcButton.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.VISIBLE, tab.findViewById(R.id.panel_submenu_ddc).getVisibility());

        // The same direct-control object the panel works through, read from the service to compare
        // against the panel's widgets.
        IAnprServiceDeviceDirectControl camera = service.getDirectDeviceControl();
        SeekBar brightness = tab.findViewById(R.id.sl_brightness);
        CheckBox autoFocus = tab.findViewById(R.id.cb_auto_focus);
        // The panel shows the camera's values.
        assertTrue(brightness.isEnabled());
        assertEquals(camera.getBrightness(), brightness.getProgress());
        assertEquals(camera.getAutoFocus(), autoFocus.isChecked());
        boolean focus = autoFocus.isChecked();

        // Picks 70 unless the bar already shows 70, then 71, so the new value always differs from
        // the old one.
        brightness.setProgress(brightness.getProgress() == 70 ? 71 : 70);
        autoFocus.setChecked(!focus);
        // Checked with no wait: setting the bar from code calls its listener straight away, and
        // the camera value must already have changed.
        assertEquals(brightness.getProgress(), camera.getBrightness());
        assertEquals(!focus, camera.getAutoFocus());
    }
}
