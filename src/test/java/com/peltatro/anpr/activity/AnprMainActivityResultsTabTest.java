/*
 * Drives the results tab of the main screen through its UI. It covers the list order, the date and
 * low-confidence filters, selecting and deleting rows with their image files, reporting selected
 * rows, and opening the gallery. Each test seeds the results provider through
 * ResultsTestSupport.insertResult, opens the screen with resultsTab(), and then waits on view
 * state because loading happens off the main thread. The helpers read only rows that are attached
 * to the RecyclerView. Counts therefore refer to laid-out children, not to the adapter's total.
 */
package com.peltatro.anpr.activity;

import android.content.ContentUris;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.peltatro.anpr.storage.AnprContentEntry;
import com.peltatro.anpr.view.AnprResultContainerFragment;
import com.peltatro.anprservice.oem.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.peltatro.anpr.activity.ResultsTestSupport.insertResult;
import static com.peltatro.anpr.activity.ResultsTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The results tab of the main screen, driven as a user does. */
@RunWith(RobolectricTestRunner.class)
public class AnprMainActivityResultsTabTest {
    /**
     * Set by resultsTab(). Tests use it for strings, menu clicks and started intents.
     */
    private AnprMainActivity activity;

    /**
     * Builds a fresh main activity and selects the second tab. It then waits until the fragment
     * manager holds an AnprResultContainerFragment whose view has been created, and returns that
     * view. A fragment without a view is skipped, so the caller never gets null.
     */
    private View resultsTab() throws InterruptedException {
        activity = Robolectric.buildActivity(AnprMainActivity.class).setup().get();
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        final Fragment[] tab = new Fragment[1];
        waitUntil(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (f instanceof AnprResultContainerFragment && f.getView() != null) {
                    tab[0] = f;
                }
            }
            return tab[0] != null;
        });
        return tab[0].getView();
    }

    /**
     * Returns the plate texts of the attached rows in screen order. An empty list is returned
     * while the list or its adapter is not yet in place, so waitUntil can keep polling.
     */
    private static List<String> shownPlates(View tab) {
        RecyclerView list = tab.findViewById(R.id.list);
        List<String> plates = new ArrayList<>();
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getChildCount(); i++) {
            plates.add(((TextView) list.getChildAt(i).findViewById(R.id.tv_result_plate)).getText().toString());
        }
        return plates;
    }

    /**
     * Returns every entry of the date filter spinner in adapter order. Entry 0 is the "all dates"
     * label, as the assertions show.
     */
    private static List<String> dates(View tab) {
        Spinner spinner = tab.findViewById(R.id.sp_sel_date);
        List<String> dates = new ArrayList<>();
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            dates.add((String) spinner.getAdapter().getItem(i));
        }
        return dates;
    }

    /**
     * Asserts that each attached row's checkbox has the given checked state. It only covers rows
     * currently laid out.
     */
    private static void checkedBoxes(View tab, boolean checked) {
        RecyclerView list = tab.findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckBox box = list.getChildAt(i).findViewById(R.id.cb_result_selected);
            assertEquals(checked, box.isChecked());
        }
    }

    /**
     * Presses the positive button of the most recent dialog, then runs the main looper so the
     * click's handlers take effect before the caller continues.
     */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Counts every row in the results table straight through the content resolver, independent of
     * any filter on screen.
     */
    private static int rowCount() {
        return RuntimeEnvironment.getApplication().getContentResolver()
                .query(AnprContentEntry.RESULTS_URI, null, null, null, null).getCount();
    }

    /**
     * Four rows over two dates. B1 at 0.5 is the one hidden by default, so the low-confidence
     * cutoff lies between 0.5 and 0.85.
     */
    @Test
    public void listsResults_filtersNarrow_deleteSelectedRemovesRowsAndImages() throws Exception {
        insertResult("A1", "2024-05-01", 0.9f, "a1.jpg");
        insertResult("B1", "2024-05-01", 0.5f, "b1.jpg");
        insertResult("C2", "2024-05-02", 0.95f, "c2.jpg");
        insertResult("D2", "2024-05-02", 0.85f, "d2.jpg");
        // Image files named in the rows live under the app's files directory in "anpr". Deletion
        // must remove exactly the files of the deleted rows.
        File images = new File(RuntimeEnvironment.getApplication().getFilesDir(), "anpr");

        View tab = resultsTab();
        // Three rows, not four, because B1 is below the confidence cutoff.
        waitUntil(() -> shownPlates(tab).size() == 3);
        // All dates, low confidence hidden, newest first.
        assertEquals(Arrays.asList("D2", "C2", "A1"), shownPlates(tab));
        assertEquals(Arrays.asList(activity.getString(R.string.select_date_all), "2024-05-02", "2024-05-01"), dates(tab));

        ((Spinner) tab.findViewById(R.id.sp_sel_date)).setSelection(2);
        waitUntil(() -> shownPlates(tab).equals(Arrays.asList("A1")));
        ((Switch) tab.findViewById(R.id.switch_show_low_confidence)).setChecked(true);
        // Turning on low confidence brings B1 back. It sorts before A1 because it was inserted
        // later.
        waitUntil(() -> shownPlates(tab).equals(Arrays.asList("B1", "A1")));

        RecyclerView list = tab.findViewById(R.id.list);
        // Ticks the checkbox of each visible row, here A1 and B1.
        for (int i = 0; i < list.getChildCount(); i++) {
            list.getChildAt(i).findViewById(R.id.cb_result_selected).performClick();
        }
        shadowOf(activity).clickMenuItem(R.id.action_delete_selected);
        confirm();
        // Two rows remain. The filter must also have dropped 2024-05-01, leaving "all" plus one
        // date.
        waitUntil(() -> rowCount() == 2 && dates(tab).size() == 2);

        assertFalse(new File(images, "a1.jpg").exists());
        assertFalse(new File(images, "b1.jpg").exists());
        assertTrue(new File(images, "c2.jpg").exists());
        assertTrue(new File(images, "d2.jpg").exists());
        // The emptied date is gone from the filter, which falls back to all dates.
        assertEquals(Arrays.asList(activity.getString(R.string.select_date_all), "2024-05-02"), dates(tab));
        // With the filter back on all dates, the two surviving rows show newest first.
        waitUntil(() -> shownPlates(tab).equals(Arrays.asList("D2", "C2")));
    }

    @Test
    public void chosenDateStaysAfterDeletingOneOfItsRows() throws Exception {
        insertResult("A1", "2024-05-01", 0.9f, null);
        insertResult("C2", "2024-05-02", 0.9f, null);
        insertResult("D2", "2024-05-02", 0.9f, null);
        View tab = resultsTab();
        Spinner spinner = tab.findViewById(R.id.sp_sel_date);
        waitUntil(() -> shownPlates(tab).size() == 3);

        // Index 1 selects 2024-05-02, the newest date.
        spinner.setSelection(1);
        waitUntil(() -> shownPlates(tab).equals(Arrays.asList("D2", "C2")));
        ((RecyclerView) tab.findViewById(R.id.list)).getChildAt(0).findViewById(R.id.cb_result_selected).performClick();
        shadowOf(activity).clickMenuItem(R.id.action_delete_selected);
        confirm();
        waitUntil(() -> rowCount() == 2 && shownPlates(tab).equals(Arrays.asList("C2")));
        assertEquals("2024-05-02", spinner.getSelectedItem());
    }

    @Test
    public void closingTheScreenLeavesNoObserverOnTheResults() throws Exception {
        ActivityController<AnprMainActivity> controller = Robolectric.buildActivity(AnprMainActivity.class).setup();
        ((TabLayout) controller.get().findViewById(R.id.tabs)).getTabAt(1).select();
        waitUntil(() -> controller.get().findViewById(R.id.list) != null);

        // Runs the whole teardown. The looper is then idled so any deferred unregistering has run
        // before the observer count is read.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .getContentObservers(AnprContentEntry.RESULTS_URI).size());
    }

    @Test
    public void selectAllReportsEveryRow_deselectAllClears_itemOpensGallery() throws Exception {
        // insertResult returns the new row id, which the report's where clause and the gallery URI
        // are checked against.
        long first = insertResult("A1", "2024-05-01", 0.9f, null);
        long second = insertResult("B1", "2024-05-01", 0.9f, null);
        long third = insertResult("C1", "2024-05-02", 0.9f, null);
        View tab = resultsTab();
        waitUntil(() -> shownPlates(tab).size() == 3);
        ShadowActivity shadow = shadowOf(activity);

        // Select all is checked through the third attached row. It is the last row to be rebound,
        // so the wait ends only when every row shows the new state.
        shadow.clickMenuItem(R.id.action_select_all);
        waitUntil(() -> {
            RecyclerView list = tab.findViewById(R.id.list);
            return list.getChildCount() == 3
                    && ((CheckBox) list.getChildAt(2).findViewById(R.id.cb_result_selected)).isChecked();
        });
        checkedBoxes(tab, true);

        // Reporting asks for confirmation first. Only after confirm() is the report activity
        // started for a result.
        shadow.clickMenuItem(R.id.action_report_selected);
        confirm();
        ShadowActivity.IntentForResult report = shadow.getNextStartedActivityForResult();
        assertEquals(ReportAnprResultsIssuesActivity.class.getName(), report.intent.getComponent().getClassName());
        // The request code is pinned so the activity's result handling keeps matching what it
        // started.
        assertEquals(5327, report.requestCode);
        // The ids appear in insertion order even though the list shows newest first.
        assertEquals("_id IN (" + first + "," + second + "," + third + ")",
                report.intent.getStringExtra(ReportAnprResultsIssuesActivity.ARG_WHERE_CONDITION));

        shadow.clickMenuItem(R.id.action_deselect_all);
        waitUntil(() -> {
            RecyclerView list = tab.findViewById(R.id.list);
            return list.getChildCount() == 3
                    && !((CheckBox) list.getChildAt(0).findViewById(R.id.cb_result_selected)).isChecked();
        });
        checkedBoxes(tab, false);
        // With nothing selected, the report action must not open a new dialog, so the latest
        // dialog stays the same object.
        AlertDialog lastDialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadow.clickMenuItem(R.id.action_report_selected);
        assertSame(lastDialog, ShadowDialog.getLatestDialog());

        ((RecyclerView) tab.findViewById(R.id.list)).getChildAt(1).performClick();
        Intent gallery = shadow.getNextStartedActivity();
        assertEquals(GalleryPreviewActivity.class.getName(), gallery.getComponent().getClassName());
        assertEquals(ContentUris.withAppendedId(AnprContentEntry.RESULTS_URI, second), gallery.getData());
    }
}
