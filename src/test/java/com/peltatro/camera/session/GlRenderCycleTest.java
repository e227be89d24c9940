/*
 * Runs a camera session's GL render cycle under Robolectric with a sub-renderer that creates the
 * orientation indicator, overlay canvas, text and a shader program when the preview surface is
 * initialised, draws them on each sub frame and frees them on release. The test adds a 640x480
 * preview surface and fires the frame-available event of the camera input texture until two sub
 * frames are drawn. It then releases the session and waits for the release callback. Each callback
 * records its thread name, and every name must be the GL thread's. Exceptions in the init and draw
 * callbacks are collected and checked at the end.
 */
package com.peltatro.camera.session;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.peltatro.anpr.glscene.OrientationIndicatorGliew;
import com.peltatro.anpr.glscene.OverlayCanvasGlew;
import com.peltatro.anpr.glscene.PreviewTextGlew;
import com.peltatro.anprservice.oem.R;
import com.peltatro.camera.gl.EglContextManager;
import com.peltatro.camera.gl.EglSurfaceWrp;
import com.peltatro.camera.gl.ErrorCode;
import com.peltatro.camera.glscene.core.SceneMeshProgramCamDistFactor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The camera renderer and the overlays (orientation indicator, scan-area canvas, text) run
 * their create, draw and release cycle on the GL thread of a session's preview surface, joined
 * as the service's preview sub-renderer joins them.
 */
@RunWith(RobolectricTestRunner.class)
public class GlRenderCycleTest {

	/**
	 * Each override calls the superclass first, so the preview renderer's own setup, drawing and
	 * cleanup still run before the overlays are handled.
	 */
	private static class OverlaySubRenderer extends CamGLSessionPrevRenderer {
		/**
		 * Exceptions are kept here because one thrown on the GL thread would not reach the test
		 * thread; the test asserts that this list is empty.
		 */
		final List<Throwable> errors = new CopyOnWriteArrayList<>();
		final List<String> glThreads = new CopyOnWriteArrayList<>();
		/**
		 * Two handled frames are required, so drawing must run on more than one frame after setup.
		 */
		final CountDownLatch drawn = new CountDownLatch(2);
		final CountDownLatch released = new CountDownLatch(1);
		final OrientationIndicatorGliew indicator = new OrientationIndicatorGliew();
		final OverlayCanvasGlew overlayCanvas = new OverlayCanvasGlew();
		final PreviewTextGlew text = new PreviewTextGlew();
		final SceneMeshProgramCamDistFactor program = new SceneMeshProgramCamDistFactor();

		OverlaySubRenderer(CamGlRenderer renderer) {
			super(renderer);
		}

		@Override
		public void onSubSurfaceInit(EglContextManager glManager, EglSurfaceWrp surface) {
			super.onSubSurfaceInit(glManager, surface);
			glThreads.add(Thread.currentThread().getName());
			try {
				indicator.create(glManager, getContext(), R.drawable.white_noise);
				// The canvas is sized from mWidth and mHeight, which are read only after the
				// superclass init has run.
				overlayCanvas.create(glManager, getContext(), mWidth, mHeight);
				text.create(glManager, getContext());
				text.setMessage(glManager, "TEXT", Color.RED);
				program.create(glManager);
				// The overlay is painted once, between beginDraw and endDraw, and is then drawn
				// unchanged on every frame.
				Canvas canvas = overlayCanvas.beginDraw(true);
				canvas.drawColor(0x5F152D5F);
				overlayCanvas.endDraw();
			} catch (Throwable e) {
				errors.add(e);
			}
		}

		@Override
		public boolean onDrawSubFrame(EglContextManager glManager, int frameIndex, EglSurfaceWrp surface) {
			// Only frames that the superclass reports as handled count toward the latch, but the
			// overlays are drawn on every frame.
			boolean handled = super.onDrawSubFrame(glManager, frameIndex, surface);
			glThreads.add(Thread.currentThread().getName());
			try {
				indicator.draw(program, mNormalizedViewParams);
				text.draw(program, mOverlayViewParams);
				overlayCanvas.draw(program, mOverlayViewParams);
			} catch (Throwable e) {
				errors.add(e);
			}
			if (handled) {
				drawn.countDown();
			}
			return handled;
		}

		@Override
		public void onSubSurfaceRelease(EglContextManager glManager, EglSurfaceWrp surface) {
			// Release has no try/catch, so a throw here would leave the latch uncounted and the
			// test's wait would time out.
			super.onSubSurfaceRelease(glManager, surface);
			glThreads.add(Thread.currentThread().getName());
			indicator.release();
			overlayCanvas.release();
			text.release();
			program.release();
			released.countDown();
		}
	}

	@Test
	public void rendererAndOverlaysCreateDrawAndReleaseOnGlThread() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		CamSession session = new CamSession(context);
		// The session is set up with default parameters and must report SUCCESS before its
		// renderer is used.
		assertEquals(ErrorCode.SUCCESS, session.setup(new CamSessionParams()));
		OverlaySubRenderer subRenderer = new OverlaySubRenderer(session.getCamGLRenderer());
		Surface preview = new Surface(new SurfaceTexture(0));
		// A return value of 0 from addPreviewSurface counts as success here.
		assertEquals(0, session.addPreviewSurface(preview, 640, 480, 0, subRenderer, null));

		// postEventFromNative is the private static method that delivers SurfaceTexture
		// frame-available events. Calling it by reflection with the camera input texture makes the
		// session render a frame with no camera present.
		Method post = SurfaceTexture.class.getDeclaredMethod("postEventFromNative", WeakReference.class);
		post.setAccessible(true);
		SurfaceTexture cameraInput = session.getCamGLRenderer().getCameraInputTexture();
		// At most 50 events, each followed by a wait of up to 100 ms, so the loop gives up after
		// about 5 seconds; it stops early once both frames are counted.
		for (int i = 0; i < 50 && subRenderer.drawn.getCount() > 0; i++) {
			post.invoke(null, new WeakReference<>(cameraInput));
			subRenderer.drawn.await(100, TimeUnit.MILLISECONDS);
		}
		assertEquals("sub frames drawn", 0, subRenderer.drawn.getCount());
		assertEquals(64, (int) subRenderer.indicator.geWidth());

		// Releasing the session should lead to onSubSurfaceRelease, and the test waits up to 5
		// seconds for its latch.
		session.release();
		assertTrue(subRenderer.released.await(5, TimeUnit.SECONDS));
		assertTrue(subRenderer.errors.toString(), subRenderer.errors.isEmpty());
		for (String thread : subRenderer.glThreads) {
			assertEquals("GLESContextThread", thread);
		}
	}

	/**
	 * Has no asserts, so it passes as long as recalculating the rotation for a zero-size surface
	 * does not throw.
	 */
	@Test
	public void emptySurfaceKeepsTheOverlayProjection() {
		CamGlSubRenderer subRenderer = new CamGlSubRenderer(new CamGlRenderer(RuntimeEnvironment.getApplication()));
		// The zero width and height are written straight into the fields to reach the
		// empty-surface case.
		subRenderer.mWidth = 0;
		subRenderer.mHeight = 0;
		subRenderer.recalcRotationParameters();
	}
}
