package com.peltatro.anpr.results;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PermissionInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Looper;

import com.peltatro.anpr.api.AnprResult;
import com.peltatro.anpr.api.DeviceParams;
import com.peltatro.anpr.api.RecognitionParams;
import com.peltatro.anpr.cache.ByteBufferReuseCache;
import com.peltatro.anpr.host.AnprHost;
import com.peltatro.anpr.service.AnprEngineHybridHandler;
import com.peltatro.anpr.service.AnprGlobalContext;
import com.peltatro.anpr.service.AnprModelsHandler;
import com.peltatro.anpr.service.AnprParams;
import com.peltatro.anpr.service.AnprResultsPresenceEstimator;
import com.peltatro.anpr.servicecommon.RemoteAnprResultsListenerBinder;
import com.peltatro.anpr.storage.AnprContentEntry;
import com.peltatro.anpr.storage.AnprContentEntryInt;
import com.peltatro.camera.capture.exif.SdExifInterface;
import com.peltatro.camera.session.frame.CamCaptureFrame;
import com.peltatro.camera.session.frame.CamCaptureFramesProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnprVideoResultsManagerTest {

    private Application app;
    private AnprVideoResultsManager manager;
    private AnprEngineHybridHandler engine;
    /**
     * Copy-on-write lists, as the callbacks may add from threads other than the test thread.
     */
    private final List<AnprResult> delivered = new CopyOnWriteArrayList<>();
    private final List<CamCaptureFrame> released = new CopyOnWriteArrayList<>();

    private final CamCaptureFramesProvider provider = new CamCaptureFramesProvider() {
        @Override public CamCaptureFrame getFrame(int width, int height) { return new CamCaptureFrame(width, height); }
        // A frame counts as given back once it reaches this list; the tests wait on it.
        @Override public void utilize(CamCaptureFrame frame) { released.add(frame); }
    };

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        AnprHost.start();

        manager = new AnprVideoResultsManager(app);
        manager.init(new DeviceParams(), new RecognitionParams());
        RemoteAnprResultsListenerBinder listener = new RemoteAnprResultsListenerBinder(new ByteBufferReuseCache());
        listener.addLocalListener(new com.peltatro.anpr.api.IAnprEngineListener() {
            @Override public void onAnprOpened(int e, DeviceParams d, RecognitionParams r) { }
            @Override public void onAnprSetupComplete(int e, DeviceParams d) { }
            @Override public void onAnprStarted(int e) { }
            @Override public void onAnprStopped(int e) { }
            @Override public void onAnprSettingsChanged(DeviceParams d, RecognitionParams r) { }
            @Override public void onAnprClosed(int e) { }
            @Override public void onAnprResult(int e, AnprResult[] results, Bitmap image) {
                for (AnprResult r : results) delivered.add(r);
            }
        });
        manager.addListener(listener, false);

        engine = new AnprEngineHybridHandler();
        // Only the first of the four model slots is filled, from assets; the other three stay
        // null.
        AnprModelsHandler[] models = {AnprModelsHandler.initFromAssets(app, 0), null, null, null};
        // The manager is passed as the receiver of the engine's results; 0 means success.
        assertEquals(0, engine.initInstance(new AnprGlobalContext(app), models, manager, null));
        AnprParams params = new AnprParams();
        // Two countries are allowed; the frame's plate is expected back as DE.
        params.mCountryCode = "DE,AT";
        assertEquals(0, engine.beginRecognition(params));
    }

    /** A camera frame: dark ground with a light 160 x 40 rectangle at (200, 100). */
    private CamCaptureFrame plateFrame() {
        // The frame is 480 x 270 RGBA, 4 bytes per pixel, which is 518400 bytes.
        CamCaptureFrame frame = provider.getFrame(480, 270);
        ByteBuffer rgba = frame.getPixelsDataRgba();
        for (int y = 0; y < 270; y++) {
            for (int x = 0; x < 480; x++) {
                // x from 200 to 359 and y from 100 to 139 give the 160 x 40 rectangle.
                boolean plate = x >= 200 && x < 360 && y >= 100 && y < 140;
                byte v = (byte) (plate ? 230 : 50);
                rgba.put(v).put(v).put(v).put((byte) 255);
            }
        }
        // Rewound so the engine reads the pixels from the start.
        rgba.rewind();
        return frame;
    }

    private void feed(CamCaptureFrame frame) throws InterruptedException {
        // Waits up to 200 x 10 ms = 2 s for the engine to take a frame; it must then accept this
        // one.
        for (int i = 0; i < 200 && !engine.isReadyForNextFrame(); i++)
            Thread.sleep(10);
        assertEquals(1, engine.onCaptureFrameRgba(frame, provider));
        // Each frame must come back before the next is fed, so its results are counted first.
        awaitReleased(frame);
    }

    private void awaitReleased(CamCaptureFrame frame) throws InterruptedException {
        // Up to 1500 x 10 ms = 15 s, idling the main looper so posted deliveries run.
        for (int i = 0; i < 1500 && !released.contains(frame); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(released.contains(frame));
    }

    /** A blank frame kept by the results manager under the id, as the engine keeps each frame it takes. */
    private CamCaptureFrame keptFrame(int frameId) {
        CamCaptureFrame frame = provider.getFrame(480, 270);
        manager.keepFrameInfo(frame, frameId, StatedResult.STATE_ANPR_REUSLTS, provider, new AnprParams());
        return frame;
    }

    /** A result of confidence 0 at x on the frame, seen at the time in ms. */
    private static AnprResult result(String plate, int frameId, int x, long timestampMs) {
        AnprResult result = new AnprResult(plate);
        result.setFrameId(frameId);
        ReflectionHelpers.setField(result, "mX", x);
        ReflectionHelpers.setField(result, "mTimestamp", timestampMs);
        return result;
    }

    /** A frame with a plate goes through the video engine and its result reaches a listener. */
    @Test
    public void videoFrame_resultReachesTheListener() throws Exception {
        feed(plateFrame());

        assertEquals(1, delivered.size());
        AnprResult result = delivered.get(0);
        // The reported box matches the drawn rectangle exactly.
        assertEquals(200, result.getX());
        assertEquals(100, result.getY());
        assertEquals(160, result.getWidth());
        assertEquals(40, result.getHeight());
        assertEquals("DE", result.getCountry());
    }

    /** A frame without a plate is given back with no result; a repeat inside the duplicate lock is dropped. */
    @Test
    public void emptyFrameAndDuplicateWithinTheLock_deliverNothing() throws Exception {
        RecognitionParams lock = new RecognitionParams();
        // A 60 s lock, so the second identical plate arrives well inside it.
        lock.propDuplicateResultsLockTimeSec().set(60);
        manager.init(new DeviceParams(), lock);

        CamCaptureFrame blank = provider.getFrame(480, 270);
        // A frame never drawn into must still come back, with no result.
        feed(blank);
        assertEquals(0, delivered.size());

        feed(plateFrame());
        // The same plate again inside the lock adds no second result.
        feed(plateFrame());
        assertEquals(1, delivered.size());
    }

    /** Results of two frames, reported together, each reach their frame, and both frames are given back. */
    @Test
    public void resultsOfTwoFrames_reachBothFrames() throws Exception {
        CamCaptureFrame first = keptFrame(101);
        CamCaptureFrame second = keptFrame(102);

        // The call carries frame id -1 while each result carries its own id; both kept frames must
        // still be found and given back.
        manager.onAnprResults(-1, new AnprResult[] {result("A1", 101, 0, 0), result("B2", 102, 0, 0)});

        awaitReleased(first);
        awaitReleased(second);
        assertEquals(2, delivered.size());
    }

    /** Low-confidence results refused by one setting pass again once the setting accepts them. */
    @Test
    public void lowConfidenceResults_passAgainOnceAccepted() throws Exception {
        RecognitionParams refuse = new RecognitionParams();
        refuse.propAcceptLowConfidenceResults().set(false);
        manager.init(new DeviceParams(), refuse);
        // The second init must replace the refusing setting, so the confidence-0 result passes.
        manager.init(new DeviceParams(), new RecognitionParams());
        CamCaptureFrame frame = keptFrame(101);

        manager.onAnprResults(101, new AnprResult[] {result("A1", 101, 0, 0)});

        awaitReleased(frame);
        assertEquals(1, delivered.size());
    }

    /** The video engine idles while a plate moving 10 px per 100 ms crosses the 890 px left to the edge (about 9 s). */
    @Test
    public void presenceEstimate_ofAMovingPlateIsItsTimeToTheEdge() {
        AnprResultsPresenceEstimator estimator = new AnprResultsPresenceEstimator();
        estimator.updateCaptureDimensions(1000, 500);
        // Timestamps are in ms on the monotonic clock.
        long now = System.nanoTime() / 1000000;

        estimator.processResults(new AnprResult[] {result("A1", 0, 100, now)});
        // 10 px in 100 ms is 0.1 px/ms; from x 110, the remaining 1000 - 110 = 890 px take 8900
        // ms, above the 8000 checked.
        estimator.processResults(new AnprResult[] {result("A1", 0, 110, now + 100)});

        assertTrue(estimator.estimateIdleTimeMs() > 8000);
    }

    /** The result broadcast is sent for the app's own signature permission, so other apps cannot receive it. */
    @Test
    public void resultBroadcast_requiresTheSignaturePermission() throws Exception {
        List<String> permissions = new CopyOnWriteArrayList<>();
        // Records which sendBroadcast overload is used; "none" marks the one without a permission.
        Context sender = new ContextWrapper(app) {
            @Override public void sendBroadcast(Intent intent) { permissions.add("none"); }
            @Override public void sendBroadcast(Intent intent, String receiverPermission) { permissions.add(receiverPermission); }
        };

        AnprBroadcaster.broadcastEntries(sender, new AnprContentEntry[] {new AnprContentEntryInt(null, new AnprResult("A1"), null, null)});

        // Exactly one send, and it names the permission.
        assertEquals(List.of("com.peltatro.anpr.permission.RESULT"), permissions);
        assertEquals(PermissionInfo.PROTECTION_SIGNATURE,
                app.getPackageManager().getPermissionInfo("com.peltatro.anpr.permission.RESULT", 0).protectionLevel);
    }

    /** The result is stored as a JPEG with EXIF and a provider row, and broadcast. */
    @Test
    public void videoFrame_resultIsStoredAndBroadcast() throws Exception {
        feed(plateFrame());
        String plate = delivered.get(0).getPlate();

        Intent broadcast = null;
        // Keeps the last broadcast with the result action.
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if ("com.peltatro.anpr.RESULT".equals(intent.getAction())) broadcast = intent;
        assertNotNull(broadcast);
        assertEquals(plate, broadcast.getStringExtra("_VALUE"));
        assertEquals("DE", broadcast.getStringExtra("_COUNTRY"));

        String image;
        try (Cursor cursor = app.getContentResolver().query(AnprContentEntry.RESULTS_URI,
                new String[] {"plate", "image"}, null, null, null)) {
            assertTrue(cursor.moveToFirst());
            assertEquals(plate, cursor.getString(0));
            image = cursor.getString(1);
        }
        File jpeg = new File(image);
        // The JPEG is stored under DCIM/anpr in public external storage.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM + "/anpr"), jpeg.getParentFile());

        SdExifInterface exif = new SdExifInterface();
        byte[] bytes = Files.readAllBytes(jpeg.toPath());
        exif.readExif(bytes, 0, bytes.length);
        // XP keywords are stored as UTF-16LE bytes.
        String keywords = new String(exif.getTag(SdExifInterface.TAG_XP_KEYWORDS).getValueAsBytes(), StandardCharsets.UTF_16LE);
        assertTrue(keywords.contains(plate));
    }
}
