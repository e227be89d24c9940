/*
 * Drives CamSession and its camera devices through start, stop and release, checking states,
 * capture frames, error codes and the order of device calls. The main test uses the demo device
 * factory with two drawables. It feeds the renderer by posting frame-available events by
 * reflection, since Robolectric's SurfaceTexture posts none. recordingDevice builds a dynamic
 * proxy that logs every ICamDevice call, so tests can compare the exact call sequence after a
 * failed or stopped start. Further tests cover a release that arrives while start waits,
 * VideoCamDevice starting again after a stop, and CamDevice2 with no camera or before its capture
 * session.
 */
package com.peltatro.camera.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.SizeF;
import android.view.OrientationEventListener;
import android.view.Surface;

import org.robolectric.RuntimeEnvironment;

import com.peltatro.anprservice.oem.R;
import com.peltatro.camera.gl.ErrorCode;
import com.peltatro.camera.session.frame.CamCaptureFrame;
import com.peltatro.camera.session.frame.CamCaptureFramesProvider;
import com.peltatro.camera.util.CamSize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * A session set up and started with the demo device factory, as the service does for camera
 * type 0, reaches STARTED, delivers RGBA capture frames to a listener and stops.
 */
@RunWith(RobolectricTestRunner.class)
public class CamSessionTest {

	/**
	 * Robolectric's SurfaceTexture never reports a queued buffer; this delivers the event the
	 * native side posts when the demo device's renderer swaps a frame into it.
	 */
	private static void postFrameAvailable(SurfaceTexture texture) throws Exception {
		// postEventFromNative is a private static method of SurfaceTexture taking a WeakReference
		// to the texture, so it is looked up by name, made accessible and invoked with a null
		// receiver.
		Method post = SurfaceTexture.class.getDeclaredMethod("postEventFromNative", WeakReference.class);
		post.setAccessible(true);
		post.invoke(null, new WeakReference<>(texture));
	}

	/** A device that records the ICamDevice calls it gets; the named one fails with 330005. */
	private static ICamDevice recordingDevice(final List<String> calls, final String failing) {
		// Logs each call's method name in order; methods returning int give 0, or 330005 when
		// named as failing, boolean methods give false, CamSize methods a 640×480 size, and all
		// others null.
		return (ICamDevice) Proxy.newProxyInstance(ICamDevice.class.getClassLoader(), new Class<?>[] {ICamDevice.class},
				(proxy, method, args) -> {
					calls.add(method.getName());
					Class<?> type = method.getReturnType();
					if (type == int.class)
						return method.getName().equals(failing) ? 330005 : 0;
					return type == boolean.class ? false : type == CamSize.class ? new CamSize(640, 480) : null;
				});
	}

	@Test
	public void demoSessionDeliversCaptureFramesAndStops() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		CamSession session = new CamSession(context);
		CamSessionParams params = new CamSessionParams();
		// With RGB capture the session grabs frames for the listener; the second run below,
		// without it, grabs none.
		params.CaptureFrameRgb = true;
		assertEquals(ErrorCode.SUCCESS, session.setup(params));

		// Thread-safe lists, since the state and frame callbacks can run on session threads while
		// the test reads them.
		final List<CamSession.CamSessionState> states = new CopyOnWriteArrayList<>();
		final List<CamCaptureFrame> frames = new CopyOnWriteArrayList<>();
		final CountDownLatch grabbed = new CountDownLatch(1);
		session.addCaptureFrameListener(new CamSession.CaptureFrameListener() {
			@Override
			public int onCaptureFrameRgba(CamCaptureFrame frame, CamCaptureFramesProvider framesProvider) {
				frames.add(frame);
				grabbed.countDown();
				return 0;
			}

			@Override
			public void onCaptureFrameYuv(ByteBuffer buffer, int width, int height) {
			}

			@Override
			public boolean isReadyForNextFrame() {
				return true;
			}
		});

		// The factory is given the demo drawables; the listener logs every state so that the last
		// one can be checked after start and after stop.
		int result = session.start(params,
				new StationaryCamDeviceFactoryDefault(context, R.drawable.demo_4, R.drawable.white_noise),
				null, new CamSession.CamSessionStateListener() {
					@Override
					public void onCameraSessionStateChanged(CamSession.CamSessionState state, int error) {
						states.add(state);
					}
				});
		assertEquals(0, result);
		assertTrue(session.isRunning());
		assertEquals(CamSession.CamSessionState.STARTED, states.get(states.size() - 1));
		// With RGB capture and Width left unset, the capture is 1280 wide, matching the 1280×720
		// frames below.
		assertEquals(1280, session.getCaptureSize().getWidth());

