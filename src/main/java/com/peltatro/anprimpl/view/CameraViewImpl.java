/*
 * Shows a camera preview from an ANPR engine in a SurfaceView and turns touches into focus and
 * zoom requests. Attaching to a window opens a service client. Once the engine reports open, its
 * listener stores the client as the engine. It then runs setup or, if recognition is already
 * running, attaches the preview surface on the main looper. The surface callbacks and
 * attachPreviewSurface read the engine and a surface-valid flag under one lock, so whichever of
 * surface creation and engine readiness comes second hands the surface to the engine. Pinches
 * scale a stored zoom factor, single taps set focus, and pause and resume close and reopen the
 * client.
 */
package com.peltatro.anprimpl.view;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ScaleGestureDetector.SimpleOnScaleGestureListener;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;

import com.peltatro.anpr.api.AnprResult;
import com.peltatro.anpr.api.DeviceParams;
import com.peltatro.anpr.api.IAnprEngine;
import com.peltatro.anpr.api.IAnprEngineListener;
import com.peltatro.anpr.api.RecognitionParams;
import com.peltatro.anprimpl.servicecommon.AnprServiceClientImpl;

public class CameraViewImpl extends SurfaceView {

	/**
	 * Guards engine and surfaceValid; each user copies the engine reference inside the block and
	 * calls the engine after leaving it, so no engine call runs while the lock is held.
	 */
	private Object lock = new Object();

	/**
	 * Null until onAnprOpened stores the service client here; every preview and focus call is
	 * skipped while it is null.
	 */
	private IAnprEngine engine;
	private AnprServiceClientImpl serviceClient;
	private GestureDetector gestureDetector;
	private ScaleGestureDetector scaleDetector;
	
	Handler mainHandler;
	/**
	 * Set true by surfaceCreated and surfaceChanged and false by surfaceDestroyed;
	 * attachPreviewSurface returns early while it is false.
	 */
	private volatile boolean surfaceValid = false;
	
	/**
	 * Base for pinch scaling, refreshed from device params on open and on settings changes, and
	 * replaced by applyZoom only after the client accepts a new value.
	 */
	private float zoomFactor = 1;
	private boolean scaling = false;
	
	private int cameraId = -1;
	
	private DeviceParams deviceParams = new DeviceParams();

	public CameraViewImpl(Context context) {
		super(context);
		initSurfaceCallback();
	}

	public CameraViewImpl(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		initSurfaceCallback();
	}

	public CameraViewImpl(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initSurfaceCallback();
	}
	
	/**
	 * Runs on the main looper after the engine opens with recognition running or after setup
	 * completes; if the surface is not yet valid it does nothing, and surfaceCreated performs the
	 * add once the surface exists.
	 */
	private void attachPreviewSurface() {

		SurfaceHolder holder = null;
		IAnprEngine anprEngine = null;

		synchronized (lock) {
			if (!surfaceValid) {
				Log.d("CameraView", "Surface is not marked as valid.");
				return;
			}
			holder = getHolder();
			anprEngine = engine;
		}

		if (anprEngine != null && holder != null) {
			Rect surfaceRect = holder.getSurfaceFrame();
			int width = surfaceRect.width();
			int height = surfaceRect.height();
			RotationInfo rotationInfo = computeRotation(getContext());
			Log.d("CameraView", String.format("setAnprEngine. Surface: " + holder.getSurface() + "(%dx%d)", width, height));
			anprEngine.addPreviewSurface(holder.getSurface(), width, height, rotationInfo.getPreviewRotation());
		}
	}

	private void releaseServiceClient() {

		if (getContext() instanceof Activity) {
			@SuppressWarnings("unused")
			Activity activity = (Activity) getContext();
		}

		if (serviceClient != null) {
            serviceClient.close();
		}
	}

