/*
 * Forwards content change notifications to one listener callback and drops those flagged as self
 * changes; deliverSelfNotifications returning false asks the system not to send those at all.
 */
package com.peltatro.anpr.storage;

import android.database.ContentObserver;
import android.net.Uri;
import android.os.Handler;

public class AnprItemsContentObserver extends ContentObserver {

    private OnAnprItemsContentObserverListener listener;

    public AnprItemsContentObserver(Handler handler, OnAnprItemsContentObserverListener listener) {
        super(handler);
        this.listener = listener;
    }

    @Override
    public boolean deliverSelfNotifications() {
        return false;
    }

    @Override
    public void onChange(boolean selfChange) {
        super.onChange(selfChange);
        // Self changes end here, so the listener hears only changes made elsewhere.
        if (selfChange)
            return;

        if (listener != null)
            listener.onAnprContentChange();
    }

    /**
     * The base ContentObserver's two-argument onChange calls the one-argument version, so
     * URI-carrying notifications still reach the listener.
     */
    @Override
    public void onChange(boolean selfChange, Uri uri) {
        super.onChange(selfChange, uri);
    }

    /**
     * Receives a single callback with no detail about which rows changed.
     */
    public interface OnAnprItemsContentObserverListener {
        void onAnprContentChange();
    }
}
