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

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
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
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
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
}
