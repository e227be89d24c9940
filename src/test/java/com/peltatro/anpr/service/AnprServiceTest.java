package com.peltatro.anpr.service;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.location.Geocoder;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.os.Looper;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.view.Surface;

import com.peltatro.anpr.api.AnprEngineFactory;
import com.peltatro.anpr.api.AnprResult;
import com.peltatro.anpr.api.DeviceParams;
import com.peltatro.anpr.api.IAnprEngine;
import com.peltatro.anpr.api.RecognitionParams;
import com.peltatro.anpr.host.AnprHost;
import com.peltatro.anpr.servicecommon.RemoteAnprState;
import com.peltatro.anpr.settings.AnprSettings;
import com.peltatro.anpr.view.LiveTestSupport;
import com.peltatro.camera.session.CamSession;
import com.peltatro.camera.session.VideoCamDevice;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shadow geocoder lets a simulated location fix resolve to a country without the platform
 * service.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = AnprServiceTest.ShadowBerlinGeocoder.class)
public class AnprServiceTest {

    private Application app;
    private RecordingEngineListener listener;
    private IAnprEngine engine;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // These are granted for every test; the permission test denies the camera again.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        AnprHost.start();
        listener = new RecordingEngineListener();
        engine = AnprEngineFactory.createAnprEngine(app);
    }

    /** Closing the last client shuts the service's camera down, so the next test starts clean. */
    @After
    public void tearDown() throws Exception {
        // Cleared first so the await matches this close and not one the test already recorded. Its
        // outcome is not asserted.
        listener.events.clear();
        engine.close();
        listener.await("closed", 5000);
    }

    /** Opens the engine and sets it up with the demo camera; returns when it is in preview. */
    private void openWithDemoCamera() throws Exception {
        openWithDemoCamera(DeviceParams.CAPTURE_MODE_VIDEO, DeviceParams.VIDEO_RES_WVGA);
    }

    /** The demo camera draws its scene at the given video resolution. */
    private void openWithDemoCamera(int captureMode, String resolution) throws Exception {
        assertTrue(engine.open(listener, null));
        assertTrue(listener.await("opened 0", 5000));

        DeviceParams deviceParams = new DeviceParams();
        deviceParams.propCameraType().set(0);
        deviceParams.propCaptureMode().set(captureMode);
        deviceParams.propVideoResolution().set(resolution);
        assertTrue(engine.setup(deviceParams));
        assertTrue(listener.await("setup", 15000));
        // Setup may restart the camera, so preview counts as reached only when the last event is
        // "stopped" and 2.5 s pass with no further event.
        assertTrue(listener.awaitSettled("stopped", 2500, 30000));
    }

    /** A client from AnprEngineFactory goes through a whole session with the demo camera. */
    @Test
    public void engineSession_opensSetsUpRecognisesAndCloses() throws Exception {
        openWithDemoCamera();

        assertEquals(0, engine.beginRecognition(new RecognitionParams()));
        assertTrue(listener.await("started 0", 5000));
        assertTrue(engine.isRecognitionRunning());

        assertEquals(0, engine.endRecognition());
        // Cleared so the await below cannot match the "stopped" left over from setup.
        listener.events.clear();
        assertTrue(listener.await("stopped", 5000));

        assertTrue(engine.close());
        assertTrue(listener.await("closed 0", 5000));
    }

    /** In still-capture mode one begin takes a picture, recognises it and returns to preview. */
    @Test
    public void stillCapture_takesAPictureAndReturnsToPreviewWithItsResults() throws Exception {
        openWithDemoCamera(DeviceParams.CAPTURE_MODE_STILL, DeviceParams.VIDEO_RES_HD);
        // Clears the setup events so that "result" and "stopped" below come from this capture.
        listener.events.clear();

        assertEquals(0, engine.beginRecognition(new RecognitionParams()));
        assertTrue(listener.await("result", 10000));
        assertTrue(listener.await("stopped", 5000));
        AnprResult[] results = listener.results.get(0);
        assertEquals(1, results.length);
        // demo_4's plate at 1280 x 720: 400 x 90 at (440, 315); the JPEG of the still may blur its edge a little.
        assertEquals(440, results[0].getX(), 2);
        assertEquals(315, results[0].getY(), 2);
        assertEquals(400, results[0].getWidth(), 4);
        assertEquals(90, results[0].getHeight(), 4);
    }

    /** Without the camera permission the setup fails and the service stays idle. */
    @Test
    public void setupWithoutCameraPermission_failsAndStaysIdle() throws Exception {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        // Bound directly so the test can read the service state at the end.
        BnAnprService service = LiveTestSupport.bindLiveService();
        assertTrue(engine.open(listener, null));
        assertTrue(listener.await("opened 0", 5000));

        DeviceParams deviceParams = new DeviceParams();
        deviceParams.propCameraType().set(0);
        // setup only accepts the request. The missing permission shows up later, as a close with
        // code 30001.
        assertTrue(engine.setup(deviceParams));

        assertTrue(listener.await("closed 30001", 15000));
        assertEquals(RemoteAnprState.IDLE, service.getServiceState());
    }

    /** The demo camera captures at the configured video resolution; a removed preview surface leaves no renderer. */
    @Test
    public void demoCamera_capturesAtTheResolutionAndDropsARemovedSurface() throws Exception {
        BnAnprService service = LiveTestSupport.bindLiveService();
        openWithDemoCamera();
        // Reads private fields by name, so renaming "camSession" or "previewRenderers" in the
        // service breaks this test.
        CamSession camSession = ReflectionHelpers.getField(service, "camSession");
        // The WVGA setting gives a 768 x 480 capture here.
        assertEquals(768, camSession.getCaptureSize().getWidth());
        assertEquals(480, camSession.getCaptureSize().getHeight());

        Surface surface = new Surface(new SurfaceTexture(0));
        Map<Surface, ?> renderers = ReflectionHelpers.getField(service, "previewRenderers");
        engine.addPreviewSurface(surface, 640, 480, 0);
        // Renderers are added and removed asynchronously, so the map is polled.
        LiveTestSupport.waitUntil(() -> renderers.containsKey(surface));
        engine.removePreviewSurface(surface);
        LiveTestSupport.waitUntil(() -> !renderers.containsKey(surface));
    }

    /** Without an activated licence the engine reports none and refuses a malformed key. */
    @Test
    public void licence_isNotActiveAndAMalformedKeyFails() throws Exception {
        assertTrue(engine.open(listener, null));
        assertTrue(listener.await("opened 0", 5000));

        // Both licence calls block until the service replies, so they run on another thread while
        // this one keeps idling the main looper.
        assertEquals(Boolean.FALSE, offMainThread(() -> engine.isLicensed()));
        long start = System.nanoTime();
        assertEquals(Integer.valueOf(30000), offMainThread(() -> engine.activateLicenseKey("SDT-NOT-A-KEY")));
        // Refused by the key check (about 2 s), not by the 15 s timeout.
        assertTrue(System.nanoTime() - start < 10_000_000_000L);
    }

    /** Runs a blocking engine call on another thread while the main looper delivers bindings. */
    private static <T> T offMainThread(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        // The test thread runs the main looper, so it keeps idling it until the call ends.
        // Blocking in get() here would stop the deliveries the call waits for.
        while (!task.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // A failure in the call is rethrown from get() wrapped in an ExecutionException.
        return task.get();
    }

    /** The status-bar notification follows the service state. */
    @Test
    public void notification_showsReadyInPreviewAndRunningInRecognition() throws Exception {
        openWithDemoCamera();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // 7254 is the id the service posts its notification under. The same id carries the new
        // text when the state changes.
        assertEquals(app.getString(com.peltatro.anprservice.oem.R.string.notify_anpr_service_ready),
                shadowOf(shadowOf(notifications).getNotification(7254)).getContentText());

        engine.beginRecognition(new RecognitionParams());
        assertTrue(listener.await("started", 5000));
        assertEquals(app.getString(com.peltatro.anprservice.oem.R.string.notify_anpr_service_running),
                shadowOf(shadowOf(notifications).getNotification(7254)).getContentText());
    }

    /** A location fix gives the country code of the recognition settings. */
    @Test
    public void locationUpdate_setsTheCountryCode() throws Exception {
        BnAnprService service = LiveTestSupport.bindLiveService();
        openWithDemoCamera();
        // The country code stays empty until a location fix arrives.
        assertEquals("", service.settings.getRecogntionParams().propCountryCode().value());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(52.52);
        fix.setLongitude(13.40);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // The code is set after the fix is handled, so it is polled for up to 2 s.
        LiveTestSupport.waitUntil(() -> !"".equals(service.settings.getRecogntionParams().propCountryCode().value()), 2000);

        // The geocoder answers "de", and the setting holds it upper-cased.
        assertEquals("DE", service.settings.getRecogntionParams().propCountryCode().value());
    }

    /** Camera type 3 plays the MP4 file stored by the settings screen, at the clip's size. */
    @Test
    public void mp4Source_previewsTheStoredClipAtItsSize() throws Exception {
        String clip = new File(app.getExternalFilesDir(null), "clip.mp4").getPath();
        // commit() writes synchronously, so the path is stored before setup reads it.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(AnprSettings.KEY_INPUT_MP4_FILE, clip).commit();
        // The shadow player plays only sources registered beforehand. This registers a 10000 ms
        // clip with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(clip)), new ShadowMediaPlayer.MediaInfo(10000, 0));
        // The shadow has no setter for the video size: the clip's is set on each new player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            ReflectionHelpers.setField(shadow, "videoWidth", 320);
            ReflectionHelpers.setField(shadow, "videoHeight", 176);
        });
        BnAnprService service = LiveTestSupport.bindLiveService();

        assertTrue(engine.open(listener, null));
        assertTrue(listener.await("opened 0", 5000));
        DeviceParams deviceParams = new DeviceParams();
        deviceParams.propCameraType().set(3);
        assertTrue(engine.setup(deviceParams));
        assertTrue(listener.await("setup 0", 15000));
        assertTrue(listener.awaitSettled("stopped", 2500, 30000));

        assertEquals(RemoteAnprState.PREVIEW, service.getServiceState());
        CamSession camSession = ReflectionHelpers.getField(service, "camSession");
        // The session must have chosen the video-file device, not a camera.
        assertTrue(ReflectionHelpers.getField(camSession, "device") instanceof VideoCamDevice);
        // The capture size follows the clip's 320 x 176 set above.
        assertEquals(320, camSession.getCaptureSize().getWidth());
        assertEquals(176, camSession.getCaptureSize().getHeight());
    }

    /** Stands for the platform geocoder, which Robolectric does not provide: Berlin is in "de". */
    @Implements(Geocoder.class)
    public static class ShadowBerlinGeocoder {
        @Implementation
        protected static boolean isPresent() {
            return true;
        }

        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.GERMANY);
            // Rounds to whole degrees: 52.52 and 13.40 give 53 and 13, so the test's fix maps to
            // "de". Any other place gets a null country code.
            address.setCountryCode(Math.round(latitude) == 53 && Math.round(longitude) == 13 ? "de" : null);
            return Collections.singletonList(address);
        }
    }
}
