/*
 * Binds each row of a result cursor to a RecyclerView row, in the list layout or in a subclass's
 * layout. Row ids are copied out of the cursor up front and give the item count and stable ids.
 * Binding moves the cursor to the position, reads an AnprContentEntry, fills the views and decodes
 * a thumbnail scaled to imageSize. The check box state is read from and reported to the
 * ItemListener, and every bound position widens the range given through AdapterShownPosAccesor.
 */
package com.peltatro.anpr.view;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.peltatro.anpr.storage.AnprContentEntry;
import com.peltatro.anprservice.oem.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * One row per result of the cursor: thumbnail, plate, country, confidence, capture time and a
 * check box. The checked state is kept by the listener, keyed by row id.
 */
public class AnprItemRecyclerViewAdapter extends RecyclerView.Adapter<AnprItemRecyclerViewAdapter.ViewHolder>
        implements AdapterShownPosAccesor {

    /**
     * Implemented by the host; the adapter keeps no selection itself, and ids go out as a long to
     * the check calls and as a string to the click.
     */
    public interface ItemListener {
        void onAnprResultsListItemChecked(Uri lastSelectedItemUri, long itemId, boolean checked);

        void onAnprResultsListItemClick(Uri itemUri, String itemId);

        boolean isListItemChecked(long itemId);
    }

    /**
     * Target edge in pixels for list thumbnails; the card subclass passes its own.
     */
    private static final int THUMBNAIL_SIZE = 128;

    private final Cursor cursor;
    private final ItemListener listener;
    private final int itemLayout;
    private final int imageSize;
    /**
     * Row ids read once, so getItemId can be called from a worker thread without moving the cursor.
     */
    private final long[] itemIds;

    /**
     * Lowest and highest positions bound so far; anyShown tells whether the first bind has set
     * them. They are never reset, so they cover every position bound since the adapter was made.
     */
    private int minShownPos = 0;
    private int maxShownPos = 0;
    private boolean anyShown = false;

    /**
     * The where condition is the selection the cursor was loaded with; the rows are already
     * filtered by it.
     */
    public AnprItemRecyclerViewAdapter(Cursor cursor, String whereCondition, ItemListener listener) {
        this(cursor, listener, R.layout.fragment_results_item, THUMBNAIL_SIZE);
    }

    /**
     * Rows of another layout with the same view ids; one without the check box has no checked
     * state.
     */
    protected AnprItemRecyclerViewAdapter(Cursor cursor, ItemListener listener, int itemLayout, int imageSize) {
        this.cursor = cursor;
        this.listener = listener;
        this.itemLayout = itemLayout;
        this.imageSize = imageSize;
        this.itemIds = readItemIds(cursor);
    }

    private static long[] readItemIds(Cursor cursor) {
        // A null cursor gives an empty array, and a cursor without an _ID column gives all zeros;
        // the loop leaves the cursor on its last row, and each bind positions it again.
        long[] ids = new long[cursor == null ? 0 : cursor.getCount()];
        int idColumn = cursor == null ? -1 : cursor.getColumnIndex(AnprContentEntry._ID);

        for (int i = 0; i < ids.length && idColumn >= 0; i++) {
            if (cursor.moveToPosition(i)) {
                ids[i] = cursor.getLong(idColumn);
            }
        }

        return ids;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(itemLayout, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // The first bind sets both ends to its position and later ones only widen the range, e.g.
        // binds of 5, 3 and 9 leave 3 and 9.
        if (!anyShown) {
            minShownPos = maxShownPos = position;
            anyShown = true;
        } else {
            minShownPos = Math.min(minShownPos, position);
            maxShownPos = Math.max(maxShownPos, position);
        }

        // A position the cursor cannot reach leaves the holder showing whatever it was last bound
        // to.
        if (!cursor.moveToPosition(position)) {
            return;
        }

        final AnprContentEntry entry = new AnprContentEntry(cursor);
        final long itemId = itemIds[position];

        holder.plateView.setText(entry.getPlate());
        holder.countryView.setText(entry.getCountryCode());
        // Confidence is a fraction shown as a whole percent, e.g. 0.87 becomes "87%".
        holder.confidenceView.setText(String.format(Locale.US, "%.0f%%", entry.getConfidence() * 100));
        holder.timeView.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                .format(entry.getCaptureTime()));
        // Decoded on the binding thread at every bind; a missing file gives a null bitmap, which
        // clears the image.
        holder.thumbnailView.setImageBitmap(decodeSampled(entry.getImageFile(), imageSize));

        if (holder.checkBox != null) {
            // The listener is removed while the stored state is applied, so binding reports nothing.
            holder.checkBox.setOnCheckedChangeListener(null);
            holder.checkBox.setChecked(listener.isListItemChecked(itemId));
            // A new listener per bind captures this row's entry and id, so a recycled holder
            // reports the row it now shows.
            holder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    listener.onAnprResultsListItemChecked(entry.getContentUri(), itemId, isChecked);
                }
            });
        }

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onAnprResultsListItemClick(entry.getContentUri(), String.valueOf(itemId));
            }
        });
    }

    @Override
    public int getItemCount() {
        // The count of ids read at construction, not the cursor's live count.
        return itemIds.length;
    }

    @Override
    public long getItemId(int position) {
        return itemIds[position];
    }

    @Override
    public int getMinShownPos() {
        return minShownPos;
    }

    @Override
    public int getMaxShownPos() {
        return maxShownPos;
    }

    /**
     * Decodes the image scaled down by a power of two to about the given size; null if it cannot
     * be read.
     */
    private static Bitmap decodeSampled(File file, int size) {
        if (file == null || !file.exists()) {
            return null;
        }

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);

        int sampleSize = 1;
        // Doubles the sample size while halving once more keeps both sides at least size. For a
        // 4000x3000 image and size 128, the sizes 2000x1500, 1000x750, 500x375 and 250x187 pass
        // and 125 wide fails, so sampleSize is 16 and the bitmap is about 250 wide.
        while (options.outWidth / (sampleSize * 2) >= size && options.outHeight / (sampleSize * 2) >= size) {
            sampleSize *= 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }

    /**
     * Views are looked up once per holder; checkBox is null in a layout without
     * cb_result_selected, and onBindViewHolder checks for that.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnailView;
        final TextView plateView;
        final TextView countryView;
        final TextView confidenceView;
        final TextView timeView;
        final CheckBox checkBox;

        ViewHolder(View view) {
            super(view);
            thumbnailView = view.findViewById(R.id.iv_result_image);
            plateView = view.findViewById(R.id.tv_result_plate);
            countryView = view.findViewById(R.id.tv_result_country);
            confidenceView = view.findViewById(R.id.tv_result_confidence);
            timeView = view.findViewById(R.id.tv_result_time);
            checkBox = view.findViewById(R.id.cb_result_selected);
        }
    }
}