	/**
	 * Opens a new service client before creating the detectors, so the engine connection starts
	 * whenever the view is attached or resumed.
	 */
	private void setupInputListeners() {

		Activity activity = null;
		if (getContext() instanceof Activity) {
			activity = (Activity) getContext();
		}
		
		openServiceClient();

		scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
		gestureDetector = new GestureDetector(getContext(), new GestureListener());

		// Every event reaches the scale detector, and returning true keeps the view receiving the
		// rest of each gesture.
		setOnTouchListener(new OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {

				int action = event.getActionMasked();
				boolean skipTap = false;

				switch (action) {
				case MotionEvent.ACTION_DOWN:
					break;

				// A second finger going down or up falls through with skipTap set, so that event
				// is kept from the tap detector and a pinch is not read as a tap.
				case MotionEvent.ACTION_POINTER_DOWN:
				case MotionEvent.ACTION_POINTER_UP:
					skipTap = true;

				default:
					break;

				}

				scaleDetector.onTouchEvent(event);
				if (!skipTap) {
					gestureDetector.onTouchEvent(event);
				}

				return true;
			}
		});
	}

	/**
	 * Maps the display rotation constant to degrees, for example ROTATION_90 to 90, uses -1 for
	 * any other value, and pairs it with the configuration orientation.
	 */
	private RotationInfo computeRotation(Context context) {

		Display display = getDisplay();
		int rotation = display.getRotation();
		int config = context.getResources().getConfiguration().orientation;

		switch (rotation) {

		case Surface.ROTATION_0:
			return new RotationInfo(0, config);

		case Surface.ROTATION_90:
			return new RotationInfo(90, config);

		case Surface.ROTATION_180:
			return new RotationInfo(180, config);

		case Surface.ROTATION_270:
			return new RotationInfo(270, config);

		default:
			return new RotationInfo(-1, config);
		}
	}

	/**
	 * Each callback sets surfaceValid under the lock before reading the engine; if no engine is
	 * set yet, the later attachPreviewSurface call performs the add instead.
	 */
	private Callback surfaceCallback = new Callback() {

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

			Rect surfaceRect = holder.getSurfaceFrame();
			Surface currentSurface = holder.getSurface();

			RotationInfo rotationInfo = computeRotation(getContext());
			IAnprEngine anprEngine;
			
			synchronized(lock) {				
				surfaceValid = true;
				anprEngine = engine;
				Log.d("CameraView", "surfaceChanged. Surface now marked as valid. anprEngine = " + anprEngine);
			}

			if (anprEngine != null) {
				Log.d("CameraView", "Call Update preview on anprEngine = " + anprEngine);
				// Uses the width and height this callback reports, whereas surfaceCreated reads
				// them from the surface frame.
				anprEngine.updatePreviewSurface(holder.getSurface(), width, height, rotationInfo.getPreviewRotation());
			}			
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			
			Rect surfaceRect = holder.getSurfaceFrame();		
			Surface currentSurface = holder.getSurface();

			int width = surfaceRect.width();
			int height = surfaceRect.height();
			
			RotationInfo rotationInfo = computeRotation(getContext());
			IAnprEngine anprEngine;
			
			synchronized(lock) {
				surfaceValid = true;
				anprEngine = engine;
				Log.d("CameraView", "surfaceCreated. Surface now marked as valid. anprEngine = " + anprEngine +
						", preview rotation = " + rotationInfo.getRotation() + ", isPortrait = " + rotationInfo +
						", surface width = " + width + ", surface height = " + height);
			}
			
			if (anprEngine != null) {				
				Log.d("CameraView", "Call add preview on anprEngine = " + anprEngine);
				anprEngine.addPreviewSurface(holder.getSurface(), width, height, rotationInfo.getPreviewRotation());				
			}
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {

			IAnprEngine anprEngine;
			
			synchronized(lock) {				
				surfaceValid = false;
				anprEngine = engine;
			}

			if (anprEngine != null) {
				Log.d("CameraView", "Handle surface destruction.");
				// Removes the surface from the engine while the callback is still running, before
				// the surface goes away.
				anprEngine.removePreviewSurface(holder.getSurface());
			}
		}
	};

	/**
	 * Receives engine lifecycle events from the client opened in openServiceClient.
	 */
	private IAnprEngineListener engineListener = new IAnprEngineListener() {		
		
		@Override
		public void onAnprClosed(int anpCloseResult) {
			Log.d("CameraView", String.format("Anpr Closed with result = %d", anpCloseResult));
			detachPreviewSurface();
		}

		@Override
		public void onAnprOpened(int anpResult, DeviceParams deviceParams, RecognitionParams recognitionParams) {		
			Log.d("CameraView", String.format("Anpr Opened with result = %d", anpResult));
			// The client is stored as the engine before anpResult is checked.
			setEngine(serviceClient);
			if (anpResult == 0) {				
				// The device zoom is stored as the base for pinch gestures.
				zoomFactor = deviceParams.propZoomFactor().value();
				Log.d("CameraView", String.format("Anpr engine recognition is %s",
						serviceClient.isRecognitionRunning() ? "running" : "not running"));
				// When recognition is not running, setup is requested and onAnprSetupComplete
				// attaches the surface later; otherwise setup is skipped and the surface is
				// attached now.
				if (!serviceClient.isRecognitionRunning()) {
					serviceClient.setup(deviceParams);
				} else {
					Log.d("CameraView", "onAnprOpened. Assigning Preview Surface");
					postToMainThread(new Runnable() {						
						@Override
						public void run() {
							attachPreviewSurface();							
						}
					});
				}				
			}
			
		}

		@Override
		public void onAnprSetupComplete(int anprSetupResult, DeviceParams deviceParams) {
			Log.d("CameraView", "onAnprSetupComplete. Assigning Preview Surface");
			// Attaches without checking anprSetupResult, queued on the main looper.
			postToMainThread(new Runnable() {						
				@Override
				public void run() {
					attachPreviewSurface();							
				}
			});
		}

		@Override
		public void onAnprStarted(int anprStartResult) {}

		@Override
		public void onAnprStopped(int anprStopResult) {}

		@Override
		public void onAnprResult(int anpResult, AnprResult[] anprResultList, Bitmap overviewImage) {}

		@Override
		public void onAnprSettingsChanged(DeviceParams device, RecognitionParams recognition) {

			// Keeps the pinch base in step with zoom changes reported by the engine, so the next
			// pinch scales from the current device zoom.
			zoomFactor = device.propZoomFactor().value();		
		}
	};

	private void setEngine(IAnprEngine engine) {		
		synchronized(lock) {
			this.engine = engine;
		}
	}
	
	/**
	 * Creates the handler if initSurfaceCallback has not, then queues the runnable on the main
	 * looper, so it runs later rather than inline.
	 */
	private void postToMainThread(Runnable runnable) {
		
		if(mainHandler == null) {
			mainHandler = new Handler(this.getContext().getMainLooper());
		}
		
		if(mainHandler != null) {
			mainHandler.post(runnable);
		}
	}

	private void openServiceClient() {
		Log.d("CameraView", "setting up AnprEngine connection...");
		serviceClient = new AnprServiceClientImpl(getContext());
		serviceClient.open(engineListener, null);
	}			

	/**
	 * Called when the engine closes; removes the current holder's surface without checking
	 * surfaceValid.
	 */
	private void detachPreviewSurface() {
		SurfaceHolder holder = null;
		IAnprEngine anprEngine = null;

		synchronized (lock) {			
			holder = getHolder();
			anprEngine = engine;	
		}

		if (anprEngine != null && holder != null) {
			anprEngine.removePreviewSurface(holder.getSurface());			
		}
	}

	/**
	 * Registers surfaceCallback on the holder and creates the main-looper handler; every
	 * constructor calls it, and resume calls it again.
	 */
	private void initSurfaceCallback() {
		getHolder().addCallback(surfaceCallback);
		mainHandler = new Handler(getContext().getMainLooper());
	}

    /**
     * Pairs a rotation in degrees with a swapsAxes flag derived from the configuration
     * orientation; the preview calls pass getPreviewRotation to the engine.
     */
    private class RotationInfo {
		
        private int rotation;
		private boolean swapsAxes = true;

		public RotationInfo(int rotation, int config) {
			this.rotation = rotation;

			boolean landscapeOrientation = config == Configuration.ORIENTATION_LANDSCAPE;
			boolean naturalRotation = rotation == 0 || rotation == 2;
			boolean portraitOrientation = config == Configuration.ORIENTATION_PORTRAIT;
			boolean sideRotation = rotation == 1 || rotation == 3;

			if ((landscapeOrientation && naturalRotation) || (sideRotation && portraitOrientation)) {
				swapsAxes = false;
			} else {
				swapsAxes = true;
			}
		}

		public int getPreviewRotation() {
			if (swapsAxes) {
				return (rotation);
			} else {
				return rotation;
			}
		}

		public int getRotation() {
			return rotation;
		}
	}

	private class GestureListener extends SimpleOnGestureListener {

		/**
		 * Sends the tap position in view coordinates to the engine as a focus point; with no
		 * surface it returns false and leaves the tap unconsumed.
		 */
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			float x = e.getX();
			float y = e.getY();

			Surface surface = getHolder().getSurface();
			if(surface == null) return false;

			IAnprEngine anprEngine = null;

			synchronized (lock) {
				anprEngine = engine;
			}

			if (anprEngine != null) {
				anprEngine.setFocusPosOnSurface(getHolder().getSurface(), x, y);
			}

			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			float endX = e2.getX();
			float startX = e1.getX();
			float endY = e2.getY();
			float startY = e1.getY();

			return false;
		}
	}

	private class ScaleListener extends SimpleOnScaleGestureListener {

		/**
		 * Applies the last scale step as the pinch ends, then clears the scaling flag.
		 */
		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {			
			applyZoom(detector);
			scaling = false;
		}

		/**
		 * Each step multiplies the stored zoom by the detector's factor since the previous event,
		 * so the steps compound over one pinch.
		 */
		@Override
		public boolean onScale(ScaleGestureDetector detector) {							
			applyZoom(detector);
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {
			scaling = true;
			return true;
		}
	}
	
	/**
	 * Requests zoomFactor times the scale factor, for example 2.0 times 1.1 giving 2.2; zoomFactor
	 * becomes 2.2 only if setZoomFactor returns true, so a rejected value or a missing client
	 * leaves the base at 2.0 and returns false.
	 */
	private boolean applyZoom(ScaleGestureDetector detector) {
		float zoom = zoomFactor * detector.getScaleFactor();		
		boolean zoomSet = false;
		
		if(serviceClient != null) {			
			zoomSet = serviceClient.setZoomFactor(zoom); 			
		}
		
		if(!zoomSet) return false;
		if(zoomSet) {
			zoomFactor = zoom;
		}
		return zoomSet;
	}
	
	/**
	 * Each attach opens a new service client and creates new detectors.
	 */
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		setupInputListeners();
	}
	
	/**
	 * Closes the client when the view leaves its window.
	 */
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();		
		releaseServiceClient();
	}
	
	/**
	 * Closes the client and hides the view; setting a SurfaceView to GONE lets its surface be
	 * destroyed, which runs surfaceDestroyed.
	 */
	public void pause() {
		releaseServiceClient();
		setVisibility(SurfaceView.GONE);
	}
	
	/**
	 * Calls pause first so the previous client is closed before a new one opens, then shows the
	 * view and reinstalls the surface callback and input listeners.
	 */
	public void resume() {		
		pause();
		setVisibility(SurfaceView.VISIBLE);
		initSurfaceCallback();
		setupInputListeners();
	}
}