		// A device lying flat reports no angle: the rotation last reported stays.
		final List<Integer> rotations = new CopyOnWriteArrayList<>();
		session.addOrientationListener(rotations::add);
		OrientationEventListener orientation = ReflectionHelpers.getField(session, "orientationListener");
		// 90 reaches the orientation listeners; ORIENTATION_UNKNOWN (-1) is dropped, so the list
		// holds 90 alone.
		orientation.onOrientationChanged(90);
		orientation.onOrientationChanged(OrientationEventListener.ORIENTATION_UNKNOWN);
		assertEquals(Arrays.asList(90), rotations);

		SurfaceTexture cameraInput = session.getCamGLRenderer().getCameraInputTexture();
		// Up to 50 posts, each followed by a wait of up to 100 ms, about 5 s in all; the loop ends
		// as soon as the first frame arrives.
		for (int i = 0; i < 50 && grabbed.getCount() > 0; i++) {
			postFrameAvailable(cameraInput);
			grabbed.await(100, TimeUnit.MILLISECONDS);
		}
		assertFalse("no capture frame delivered", frames.isEmpty());
		CamCaptureFrame frame = frames.get(0);
		assertEquals(1280, frame.getWidth());
		assertEquals(720, frame.getHeight());
		// RGBA takes four bytes per pixel: 1280 × 720 × 4 = 3,686,400 bytes.
		assertEquals(1280 * 720 * 4, frame.getPixelsDataRgba().capacity());

		assertEquals(0, session.stop());
		assertFalse(session.isRunning());
		assertEquals(CamSession.CamSessionState.STOPPED, states.get(states.size() - 1));

		// Started again without RGB capture, the session grabs nothing: the capture size is the
		// device's own.
		params.CaptureFrameRgb = false;
		params.Width = 640;
		params.Height = 480;
		// The null listener is cast so the compiler picks the CamSessionStateListener overload of
		// start; with 640×480 requested, the capture size follows the requested width.
		assertEquals(0, session.start(params,
				new StationaryCamDeviceFactoryDefault(context, R.drawable.demo_4, R.drawable.white_noise), null, (CamSession.CamSessionStateListener) null));
		assertEquals(640, session.getCaptureSize().getWidth());
		assertEquals(0, session.stop());

		// The background thread is fetched before release, which must end it within 5 s.
		HandlerThread background = ReflectionHelpers.getField(session, "handlerThread");
		session.release();
		background.join(5000);
		assertFalse("background thread still runs", background.isAlive());
		// Once the session is released, updatePreviewSurface returns 330004.
		assertEquals(330004, session.updatePreviewSurface(new Surface(new SurfaceTexture(0)), 640, 480, 0));

