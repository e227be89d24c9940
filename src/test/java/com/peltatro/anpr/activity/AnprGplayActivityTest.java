/*
 * Checks that a purchase on a host without a store ends on the billing error state rather than a
 * spinner. The activity is built and resumed in one step, then the test pumps the main looper
 * until the status line appears, and finally checks the visibility of three views and the exact
 * error text.
 */
package com.peltatro.anpr.activity;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.peltatro.anprservice.oem.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AnprGplayActivityTest {

    @Test
    public void purchase_withoutStore_endsShowingBillingError() throws Exception {
        // setup() drives the activity through create, start and resume, so the billing connection
        // attempt has already begun when this returns.
        ActivityController<AnprGplayActivity> controller = Robolectric.buildActivity(AnprGplayActivity.class).setup();
        AnprGplayActivity activity = controller.get();
        TextView status = activity.findViewById(R.id.et_billing_status);

        // Polls for up to 5 seconds. Each pass runs queued main-thread work, and the short sleep
        // gives the billing library's own threads time to post their result back.
        long deadline = System.currentTimeMillis() + 5000;
        while (status.getVisibility() != View.VISIBLE && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }

        assertEquals(View.VISIBLE, status.getVisibility());
        // Once the error is shown, the progress indicator must be gone and the close button
        // offered instead.
        assertEquals(View.GONE, activity.findViewById(R.id.billing_progress).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.but_close).getVisibility());
        // No store on this host: the real billing library finds no billing service.
        assertEquals("Error Code: " + BillingClient.BillingResponseCode.BILLING_UNAVAILABLE
                + "\nDescription: Fails to connect to the billing services", status.getText().toString());
        // Tears the activity down so its billing connection does not outlive the test.
        controller.pause().stop().destroy();
    }
}
