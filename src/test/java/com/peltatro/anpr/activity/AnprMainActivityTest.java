/*
 * Checks the main activity's frame. The toolbar carries the version subtitle, and three titled
 * tabs each switch the ViewPager to a page with the matching fragment type. A second test starts
 * the recognition service with the demo camera and launches the activity with the AUTOSTART extra.
 * It then waits for recognition to report that it is running.
 */
package com.peltatro.anpr.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.peltatro.anpr.api.DeviceParams;
import com.peltatro.anpr.service.BnAnprService;
import com.peltatro.anpr.view.AnprLicenseContainerFragment;
import com.peltatro.anpr.view.AnprResultContainerFragment;
import com.peltatro.anpr.view.LivePreviewFragment;
import com.peltatro.anpr.view.LiveTestSupport;
import com.peltatro.anprservice.oem.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnprMainActivityTest {

    @Test
    public void opensWithToolbarVersionAndThreeTabsThatSwitch() {
        AnprMainActivity activity = Robolectric.buildActivity(AnprMainActivity.class).setup().get();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertTrue(toolbar.isShown());
        // The subtitle must show this exact version string.
        assertEquals("2.1.127", ((TextView) activity.findViewById(R.id.tv_subtitle)).getText().toString());

        TabLayout tabs = activity.findViewById(R.id.tabs);
        ViewPager pager = activity.findViewById(R.id.container);
        String[] titles = {"Live", "Results", "License"};
        Class<?>[] pages = {LivePreviewFragment.class, AnprResultContainerFragment.class,
                AnprLicenseContainerFragment.class};
        assertEquals(titles.length, tabs.getTabCount());
        // Walks the tabs from last to first. Tab 0 is already current at start, so each select
        // here moves the pager to a new page.
        for (int i = titles.length - 1; i >= 0; i--) {
            assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
            tabs.getTabAt(i).select();
            // Runs the queued page switch so the pager and fragment are settled before they are
            // checked.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(i, pager.getCurrentItem());
            // FragmentPagerAdapter tags each fragment it creates as "android:switcher:" plus the
            // pager id and the page position, so this finds the page's fragment.
            Fragment shown = activity.getSupportFragmentManager()
                    .findFragmentByTag("android:switcher:" + R.id.container + ":" + i);
            assertSame(pages[i], shown.getClass());
            assertTrue(shown.getView().isShown());
        }
    }

    @Test
    public void autostartExtraBeginsRecognitionOnTheLiveTab() throws Exception {
        // Camera permission is granted before anything starts, so the live tab can open the camera
        // without a prompt.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        BnAnprService service = LiveTestSupport.startServiceWithCamera(DeviceParams.DEMO_CAMERA);

        Intent launch = new Intent(RuntimeEnvironment.getApplication(), AnprMainActivity.class)
                .putExtra("AUTOSTART", 1L);
        AnprMainActivity activity = Robolectric.buildActivity(AnprMainActivity.class, launch).setup().get();
        // Autostart must leave the live tab, page 0, as the current page.
        assertEquals(0, ((ViewPager) activity.findViewById(R.id.container)).getCurrentItem());
        // isRecognitionRunning throws a checked exception, so the lambda wraps it. The wait allows
        // up to 15 seconds.
        LiveTestSupport.waitUntil(() -> {
            try {
                return service.isRecognitionRunning();
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }, 15000);
    }
}
