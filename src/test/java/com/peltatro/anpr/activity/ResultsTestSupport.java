package com.peltatro.anpr.activity;

import android.content.ContentUris;
import android.content.ContentValues;
import android.os.Bundle;
import android.os.Looper;

import androidx.fragment.app.FragmentActivity;

import com.peltatro.anpr.storage.AnprContentEntry;
import com.peltatro.anpr.view.report_issues.ReportIssuesFailureFragment;
import com.peltatro.anprservice.oem.R;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Rows inserted through the provider, waits on worker threads, and a guard for uploads. */
final class ResultsTestSupport {
    private ResultsTestSupport() {
    }

    /** Inserts a row as ResultsStorage does, with an image file of a few bytes when a name is given. */
    static long insertResult(String plate, String date, float conf, String imageName) throws IOException {
        ContentValues values = new ContentValues();
        values.put("plate", plate);
        values.put("country", "DE");
        values.put("date", date);
        // The capture time is the date with a fixed time, e.g. "2024-03-01 12:30:00:000".
        values.put("captat", date + " 12:30:00:000");
        values.put("conf", conf);
        values.put("params", "{\"mCountryCode\":\"DE\"}");
        if (imageName != null) {
            // Images go under files/anpr; mkdirs returns false when the directory already exists,
            // which is ignored.
            File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "anpr");
            dir.mkdirs();
            File image = new File(dir, imageName);
            // Four bytes give the file some content.
            Files.write(image.toPath(), new byte[]{1, 2, 3, 4});
            values.put("image", image.getPath());
        }
        // The row id is taken from the URI the provider returns for the insert.
        return ContentUris.parseId(RuntimeEnvironment.getApplication().getContentResolver()
                .insert(AnprContentEntry.RESULTS_URI, values));
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        // Idles once before the first check, so work already posted to the main looper is counted.
        shadowOf(Looper.getMainLooper()).idle();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("condition not met in time");
            }
            // The sleep lets worker threads progress; the idle then runs what they posted.
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /**
     * Begins the upload of a report screen and lets it end while the screen is in the background:
     * its failure screen shows on return and survives a rotation.
     */
    static <T extends FragmentActivity> void assertUploadEndingInTheBackgroundShowsFailure(
            ActivityController<T> controller, UploadGuard guard) throws InterruptedException {
        controller.get().findViewById(R.id.but_begin).performClick();
        waitUntil(() -> guard.requested.size() == 1);
        // State is saved before the upload ends, so the result arrives while the screen is
        // stopped.
        controller.pause().stop().saveInstanceState(new Bundle());

        guard.release();
        // The failure fragment must already be in place while the screen is still stopped.
        waitUntil(() -> shown(controller.get()) instanceof ReportIssuesFailureFragment);
        controller.start().resume();
        // Recreating stands in for a rotation; the failure screen must come back from saved state.
        controller.recreate();
        assertTrue(shown(controller.get()) instanceof ReportIssuesFailureFragment);
    }

    private static Object shown(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }

    /**
     * Sends every connection to a closed loopback port, so no upload leaves this machine whatever
     * the network; records each URI an upload asked for. Uploads wait until release() is called, so
     * a test can look at the progress screen first.
     */
    static final class UploadGuard extends ProxySelector {
        /**
         * Upload threads add to this list while the test thread reads it.
         */
        final List<URI> requested = new CopyOnWriteArrayList<>();
        private final CountDownLatch released = new CountDownLatch(1);
        /**
         * Captured before the constructor replaces the default, so remove() can restore it.
         */
        private final ProxySelector previous = ProxySelector.getDefault();
        private final Proxy closedPort;

        UploadGuard() throws IOException {
            int port;
            // Port 0 picks a free loopback port; closing the socket leaves that port closed, so
            // connections through the proxy are refused.
            try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
                port = socket.getLocalPort();
            }
            closedPort = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
            // Installed globally on construction; remove() must be called to undo it.
            ProxySelector.setDefault(this);
        }

        void release() {
            released.countDown();
        }

        void remove() {
            ProxySelector.setDefault(previous);
        }

        @Override
        public List<Proxy> select(URI uri) {
            requested.add(uri);
            try {
                // Waits at most 10 s; on a timeout the upload goes on unreleased, since the result
                // of await is ignored.
                released.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that the caught exception cleared.
                Thread.currentThread().interrupt();
            }
            // Every URI goes to the closed port; nothing connects directly.
            return Collections.singletonList(closedPort);
        }

        @Override
        public void connectFailed(URI uri, SocketAddress address, IOException e) {
        }
    }
}
