package com.peltatro.anpr.utils;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.View;

import com.peltatro.anprservice.oem.R;

/**
 * View helpers shared by the list adapters.
 */
public class ViewSuperUtils {

    /**
     * Restores the theme's selectableItemBackground on a view, e.g. a list row that was highlighted.
     */
    public static void setSelectableBackground(View itemView) {

        // Without a context the theme cannot be read, so the background stays as it is.
        if (null != itemView && itemView.getContext() != null) {
            Context context = itemView.getContext();

            final int[] attrs = new int[] { R.attr.selectableItemBackground };
            TypedArray typedArray = context.obtainStyledAttributes(attrs);

            // getResourceId gives 0 when the theme lacks the attribute, and
            // setBackgroundResource(0) removes the background.
            itemView.setBackgroundResource(typedArray.getResourceId(0, 0));

            // The TypedArray is recycled immediately because the resource ID has already been
            // read.
            typedArray.recycle();
        }
    }
}