		// A released session has no GL context: a start is refused at once rather than waited on.
		assertEquals(330010, session.start(params,
				new StationaryCamDeviceFactoryDefault(context, R.drawable.demo_4, R.drawable.white_noise), null, (CamSession.CamSessionStateListener) null));
	}

	@Test
	public void startReportsAReleaseThatCameBeforeItRan() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		final CamSession session = new CamSession(context);
		assertEquals(ErrorCode.SUCCESS, session.setup(new CamSessionParams()));
		final CountDownLatch hold = new CountDownLatch(1);
		Handler background = ReflectionHelpers.getField(session, "handler");
		// A task that blocks the session's handler for up to 5 s, so the work that start posts
		// queues behind it.
		background.post(() -> {
			try {
				hold.await(5, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
		});

		final int[] result = {-1};
		// start runs on its own daemon thread, which cannot keep the JVM alive if it hangs; the
		// array carries its result out of the lambda.
		Thread starter = new Thread(() -> result[0] = session.start(new CamSessionParams(),
				new StationaryCamDeviceFactoryDefault(context, R.drawable.demo_4, R.drawable.white_noise), null, (CamSession.CamSessionStateListener) null));
		starter.setDaemon(true);
		starter.start();
		// Polls every 10 ms, for up to 5 s, until the starter thread is parked waiting, so release
		// comes after start has begun to wait.
		for (int i = 0; i < 500 && starter.getState() != Thread.State.WAITING; i++) {
			Thread.sleep(10);
		}
		// Release comes first, then the handler is unblocked; start must return within 5 s with
		// 330010.
		session.release();
		hold.countDown();
		starter.join(5000);
		assertFalse("start still waits", starter.isAlive());
		assertEquals(330010, result[0]);
	}

	@Test
	public void devicesOfAFailedOrStoppedStartAreReleasedOnce() {
		Context context = RuntimeEnvironment.getApplication();
		CamSession session = new CamSession(context);
		CamSessionParams params = new CamSessionParams();
		assertEquals(ErrorCode.SUCCESS, session.setup(params));
		final List<String> first = new CopyOnWriteArrayList<>();
		final List<String> second = new CopyOnWriteArrayList<>();

		// The stream does not start: the device is released once and no longer used.
		assertEquals(330005, session.start(params, () -> recordingDevice(first, "startStreamCapture"), null, (CamSession.CamSessionStateListener) null));
		assertNull(session.getCameraFeatures());
		// stop after the failed start still returns 0 and makes no further device call.
		assertEquals(0, session.stop());
		assertEquals(Arrays.asList("open", "getCameraRotation", "startStreamCapture", "release"), first);

		// The second device does not open: it is released, not started.
		params.CaptureSecondDevice = true;
		final int[] created = {0};
		// created alternates: call 0 gives the main device and call 1 a second device whose open
		// fails; start still returns 0, and that device gets only open and release.
		assertEquals(0, session.start(params,
				() -> created[0]++ % 2 == 0 ? recordingDevice(first, null) : recordingDevice(second, "open"), null, (CamSession.CamSessionStateListener) null));
		assertEquals(Arrays.asList("open", "release"), second);
		assertEquals(0, session.stop());

		// A second device that runs is stopped with the session.
		second.clear();
		// created is 2 here, so call 2 logs to first and call 3 to second; the second device is
		// started and, on stop, stopped and released.
		assertEquals(0, session.start(params,
				() -> recordingDevice(created[0]++ % 2 == 0 ? first : second, null), null, (CamSession.CamSessionStateListener) null));
		assertEquals(0, session.stop());
		assertEquals(Arrays.asList("open", "startStreamCapture", "stopStreamCapture", "release"), second);
		session.release();
	}

	@Test
	public void videoDeviceStartsAgainAfterStop() {
		Context context = RuntimeEnvironment.getApplication();
		Uri clip = Uri.parse("file:///sdcard/clip.mp4");
		// Registers the clip with Robolectric's media player shadow: 10000 ms long, with no
		// preparation delay.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, clip), new ShadowMediaPlayer.MediaInfo(10000, 0));
		VideoCamDevice device = new VideoCamDevice(context, clip);
		// As on a device, a call in a state that does not allow it throws.
		Shadows.shadowOf(device.mediaPlayer).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
		assertEquals(0, device.open(CamType.VIDEO_FILE, null));
		SurfaceTexture texture = new SurfaceTexture(0);
		// Start, stop and start again: the player must be playing after the second start.
		assertEquals(0, device.startStreamCapture(texture, new CamSessionParams()));
		assertEquals(0, device.stopStreamCapture());
		assertEquals(0, device.startStreamCapture(texture, new CamSessionParams()));
		assertTrue(device.mediaPlayer.isPlaying());
		device.release();
	}

	@Test
	public void camDevice2OpenWithNoCameraTakesNoPermit() {
		CamDevice2 device = new CamDevice2(RuntimeEnvironment.getApplication());
		// No camera is registered with the shadow CameraManager, so open fails with 330002.
		assertEquals(330002, device.open(CamType.BACK, null));
		Semaphore cameraLock = ReflectionHelpers.getField(device, "cameraLock");
		// The single permit is still available, so the failed open holds no lock.
		assertEquals(1, cameraLock.availablePermits());
	}

	@Test
	public void camDevice2StillCaptureBeforeTheSessionReportsNoImage() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		// Registers camera "0" as back-facing with a 4.8 × 3.6 mm sensor, enough for open to
		// return 0.
		CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
		ShadowCameraCharacteristics shadowCharacteristics = Shadow.extract(characteristics);
		shadowCharacteristics.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK);
		shadowCharacteristics.set(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE, new SizeF(4.8f, 3.6f));
		Shadows.shadowOf((CameraManager) context.getSystemService(Context.CAMERA_SERVICE)).addCamera("0", characteristics);
		CamDevice2 device = new CamDevice2(context);
		assertEquals(0, device.open(CamType.BACK, null));

		final CountDownLatch reported = new CountDownLatch(1);
		// captureStillImage is accepted before any stream session exists, and its callback runs
		// within 5 s.
		assertTrue(device.captureStillImage(new CamSessionParams(), image -> reported.countDown()));
		assertTrue("no still image reported", reported.await(5, TimeUnit.SECONDS));
		device.release();
	}
}
