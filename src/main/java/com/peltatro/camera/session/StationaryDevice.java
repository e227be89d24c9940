/*
 * Acts as a camera device that draws a fixed background plus a noise resource through an OpenGL
 * renderer instead of reading a sensor. `startStreamCapture` records the requested size, binds an
 * EGL output surface to the caller's texture and starts a thread. That thread asks the context
 * manager to redraw about every 30 ms while the `rendering` flag is set. `stopStreamCapture` and
 * `release` both clear the flag and release the GL context manager. High-resolution capture builds
 * an image from the renderer's background on a separate thread. Focus, flash, zoom and
 * still-capture requests are refused with false.
 */
package com.peltatro.camera.session;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.view.Surface;

import com.peltatro.camera.capture.HighResCaptureDevice;
import com.peltatro.camera.capture.HighResCaptureDeviceListener;
import com.peltatro.camera.capture.HighResImage;
import com.peltatro.camera.gl.EglContextManagerGLES;
import com.peltatro.camera.session.glscene.stationary.StationaryRenderer;
import com.peltatro.camera.util.CamSize;
import com.peltatro.camera.util.VideoUtils;

public class StationaryDevice implements ICamDevice{
	private Context context;
	private StationaryRenderer renderer;
	private EglContextManagerGLES glContextManager;
	private boolean rendering;
	/**
	 * These stay 0 until `startStreamCapture` runs, so the size getters return 0×0 before
	 * streaming.
	 */
	private int height, width;

	@Override
	public int open(CamType camType, CamDeviceListener listener) {
		// Nothing needs opening. The listener is not called and 0 is returned.
		return 0;
	}

	private HighResCaptureDevice highResCaptureDevice = new HighResCaptureDevice() {
		@Override
		public boolean takePicture(final HighResCaptureDeviceListener listener, final Object data) {
			if (listener != null) {
				// The image is built and delivered on a new thread, so the listener runs off the
				// caller's thread. Without a listener nothing is captured, yet true is still
				// returned.
				new Thread(new Runnable() {
					@Override
					public void run() {
						HighResImage image = new HighResImage(renderer.getBackground());
						listener.onHighResImageCaptured(image, data);
					}
				}).start();
			}
			return true;
		}

		@Override
		public boolean cancel() {
			return true;
		}
	};

	public StationaryDevice(Context context, int backgroundResourceId, int noiseResourceId) {
		this.context = context;
		this.renderer = new StationaryRenderer(context, backgroundResourceId, noiseResourceId);
		this.glContextManager = new EglContextManagerGLES(renderer);
	}

	@Override
	public boolean captureStillImage(CamSessionParams camParams, CaptureStillImageListener listener) {
		return false;
	}

	@Override
	public boolean trigerAutoFocusLock(AutoFocusLockListener listener) {
		return false;
	}

	@Override
	public HighResCaptureDevice getHighResCaptureDevice() {
		return highResCaptureDevice;
	}

	@Override
	public CameraFeatures getCameraFeatures() {
		return null;
	}

	@Override
	public void updateDeviceRotationAngle(int angle) {

	}

	private void startRendering() {
		this.rendering = true;
		// The loop ends on the first check after `rendering` turns false, so one more redraw may
		// happen after a stop.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (rendering) {
						Thread.sleep(30);
						glContextManager.invalidate();
					}
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}).start();
	}

	private void stopRendering() {
		this.rendering = false;
	}

	@Override
	public int getCameraRotation() {
		int rotation = VideoUtils.getDisplayRotation(context);
		VideoUtils.isTablet(context);
		return rotation;
	}

	@Override
	public ICamDeviceDirectControl getDirectControl() {
		return null;
	}

	@Override
	public CamSize getPictureSize() {
		return new CamSize(width, height);
	}

	@Override
	public CamSize getPreviewSize() {
		return new CamSize(width, height);
	}

	@Override
	public int getFocusState() {
		return 0;
	}

	@Override
	public boolean isFocused() {
		// A stationary scene is always reported as focused.
		return true;
	}

	@Override
	public void release() {
		// The rendering flag is cleared before the GL context manager is released.
		stopRendering();
		this.glContextManager.release();
	}

	@Override
	public boolean releaseAutoFocusLock(AutoFocusReleaseListener listener) {
		return false;
	}

	@Override
	public boolean runPreCaptureStillImage(PreCaptureStillImageListener listener) {
		return false;
	}

	@Override
	public boolean setAutoFocusAreaPos(float x, float y) {
		return false;
	}

	@Override
	public boolean setDigitalZoomFactor(float zoomFactor) {
		return false;
	}

	@Override
	public boolean setFlashOff(FlashOffListener listener) {
		return false;
	}

	@Override
	public boolean setFlashOn(FlashOnListener listener) {
		return false;
	}

	@Override
	public int startStreamCapture(SurfaceTexture sTexture, CamSessionParams camParams) {
		this.width = camParams.Width;
		this.height = camParams.Height;
		// The output surface is bound first and the texture buffer is sized to match, and only
		// then does the render thread start.
		glContextManager.setDestinationSurface(new Surface(sTexture), width, height);
		sTexture.setDefaultBufferSize(width, height);
		startRendering();
		return 0;
	}

	@Override
	public int stopStreamCapture() {
		// Stopping tears down the GL context manager too, not just the redraw loop.
		release();
		return 0;
	}
}
