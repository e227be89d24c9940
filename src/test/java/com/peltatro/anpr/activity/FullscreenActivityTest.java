/*
 * Checks that taps on the fullscreen content toggle the controls and the action bar. The test
 * advances the main looper's clock past the initial auto-hide, then taps twice and checks the
 * shown and then hidden states.
 */
package com.peltatro.anpr.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.peltatro.anprservice.oem.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class FullscreenActivityTest {

    @Test
    public void tapTogglesControls() {
        // Built and resumed. The auto-hide is already scheduled but has not run yet.
        FullscreenActivity activity = Robolectric.buildActivity(FullscreenActivity.class).setup().get();
        View controls = activity.findViewById(R.id.fullscreen_content_controls);
        View content = activity.findViewById(R.id.fullscreen_content);

        // The first hide runs 100 ms after creation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals(View.GONE, controls.getVisibility());
        assertEquals(false, activity.getSupportActionBar().isShowing());

        content.performClick();
        // 350 ms of looper time lets the delayed show run before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        assertEquals(View.VISIBLE, controls.getVisibility());
        assertEquals(true, activity.getSupportActionBar().isShowing());

        content.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(350));
        // A second tap hides the controls again after the same delay.
        assertEquals(View.GONE, controls.getVisibility());
    }
}
