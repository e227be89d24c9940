package com.peltatro.anpr.view;

import android.database.Cursor;
import android.net.Uri;

import com.peltatro.anprservice.oem.R;

/**
 * Gallery cards: the result image shown large with its plate, country, confidence and capture
 * time. A click goes straight to the host listener; there is no checked state.
 */
public class AnprItemRecyclerViewCardAdapter extends AnprItemRecyclerViewAdapter {

    /**
     * A larger decode target than the list thumbnail, since the card shows the image large.
     */
    private static final int IMAGE_SIZE = 480;

    public AnprItemRecyclerViewCardAdapter(Cursor cursor,
                                           final AnprResultContainerFragment.OnAnprResultContainerFragmentListener listener) {
        // Checks are dropped and isListItemChecked is always false, so the host never sees a
        // checked card.
        super(cursor, new ItemListener() {
            @Override
            public void onAnprResultsListItemChecked(Uri lastSelectedItemUri, long itemId, boolean checked) {
            }

            @Override
            public void onAnprResultsListItemClick(Uri itemUri, String itemId) {
                // With a null host listener, clicks do nothing.
                if (listener != null) {
                    listener.onAnprResultsListItemClick(itemUri, itemId);
                }
            }

            @Override
            public boolean isListItemChecked(long itemId) {
                return false;
            }
        }, R.layout.fragment_results_card_item, IMAGE_SIZE);
    }
}
