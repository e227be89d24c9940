/*
 * Drives the license activation screen through its three entry paths: an explicit key extra, a
 * browsable deep link carrying the key as a "license" query parameter, and the expired-trial
 * launch. Activation runs on a worker thread, so awaitFailure pumps the main looper until the
 * failure screen appears. A malformed key must fail as invalid. A well-formed one must fail as
 * server not available. Retry must return to key entry with the last key filled in.
 */
package com.peltatro.anpr.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.peltatro.anpr.host.AnprHost;
import com.peltatro.anpr.view.LicActivateEnterDetailsFragment;
import com.peltatro.anpr.view.LicActivateExpiredFragment;
import com.peltatro.anpr.view.LicActivateFailureFragment;
import com.peltatro.anprservice.oem.R;
import com.peltatro.license.LicenseError;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LicenseActivateActivityTest {
    /**
     * Seven dash-separated groups. This passes the key format check that the two-group key fails,
     * so it reaches the server step.
     */
    private static final String WELL_FORMED_KEY = "SDT12-ABCDE-FGHIJ-KLMNO-PQRST-UVWXY-Z0123";

    @Before
    public void setUp() {
        // Runs before each test, ahead of any activity being built.
        AnprHost.start();
    }

    private static Fragment shownScreen(LicenseActivateActivity activity) {
        // Each step of activation is a fragment in this container, so its class identifies the
        // screen shown.
        return activity.getSupportFragmentManager().findFragmentById(R.id.lic_pogress_container);
    }

    /** Idles the main thread until the activation's worker thread has put up the failure screen. */
    private static Fragment awaitFailure(LicenseActivateActivity activity) throws InterruptedException {
        // Allows up to 10 seconds. Each pass runs main-thread work and sleeps so the worker thread
        // can post its result.
        long deadline = System.currentTimeMillis() + 10000;
        while (!(shownScreen(activity) instanceof LicActivateFailureFragment) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return shownScreen(activity);
    }

    /**
     * Types the key, presses activate, and runs the resulting main-thread work. The worker's
     * outcome may still be pending.
     */
    private static void activate(LicenseActivateActivity activity, String key) {
        ((EditText) activity.findViewById(R.id.ev_new_licence_key)).setText(key);
        ((Button) activity.findViewById(R.id.but_activate)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void activation_malformedKeyIsInvalid_wellFormedKeyFailsOnUnreachableServer() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LicenseActivateActivity.class)
                .putExtra(LicenseActivateActivity.LICENSE_KEY_TO_ACTIVATE, "");
        LicenseActivateActivity activity = Robolectric.buildActivity(LicenseActivateActivity.class, intent).setup().get();
        assertTrue(shownScreen(activity) instanceof LicActivateEnterDetailsFragment);

        // A two-group key fails the format check before any network use.
        activate(activity, "SDT12-ABCDE");
        assertTrue(awaitFailure(activity) instanceof LicActivateFailureFragment);
        assertEquals(LicenseError.INVALID_LICENSE_KEY.getErrorDesc(),
                ((TextView) activity.findViewById(R.id.tv_activation_failure_details)).getText().toString());

        // Retry goes back to the key entry with the last key.
        ((Button) activity.findViewById(R.id.but_retry)).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("SDT12-ABCDE", ((EditText) activity.findViewById(R.id.ev_new_licence_key)).getText().toString());

        // A well-formed key gets as far as the server, which is not reachable in the test
        // environment.
        activate(activity, WELL_FORMED_KEY);
        assertTrue(awaitFailure(activity) instanceof LicActivateFailureFragment);
        assertEquals(LicenseError.SERVER_NOT_AVAILABLE.getErrorDesc(),
                ((TextView) activity.findViewById(R.id.tv_activation_failure_details)).getText().toString());
    }

    @Test
    public void entries_deepLinkFillsKey_expiredTrialShowsExpiredScreen() {
        // The key travels in the "license" query parameter of a browsable VIEW link.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("sdtlic://licensing.vendor.example?license=" + WELL_FORMED_KEY))
                .addCategory(Intent.CATEGORY_BROWSABLE);
        // The manifest routes the link to this activity.
        assertEquals(LicenseActivateActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, 0).activityInfo.name);
        LicenseActivateActivity linked = Robolectric.buildActivity(LicenseActivateActivity.class, link).setup().get();
        // Opening from the link fills the key field with the key from the query.
        assertEquals(WELL_FORMED_KEY, ((EditText) linked.findViewById(R.id.ev_new_licence_key)).getText().toString());

        // As the service starts it when recognition begins with an expired trial.
        Intent expired = new Intent(RuntimeEnvironment.getApplication(), LicenseActivateActivity.class)
                .putExtra(LicenseActivateActivity.LICENSE_KEY_TO_ACTIVATE, "TRIAL")
                .putExtra(LicenseActivateActivity.LICENSE_EXP, true);
        LicenseActivateActivity trial = Robolectric.buildActivity(LicenseActivateActivity.class, expired).setup().get();
        assertTrue(shownScreen(trial) instanceof LicActivateExpiredFragment);
    }
}
