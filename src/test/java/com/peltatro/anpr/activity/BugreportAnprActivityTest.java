/*
 * Drives the bug report screen, which uploads the payload held in the BugreportData singleton.
 * setUp fills that singleton with params, a file name and file bytes before each test. The
 * UploadGuard records upload requests and holds each one until release(), so the test can inspect
 * the progress screen and the data lock mid-upload. The tests check that the lock is held during
 * the upload and free afterwards, that an upload ending in the background shows its failure
 * screen, and that incomplete or locked data fails without any upload.
 */
package com.peltatro.anpr.activity;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.peltatro.anpr.storage.BugreportData;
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

import static com.peltatro.anpr.activity.ResultsTestSupport.assertUploadEndingInTheBackgroundShowsFailure;
import static com.peltatro.anpr.activity.ResultsTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BugreportAnprActivityTest {
    /**
     * Recreated before each test and removed after it, so no test sees another's upload hooks.
     */
    private ResultsTestSupport.UploadGuard guard;
    /**
     * A process-wide singleton, which is why setUp overwrites every field the tests depend on.
     */
    private final BugreportData report = BugreportData.getInstance();

    @Before
    public void setUp() throws Exception {
        guard = new ResultsTestSupport.UploadGuard();
        report.setAnprParams("{\"mCountryCode\":\"DE\"}");
        report.setFileName("1500000000000.png");
        report.setFileData(new byte[]{(byte) 0x89, 'P', 'N', 'G'});
    }

    @After
    public void tearDown() {
        guard.remove();
    }

    /** Started the way the service starts it: a new task, the payload in BugreportData. */
    private BugreportAnprActivity start() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BugreportAnprActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        return Robolectric.buildActivity(BugreportAnprActivity.class, intent).setup().get();
    }

    /**
     * The fragment in the container is the screen's current step, such as progress or failure.
     */
    private static Fragment shown(BugreportAnprActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    private static String failureText(BugreportAnprActivity activity) {
        return ((TextView) activity.findViewById(R.id.tv_activation_failure_details)).getText().toString();
    }

    @Test
    public void begin_uploadsTheBugreportData_endsOnFailureScreenWithTheError() throws Exception {
        BugreportAnprActivity activity = start();

        activity.findViewById(R.id.but_begin).performClick();
        // One upload request is recorded and held. The screen must sit on the progress step
        // meanwhile.
        waitUntil(() -> guard.requested.size() == 1);
        assertTrue(shown(activity) instanceof ReportIssueProgressFragment);
        // The data stays locked while the upload runs.
        assertFalse(lockFromOtherThread());

        guard.release();
        waitUntil(() -> shown(activity) instanceof ReportIssuesFailureFragment);
        assertFalse(failureText(activity).isEmpty());
        // After the upload ends, another thread can take the lock again, so the screen released
        // it.
        assertTrue(lockFromOtherThread());
    }

    /** The upload ends while the screen is in the background: its screen shows on return and survives a rotation. */
    @Test
    public void uploadEndingInTheBackground_showsFailureScreen() throws Exception {
        // Built without flags. The shared helper runs the background, return and rotation steps.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), BugreportAnprActivity.class);
        ActivityController<BugreportAnprActivity> controller = Robolectric.buildActivity(BugreportAnprActivity.class, intent).setup();
        assertUploadEndingInTheBackgroundShowsFailure(controller, guard);
    }

    @Test
    public void incompleteOrLockedData_failWithoutUpload() throws Exception {
        // Missing file bytes are reported at once as incomplete data.
        report.setFileData(null);
        BugreportAnprActivity activity = start();
        activity.findViewById(R.id.but_begin).performClick();
        waitUntil(() -> shown(activity) instanceof ReportIssuesFailureFragment);
        assertEquals("Incomplete Data collected for report", failureText(activity));

        // While the service holds the data, retrying reports it as not available.
        report.setFileData(new byte[]{1});
        // The test thread holds the lock, so a retry finds the data unavailable and gets a
        // different message. The finally block unlocks so the singleton is usable again.
        assertTrue(report.lock());
        try {
            activity.findViewById(R.id.but_retry).performClick();
            waitUntil(() -> shown(activity) instanceof ReportIssuesFailureFragment
                    && "Incomplete Data to report".equals(failureText(activity)));
        } finally {
            report.unlock();
        }
        // Neither failure path asked for an upload.
        assertTrue(guard.requested.isEmpty());
    }

    /** True if another thread can take the BugreportData lock now; it is released again. */
    private boolean lockFromOtherThread() throws InterruptedException {
        // The array carries the result out of the lambda. join() makes the worker's write visible
        // before it is read. A lock that is taken is released at once, so checking it does not
        // change the state.
        final boolean[] locked = new boolean[1];
        Thread thread = new Thread(() -> {
            locked[0] = report.lock();
            if (locked[0]) {
                report.unlock();
            }
        });
        thread.start();
        thread.join();
        return locked[0];
    }
}
