/*
 * Checks that a change made on the settings screen reaches both a live settings listener and
 * storage. The test plays the service's part with its own AnprSettings and a listener that records
 * "key=value" strings, then taps a switch and a list preference on the screen. It expects exactly
 * those two changes in order, and a fresh AnprSettings loaded afterwards must read the new values.
 */
package com.peltatro.anpr.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceScreen;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.peltatro.anpr.api.DeviceParams;
import com.peltatro.anpr.settings.AnprSettings;
import com.peltatro.anpr.api.types.Container;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@SuppressWarnings("deprecation")
public class AnprSettingsActivityTest {

    /**
     * Finds the preference with the given key in the screen's root adapter and clicks it as the
     * list would. PreferenceScreen.onItemClick subtracts the list's header count from the
     * position, so the header count is added here. A key that is not found fails the test.
     */
    private static void tap(AnprSettingsActivity activity, String key) {
        PreferenceScreen screen = activity.getPreferenceScreen();
        ListAdapter adapter = screen.getRootAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            Object item = adapter.getItem(i);
            if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
                ListView list = activity.getListView();
                screen.onItemClick(list, null, i + list.getHeaderViewsCount(), i);
                return;
            }
        }
        throw new AssertionError("no preference " + key);
    }

    @Test
    public void changedSettingReachesServiceListenerAndLoad() {
        // Filled by the listener in call order, as key plus "=" plus the container's value.
        final List<String> changed = new ArrayList<>();
        // The service's settings object, listening while the screen is open.
        AnprSettings serviceSettings = new AnprSettings(org.robolectric.RuntimeEnvironment.getApplication(),
                new AnprSettings.SettingsChangeListener() {
                    @Override
                    public void onSettingsKeyValueChanged(String key, Container container, AnprSettings.Group group) {
                        changed.add(key + "=" + container.value());
                    }
                });
        // As after the service's setup(): every key is stored.
        serviceSettings.load();
        // load() then save() writes every key, so later writes from the screen count as changes.
        // The list is cleared so the setup writes are not counted.
        serviceSettings.save();
        changed.clear();

        AnprSettingsActivity activity = Robolectric.buildActivity(AnprSettingsActivity.class).setup().get();

        // A switch (boolean key): default on, a tap turns it off.
        tap(activity, AnprSettings.KEY_STORE_RESULTS_IMAGES);
        // A list (number key, stored as a string): pick "Still".
        tap(activity, AnprSettings.KEY_CAPTURE_MODE);
        // Tapping the list preference opens its choice dialog, which is the latest dialog.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        // Clicks the entry at index CAPTURE_MODE_STILL, which relies on the entry order matching
        // the constant.
        shadowOf(dialog).clickOnItem(DeviceParams.CAPTURE_MODE_STILL);
        shadowOf(Looper.getMainLooper()).idle();

        // Exactly two changes in tap order. The list value arrives as 0 even though it is stored
        // as a string.
        assertEquals(List.of(AnprSettings.KEY_STORE_RESULTS_IMAGES + "=false", AnprSettings.KEY_CAPTURE_MODE + "=0"), changed);

        // A separate instance with no listener reads back only what was saved.
        AnprSettings reloaded = new AnprSettings(activity, null);
        reloaded.load();
        assertFalse(reloaded.getRecogntionParams().propStoreRecognitionResults().value());
        assertEquals(DeviceParams.CAPTURE_MODE_STILL, (int) reloaded.getDeviceParams().propCaptureMode().value());
    }
}
