/*
 * Wraps an Android Handler around a freshly started HandlerThread, so messages and runnables
 * posted through it run on that new background thread instead of the caller's. Each factory starts
 * its own thread; the overloads without a name use a default thread name, and the callback
 * variants also pass a Handler.Callback.
 */
package com.melnorix.utils;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

public class HandlerThreadHandler extends Handler {

    /**
     * Instantiates a new Handler thread handler.
     *
     * @param looper the looper
     */
    private HandlerThreadHandler(final Looper looper)  {
        super(looper);
    }

    public static final HandlerThreadHandler createHandler() {
        return createHandler("HandlerThreadHandler");
    }

    /**
     * Instantiates a new Handler thread handler.
     *
     * @param looper   the looper
     * @param callback the callback
     */
    private HandlerThreadHandler(final Looper looper, final Callback callback)  {
        super(looper, callback);
    }

    public static final HandlerThreadHandler createHandler(final String name) {
        HandlerThread thread = new HandlerThread(name);
        // The thread must be started before getLooper, which waits until the looper is ready. The
        // thread object is not kept, so it can only be stopped later through getLooper().quit() on
        // the returned handler.
        thread.start();
        return new HandlerThreadHandler(thread.getLooper());
    }

    public static final HandlerThreadHandler createHandler(final Callback callback) {
        return createHandler("HandlerThreadHandler", callback);
    }

    public static final HandlerThreadHandler createHandler(final String name, final Callback callback) {
        HandlerThread thread = new HandlerThread(name);
        thread.start();
        return new HandlerThreadHandler(thread.getLooper(), callback);
    }
}
