package com.peltatro.anpr.view;

import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.peltatro.anpr.storage.AnprContentEntry;
import com.peltatro.anprservice.oem.R;

import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Gallery cards: the result image shown large with its plate, country, confidence and capture
 * time. A click goes straight to the host listener; there is no checked state.
 */
public class AnprItemRecyclerViewCardAdapter extends RecyclerView.Adapter<AnprItemRecyclerViewCardAdapter.ViewHolder>
        implements AdapterShownPosAccesor {

    private static final int IMAGE_SIZE = 480;

    private final Cursor cursor;
    private final AnprResultContainerFragment.OnAnprResultContainerFragmentListener listener;
    private final long[] itemIds;

    private int minShownPos = 0;
    private int maxShownPos = 0;
    private boolean anyShown = false;

    public AnprItemRecyclerViewCardAdapter(Cursor cursor,
                                           AnprResultContainerFragment.OnAnprResultContainerFragmentListener listener) {
        this.cursor = cursor;
        this.listener = listener;
        this.itemIds = AnprItemRecyclerViewAdapter.readItemIds(cursor);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_results_card_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        if (!anyShown) {
            minShownPos = maxShownPos = position;
            anyShown = true;
        } else {
            minShownPos = Math.min(minShownPos, position);
            maxShownPos = Math.max(maxShownPos, position);
        }

        if (!cursor.moveToPosition(position)) {
            return;
        }

        final AnprContentEntry entry = new AnprContentEntry(cursor);
        final long itemId = itemIds[position];

        holder.plateView.setText(entry.getPlate());
        holder.countryView.setText(entry.getCountryCode());
        holder.confidenceView.setText(String.format(Locale.US, "%.0f%%", entry.getConfidence() * 100));
        holder.timeView.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                .format(entry.getCaptureTime()));
        holder.imageView.setImageBitmap(
                AnprItemRecyclerViewAdapter.decodeSampled(entry.getImageFile(), IMAGE_SIZE));

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onAnprResultsListItemClick(entry.getContentUri(), String.valueOf(itemId));
                }
            }
        });
    }

    @Override
    public int getItemCount() {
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

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView imageView;
        final TextView plateView;
        final TextView countryView;
        final TextView confidenceView;
        final TextView timeView;

        ViewHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.iv_result_image);
            plateView = view.findViewById(R.id.tv_result_plate);
            countryView = view.findViewById(R.id.tv_result_country);
            confidenceView = view.findViewById(R.id.tv_result_confidence);
            timeView = view.findViewById(R.id.tv_result_time);
        }
    }
}
