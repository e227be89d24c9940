package com.peltatro.anpr.activity;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.peltatro.anpr.storage.AnprContentEntry;
import com.peltatro.anpr.view.report_issues.ReportIssueProgressFragment;
import com.peltatro.anpr.view.report_issues.ReportIssuesFailureFragment;
import com.peltatro.anprservice.oem.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import static com.peltatro.anpr.activity.ResultsTestSupport.insertResult;
import static com.peltatro.anpr.activity.ResultsTestSupport.assertUploadEndingInTheBackgroundShowsFailure;
import static com.peltatro.anpr.activity.ResultsTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ReportAnprResultsIssuesActivityTest {
    /**
     * A new guard for each test, so the released latch and the recorded URIs never carry over.
     */
    private ResultsTestSupport.UploadGuard guard;

    @Before
    public void setUp() throws Exception {
        guard = new ResultsTestSupport.UploadGuard();
    }

    @After
    public void tearDown() {
        // Restores the previous proxy selector even when the test fails, so later tests do not go
        // through this guard.
        guard.remove();
    }

    /**
     * Opens the screen on the results URI; a null condition leaves the extra out entirely.
     */
    private ReportAnprResultsIssuesActivity start(String where) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReportAnprResultsIssuesActivity.class)
                .setData(AnprContentEntry.RESULTS_URI);
        if (where != null) {
            intent.putExtra(ReportAnprResultsIssuesActivity.ARG_WHERE_CONDITION, where);
        }
        ActivityController<ReportAnprResultsIssuesActivity> controller =
                Robolectric.buildActivity(ReportAnprResultsIssuesActivity.class, intent).setup();
        return controller.get();
    }

    private static Fragment shown(ReportAnprResultsIssuesActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static String failureText(ReportAnprResultsIssuesActivity activity) {
        return ((TextView) activity.findViewById(R.id.tv_activation_failure_details)).getText().toString();
    }

    @Test
    public void begin_uploadsTheSelectedRows_endsOnFailureScreenWithTheError() throws Exception {
        long first = insertResult("AB123", "2024-03-01", 0.95f, "1.jpg");
        insertResult("CD456", "2024-03-01", 0.9f, "2.jpg");
        long third = insertResult("EF789", "2024-03-02", 0.5f, "3.jpg");
        // Selects the first and third rows; the second row sits between them, so the condition
        // decides what is chosen, not row order.
        ReportAnprResultsIssuesActivity activity = start("_id IN (" + first + "," + third + ")");

        activity.findViewById(R.id.but_begin).performClick();
        // The guard holds the upload inside select(), so the progress screen can be checked while
        // it is still running.
        waitUntil(() -> guard.requested.size() == 1);
        assertTrue(shown(activity) instanceof ReportIssueProgressFragment);

        // Once released, the connection goes to a closed loopback port and fails.
        guard.release();
        waitUntil(() -> shown(activity) instanceof ReportIssuesFailureFragment);
        // The upload URL is not reachable: the first row's upload fails and its error is shown.
        assertEquals(1, guard.requested.size());
        // The upload asked for an https address, which the guard saw before any connection was
        // made.
        assertEquals("https", guard.requested.get(0).getScheme());
        String error = failureText(activity);
        assertFalse(error.isEmpty());
        // The message must come from the failed upload, not from the empty-selection case.
        assertFalse(error.equals(activity.getString(R.string.error_no_items_seleted)));

        activity.findViewById(R.id.but_close).performClick();
        assertTrue(activity.isFinishing());
        // Closing after a failure still returns RESULT_OK.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }

    /** The upload ends while the screen is in the background: its screen shows on return and survives a rotation. */
    @Test
    public void uploadEndingInTheBackground_showsFailureScreen() throws Exception {
        // Unlike start(), this intent carries no data URI.
        long id = insertResult("AB123", "2024-03-01", 0.95f, "1.jpg");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReportAnprResultsIssuesActivity.class)
                .putExtra(ReportAnprResultsIssuesActivity.ARG_WHERE_CONDITION, "_id IN (" + id + ")");
        ActivityController<ReportAnprResultsIssuesActivity> controller =
                Robolectric.buildActivity(ReportAnprResultsIssuesActivity.class, intent).setup();
        assertUploadEndingInTheBackgroundShowsFailure(controller, guard);
    }

    @Test
    public void noMatchingRowsOrNoCondition_failWithoutUpload() throws Exception {
        // A null image name stores a row with no image file.
        insertResult("AB123", "2024-03-01", 0.95f, null);

        // No row has id 999, so nothing is selected.
        ReportAnprResultsIssuesActivity activity = start("_id IN (999)");
        activity.findViewById(R.id.but_begin).performClick();
        waitUntil(() -> shown(activity) instanceof ReportIssuesFailureFragment);
        assertEquals(activity.getString(R.string.error_no_items_seleted), failureText(activity));

        // Without a condition the screen fails with a different message from that for an empty
        // selection.
        ReportAnprResultsIssuesActivity noCondition = start(null);
        noCondition.findViewById(R.id.but_begin).performClick();
        waitUntil(() -> shown(noCondition) instanceof ReportIssuesFailureFragment);
        assertEquals(noCondition.getString(R.string.error_cannot_perform_operation), failureText(noCondition));

        // Neither case asked for a connection.
        assertTrue(guard.requested.isEmpty());
    }
}
