package com.peltatro.anpr.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.peltatro.anpr.host.AnprHost;
import com.peltatro.anpr.view.AnprLicenseContainerFragment;
import com.peltatro.anpr.view.AnprLicenseNoneFragment;
import com.peltatro.anprservice.oem.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LicenseStatusActivityTest {

    @Test
    public void licenseTab_withoutLicense_showsNoneWithItsThreeCommands() throws Exception {
        // The host is started before the activity is built, as in the other tests that use it.
        AnprHost.start();
        LicenseStatusActivity activity = Robolectric.buildActivity(LicenseStatusActivity.class).setup().get();

        // The licence tab reads the stored licence through LicenseChecker on a worker thread.
        Fragment container = activity.getSupportFragmentManager().findFragmentById(R.id.license_status_fragment);
        assertTrue(container instanceof AnprLicenseContainerFragment);
        // The none fragment is added only after the worker thread has read the licence, so this
        // polls for at most 5 s and idles the main looper each round to run what the worker
        // posted.
        long deadline = System.currentTimeMillis() + 5000;
        Fragment none = null;
        while (none == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            none = container.getChildFragmentManager().findFragmentById(R.id.lic_none_placeholder);
            // The sleep gives the worker thread time between idles.
            Thread.sleep(20);
        }
        assertTrue(none instanceof AnprLicenseNoneFragment);
        assertNotNull(activity.findViewById(R.id.lic_none_placeholder).findViewById(R.id.but_activate));

        ShadowActivity shadowActivity = shadowOf(activity);
        ((Button) activity.findViewById(R.id.but_activate)).performClick();
        ShadowActivity.IntentForResult activate = shadowActivity.getNextStartedActivityForResult();
        assertEquals(LicenseActivateActivity.class.getName(), activate.intent.getComponent().getClassName());
        // With no licence, the activation screen opens with an empty key.
        assertEquals("", activate.intent.getStringExtra(LicenseActivateActivity.LICENSE_KEY_TO_ACTIVATE));
        assertEquals(3524, activate.requestCode);

        ((Button) activity.findViewById(R.id.but_buy_via_sdt)).performClick();
        // Buying online expects no result, so it is started without a request code and read with
        // getNextStartedActivity.
        Intent buyOnline = shadowActivity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, buyOnline.getAction());
        assertEquals(Uri.parse("https://shop.vendor.example/order.php#anpr_android"), buyOnline.getData());

        ((Button) activity.findViewById(R.id.but_buy_via_googleplay)).performClick();
        ShadowActivity.IntentForResult gplay = shadowActivity.getNextStartedActivityForResult();
        assertEquals(AnprGplayActivity.class.getName(), gplay.intent.getComponent().getClassName());
        assertEquals(7634, gplay.requestCode);
    }
}
