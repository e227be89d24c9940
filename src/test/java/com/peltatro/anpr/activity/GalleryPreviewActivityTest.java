/*
 * Checks that the gallery shows every stored result as horizontal cards and opens scrolled to the
 * result whose id is in the intent data. A second test covers an id that does not exist, which
 * leaves the adapter empty. Rows are seeded through ResultsTestSupport.insertResult, and the list
 * is polled because loading is asynchronous.
 */
package com.peltatro.anpr.activity;

import android.content.ContentUris;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.peltatro.anpr.storage.AnprContentEntry;
import com.peltatro.anpr.view.AnprItemRecyclerViewCardAdapter;
import com.peltatro.anprservice.oem.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static com.peltatro.anpr.activity.ResultsTestSupport.insertResult;
import static com.peltatro.anpr.activity.ResultsTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class GalleryPreviewActivityTest {

    @Test
    public void showsAllResultsAsCards_scrolledToTheClickedItem() throws Exception {
        // Six rows over two dates with confidence alternating 0.9 and 0.4, so low-confidence rows
        // are mixed in.
        for (int i = 0; i < 6; i++) {
            insertResult("P" + i, i < 3 ? "2024-03-01" : "2024-03-02", i % 2 == 0 ? 0.9f : 0.4f, i + ".jpg");
        }
        // The clicked row is seventh, with 0.3 confidence and an older date. Neither filter may
        // hide it.
        long clicked = insertResult("CLICKED", "2024-03-01", 0.3f, "c.jpg");
        // Six more rows after the clicked one. With later rows first, these fill positions 0 to 5,
        // which puts the clicked row at position 6.
        for (int i = 6; i < 12; i++) {
            insertResult("P" + i, "2024-03-03", 0.95f, i + ".jpg");
        }

        // As AnprMainActivity opens it for a clicked result.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryPreviewActivity.class)
                .setData(ContentUris.withAppendedId(AnprContentEntry.RESULTS_URI, clicked));
        GalleryPreviewActivity activity = Robolectric.buildActivity(GalleryPreviewActivity.class, intent).setup().get();

        final RecyclerView list = activity.findViewById(R.id.list);
        // Waits for the adapter to be set and for at least one card to be laid out before
        // scrolling state is checked.
        waitUntil(() -> list.getAdapter() != null && list.getChildCount() > 0);

        assertTrue(list.getAdapter() instanceof AnprItemRecyclerViewCardAdapter);
        // All dates and confidences, newest first: the clicked row is at position 6.
        assertEquals(13, list.getAdapter().getItemCount());
        LinearLayoutManager layout = (LinearLayoutManager) list.getLayoutManager();
        assertEquals(LinearLayoutManager.HORIZONTAL, layout.getOrientation());
        // The first visible card must be the clicked one, so the list was scrolled to it.
        assertEquals(6, layout.findFirstVisibleItemPosition());
        TextView plate = layout.findViewByPosition(6).findViewById(R.id.tv_result_plate);
        assertEquals("CLICKED", plate.getText().toString());
        TextView confidence = layout.findViewByPosition(6).findViewById(R.id.tv_result_confidence);
        // A confidence of 0.3 is shown as "30%".
        assertEquals("30%", confidence.getText().toString());
    }

    /** A clicked result that is gone by the time the gallery loads leaves an empty gallery. */
    @Test
    public void clickedResultNoLongerStored_showsNoCards() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GalleryPreviewActivity.class)
                .setData(ContentUris.withAppendedId(AnprContentEntry.RESULTS_URI, 7));
        GalleryPreviewActivity activity = Robolectric.buildActivity(GalleryPreviewActivity.class, intent).setup().get();

        final RecyclerView list = activity.findViewById(R.id.list);
        waitUntil(() -> list.getAdapter() != null);
        assertEquals(0, list.getAdapter().getItemCount());
    }
}
