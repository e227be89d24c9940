package com.peltatro.anpr.service;

import android.graphics.Bitmap;

import com.peltatro.anpr.api.AnprResult;
import com.peltatro.anpr.api.DeviceParams;
import com.peltatro.anpr.api.IAnprEngineListener;
import com.peltatro.anpr.api.RecognitionParams;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

/** Test listener: records each callback as a line ("opened 0", "result PLATE", ...). */
class RecordingEngineListener implements IAnprEngineListener {
    /**
     * Callbacks can arrive on other threads while the test iterates, so both lists are
     * copy-on-write.
     */
    final List<String> events = new CopyOnWriteArrayList<>();
    final List<AnprResult[]> results = new CopyOnWriteArrayList<>();

    @Override public void onAnprOpened(int errorCode, DeviceParams d, RecognitionParams r) { events.add("opened " + errorCode); }
    @Override public void onAnprSetupComplete(int errorCode, DeviceParams d) { events.add("setup " + errorCode); }
    @Override public void onAnprStarted(int errorCode) { events.add("started " + errorCode); }
    @Override public void onAnprStopped(int errorCode) { events.add("stopped " + errorCode); }
    /**
     * Settings changes are not recorded, so they never restart the quiet window of awaitSettled.
     */
    @Override public void onAnprSettingsChanged(DeviceParams d, RecognitionParams r) { }
    @Override public void onAnprClosed(int errorCode) { events.add("closed " + errorCode); }

    @Override
    public void onAnprResult(int errorCode, AnprResult[] result, Bitmap image) {
        // A null result is stored as an empty array, so there is always one entry per "result"
        // event.
        results.add(result == null ? new AnprResult[0] : result);
        events.add("result " + errorCode);
    }

    /**
     * Waits until no event has come for quietMs and the last one starts with the prefix. A setup
     * that changes stored settings restarts the camera once more, so the state settles later.
     */
    boolean awaitSettled(String prefix, long quietMs, long timeoutMs) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        // Starting at -1 makes the first pass take the current size and start the quiet window.
        int count = -1;
        long since = System.nanoTime();
        while (System.nanoTime() < end) {
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            if (events.size() != count) {
                count = events.size();
                since = System.nanoTime();
            } else if (count > 0 && events.get(count - 1).startsWith(prefix)
                    && System.nanoTime() - since > TimeUnit.MILLISECONDS.toNanos(quietMs)) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /** Waits until an event starting with the prefix arrives, letting the main looper run. */
    boolean await(String prefix, long timeoutMs) throws InterruptedException {
        long end = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(timeoutMs);
        while (System.nanoTime() < end) {
            // Events from before the wait match too, so callers clear events before waiting for a
            // repeat.
            for (String e : events)
                if (e.startsWith(prefix)) return true;
            // Callbacks posted to the main looper run only while it is idled here.
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return false;
    }
}
