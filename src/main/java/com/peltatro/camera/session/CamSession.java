/*
 * Runs a camera session that draws device frames through a GL renderer into preview surfaces and
 * can hand RGB frames to listeners. setup must come first: it builds the renderer and an offscreen
 * EGL context, and start refuses to run without them. start and stop post their work to one
 * background HandlerThread, so the two run one after another in call order; there the device is
 * opened, streamed into the renderer's input texture and optionally joined by a grab task and a
 * second camera. Most shared fields are guarded by lock, while frame reference counts are guarded
 * by the framesProvider monitor.
 */
package com.peltatro.camera.session;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.Surface;

import com.peltatro.camera.capture.HighResCaptureDevice;
import com.peltatro.camera.common.CamErrors;
import com.peltatro.camera.gl.EglContextManagerGLES;
import com.peltatro.camera.gl.ErrorCode;
import com.peltatro.camera.gl.SubRenderer;
import com.peltatro.camera.session.frame.CamCaptureFrame;
import com.peltatro.camera.session.frame.CamCaptureFrameCache;
import com.peltatro.camera.session.frame.CamCaptureFramesProvider;
import com.peltatro.camera.session.tasks.CamBaseGrabTask;
import com.peltatro.camera.session.tasks.DefaultGrabTaskFactory;
import com.peltatro.camera.session.tasks.Device2CmdResult;
import com.peltatro.camera.session.tasks.IBaseGrabTaskFactory;
import com.peltatro.camera.util.CamSize;
import com.peltatro.camera.util.DebugUtil;
import com.peltatro.camera.util.VideoUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;

public class CamSession {
	/**
	 * STARTING is reported once the device opens and before streaming begins, STARTED after the
	 * stream runs, and STOPPING then STOPPED during stop.
	 */
	public enum CamSessionState {	STARTING, STARTED, STOPPING, STOPPED }

	/**
	 * Turns raw sensor angles into a snapped rotation kept in rotation across calls, and passes it
	 * to every orientation listener. The first reading also sets the capture rotation straight
	 * from the raw angle, so the grab task is oriented before any band change.
	 */
	private class DeviceOrientationHandler extends OrientationEventListener {
		/**
		 * Starts at the display rotation so the first smoothing step has a previous value.
		 */
		private int rotation = VideoUtils.getDisplayRotation(context);
		private boolean rotationInitialized = false;

		public DeviceOrientationHandler(Context context) {
			super(context);
		}

		@Override
		public void onOrientationChanged(int angle) {
			// A device lying flat reports no angle; the last rotation stays.
			if (angle == ORIENTATION_UNKNOWN) {
				return;
			}
			// Listeners are copied under lock and called outside it, so callbacks never run while
			// lock is held and a listener may add or remove listeners safely.
			ArrayList<CameraOrientationListener> listeners = new ArrayList<CamSession.CameraOrientationListener>();
			synchronized (lock) {
				if (!rotationInitialized) {
					updateCaptureRotation(angle);
					rotationInitialized = true;
				}
				rotation = smoothRotation(angle, rotation);
				listeners.addAll(orientationListeners);	
			}
						
			for (CameraOrientationListener listener : listeners) {
				listener.onCameraOrientationChange(rotation);
			}
		}
	}
	
	public interface CamSessionStateListener {
		void onCameraSessionStateChanged(CamSessionState state, int error);
    }
	
	/**
	 * onCaptureFrameRgba returns how many references the listener keeps to the frame; the frame
	 * returns to the cache only after that many utilize calls.
	 */
	public interface CaptureFrameListener {
		int onCaptureFrameRgba(CamCaptureFrame frame, CamCaptureFramesProvider framesProvider);
		void onCaptureFrameYuv(ByteBuffer buffer, int width, int height);
		boolean isReadyForNextFrame();
	}
	
	public interface CameraOrientationListener {
		void onCameraOrientationChange(int rotation);
	}
	
	/**
	 * Lets setup take a custom renderer; the default factory builds a plain CamGlRenderer.
	 */
	public interface CameraRendererFactory {
		CamGlRenderer createCameraRenderer(Context context);
	}
	
	private Context context;
	private HandlerThread handlerThread;
	private Handler handler;
	
    private CamBaseGrabTask captureGrabTask;
	/**
	 * Frames held by listeners, mapped to the number of utilize calls still owed; read and written
	 * only while holding the framesProvider monitor.
	 */
	private HashMap<CamCaptureFrame, Integer> frameRefCounts = new HashMap<CamCaptureFrame, Integer>();
	
	private ICamDevice device;
	private ICamDevice secondDevice;
	private CamGlRenderer renderer;
	private CamSessionParams params;
	private EglContextManagerGLES eglManager;
	
	/**
	 * Written by setState and onDeviceError; isRunning is true only for STARTED.
	 */
	private CamSessionState state;
	
	/**
	 * Mounting rotation of the open device, read at start and used for capture rotation and focus
	 * mapping.
	 */
	private int cameraRotation = 0;
	private ArrayList<CameraOrientationListener> orientationListeners;
	private ArrayList<CaptureFrameListener> captureFrameListeners;
	private CamSessionStateListener stateListener;
	private OrientationEventListener orientationListener = null;
	
	/**
	 * Guards device, renderer, eglManager, the listener lists and the grab task. Because it is
	 * reentrant, locked methods can call other locked methods.
	 */
	private Object lock = new Object();
	private boolean tablet;
	
	/**
	 * Maps device events onto session states; an error reports STOPPED together with the device's
	 * error code.
	 */
	private final ICamDevice.CamDeviceListener deviceListener = new ICamDevice.CamDeviceListener() {

		@Override
		public void onCamDeviceOpen() {
			setState(CamSessionState.STARTED);
		}

		@Override
		public void onCamDeviceErorr(int error) {
			onDeviceError(CamSessionState.STOPPED, error);
		}

		@Override
		public void onCamDeviceClose() {
			setState(CamSessionState.STOPPED);
		}
	};
	
	private final CameraRendererFactory rendererFactory = new CameraRendererFactory() {
		public CamGlRenderer createCameraRenderer(Context context) {
			return new CamGlRenderer(context);
		}
	};
	
	/**
	 * getFrame hands out no frames; listeners call utilize to give back each frame they kept.
	 */
	private final CamCaptureFramesProvider framesProvider = new CamCaptureFramesProvider() {

		public CamCaptureFrame getFrame(int requestedWidth, int requestedHeight) {
			return null;
		}

		// Synchronized on the provider object, as every change of the counts is. A frame with no
		// entry is ignored, so a second release after the count reaches zero does nothing.
		public synchronized void utilize(CamCaptureFrame frame) {
			Integer refCount = frameRefCounts.get(frame);
			if (refCount == null) {
				return;
			} else {
				refCount--;
			}
			// The entry is removed and put back only while references remain: a count of 2 becomes
			// 1 on the first call, and the second call returns the frame to frameCache.
			frameRefCounts.remove(frame);
			if(refCount > 0) {
				frameRefCounts.put(frame, refCount);			
			} else {
				frameCache.utilize(frame);
			}
		}
	};
	
	private CamCaptureFrameCache frameCache;
	
	/**
	 * Callbacks from the grab task, run on whatever thread the task uses.
	 */
	private CamBaseGrabTask.OnCompleteListener grabCompleteListener = new CamBaseGrabTask.OnCompleteListener() {

		public boolean isReadyForNextFrame() {
			ArrayList<CaptureFrameListener> listeners;
			synchronized (lock) {
				listeners = (ArrayList<CaptureFrameListener>) captureFrameListeners.clone();
			}
			for(CaptureFrameListener listener : listeners) {
				// One ready listener is enough to ask for the next frame; with no listeners this
				// returns false.
				if(listener.isReadyForNextFrame())
					return true;
			}
			return false;
		}

		public void onFrameGrabbed(CamCaptureFrame frame) {
			ArrayList<CaptureFrameListener> listeners;
			synchronized (lock) {
				listeners = (ArrayList<CaptureFrameListener>) captureFrameListeners.clone();
			}
			// References are summed over all listeners: if they return 1 and 0, the count 1 is
			// stored and one utilize call frees the frame. If every listener returns 0, the frame
			// goes back to the cache at once.
			int refCount = 0;
			for(CaptureFrameListener listener : listeners) {
				refCount += listener.onCaptureFrameRgba(frame, framesProvider);
			}
			if (refCount > 0) {
				synchronized (framesProvider) {
					frameRefCounts.put(frame, refCount);
				}
			} else {
				frameCache.utilize(frame);
			}
		}
	};
	
	/**
	 * No state listener exists yet, so the initial STOPPED is reported to no one. The background
	 * thread starts here and lives until release.
	 */
	public CamSession(Context context) {
		this.context = context;
		setState(CamSessionState.STOPPED);
		captureFrameListeners = new ArrayList<CaptureFrameListener>();
		orientationListeners = new ArrayList<CameraOrientationListener>();
		frameCache = new CamCaptureFrameCache();
		startBackgroundThread();
	}

	/**
	 * The handler is tied to this thread's looper, so posted start and stop jobs run there one at
	 * a time.
	 */
	private void startBackgroundThread() {
		handlerThread = new HandlerThread("CamSessionBackground");
		handlerThread.start();
		handler = new Handler(handlerThread.getLooper());
	}
	
	/**
	 * Calculate rotation without vibrations	
	 */
	private int smoothRotation(int rotationCoords, int oldRotationCoords) {
		// Both angles are brought into 0..359 first: -30 becomes 330.
		rotationCoords = rotationCoords % 360;
		if (rotationCoords < 0) {
			rotationCoords = rotationCoords + 360;
		}
		
		int rotation;
		int prevRotation = oldRotationCoords % 360;
		if (prevRotation < 0) {
			prevRotation = prevRotation + 360;
		}
		
		boolean changeRotation = false;
		// Each band is widened by 10 degrees on both sides to stop flicker near its edges: a
		// previous 90 holds for angles 35 through 144, and 150 leaves it.
		if (315 >= prevRotation && prevRotation > 45) {
			if (45 < prevRotation && prevRotation <= 135) {
				rotation = 90; 
				if (rotationCoords < 35 || rotationCoords >= 145) {
					changeRotation = true;
				}
			} else if (135 < prevRotation && prevRotation <= 225) {
				rotation = 180; 
				if (rotationCoords < 125 || rotationCoords >= 235) {
					changeRotation = true;
				}
			} else if (225 < prevRotation && prevRotation <= 315) {
				rotation = 270; 
				if (rotationCoords < 215 || rotationCoords >= 325) {
					changeRotation = true;
				}
			} else {
				rotation = prevRotation; 
				Log.d("CamSession", "Failed to handle device orientations");
			}
		} else {
			// The 0 band holds for angles below 55 or from 325 up: with a previous 0, an angle of
			// 50 stays 0 and 60 causes a change.
			if (325 > rotationCoords && rotationCoords >= 55) {
				rotation = 0;
				changeRotation = true;	
			} else {
				rotation = 0;
			}
		}
		
		// Only a band change updates the capture rotation; the returned value is then averageAngle
		// of the new raw angle instead of the band value.
		if (changeRotation) {
			updateCaptureRotation(rotationCoords);
			rotation = VideoUtils.averageAngle(rotationCoords);
		}
		return rotation;
	}
	
	public void addCaptureFrameListener(CaptureFrameListener listener) {
		synchronized (lock) {
			captureFrameListeners.add(listener);
		}
	}
	
	public void addOrientationListener(CameraOrientationListener listener) {
		synchronized (lock) {
			orientationListeners.add(listener);
		}		
	}
	
	/**
	 * Needs setup first, otherwise INVALID_STATE. A null sub-renderer is replaced by one wrapping
	 * the session renderer, and a given listener is also registered for orientation changes.
	 */
	public int addPreviewSurface(Surface surface, int width, int height, int streamType, SubRenderer renderer, CameraOrientationListener listener) {
		synchronized (lock) {
			if (eglManager == null 
					|| this.renderer == null) {
				return CamErrors.INVALID_STATE;
			}
			
			if (renderer == null) {
				renderer = new CamGlSubRenderer(this.renderer);
			}
			
			eglManager.addRenderTarget(surface, width, height, streamType, renderer);
			if (listener != null) {
				addOrientationListener(listener);
			}
			return 0;
		}
	}
	
	public CamGlRenderer getCamGLRenderer() {
		synchronized (lock) {
			return renderer;	
		}
	}
	
	public CameraFeatures getCameraFeatures() {
		synchronized (lock) {
			if (device == null) {
				return null;
			}
			return device.getCameraFeatures();	
		}
	}
	
	/**
	 * Get size of grabbed bitmap.
	 */
	public synchronized CamSize getCaptureSize() {
		ICamDevice device = this.device;
		CamBaseGrabTask task = captureGrabTask;
		if (device == null) {
			return new CamSize(0, 0);
		} else if (task == null) {
			return device.getPictureSize();
		} else {
			return new CamSize(task.getPreviewWidth(), task.getPreviewHeight());
		}
	}
	
	public ICamDeviceDirectControl getDirectDeviceControl() {
		synchronized (lock) {
			if (device == null) {
				return null;
			}
			return device.getDirectControl();
		}
	}
	
	/**
	 * 0 when no device is open.
	 */
	public synchronized int getFocusState() {
		ICamDevice device = this.device;
		if (device == null) {
			return 0;
		}
		return device.getFocusState();
	}
	
	public HighResCaptureDevice getHighResCaptureDevice() {
		synchronized (lock) {
			if (device == null) {
				return null;
			}
			return device.getHighResCaptureDevice();
		}
	}
	
	public CamSize getPictureSize() {
		synchronized (lock) {
			if (device == null) {
				return null;
			}
			return device.getPictureSize();	
		}
	}
	
	public int getSurfaceRotation(Surface surface) {
		synchronized(lock) {
			if (eglManager == null) {
				return 0;
			}
			return eglManager.getRenderTargetRotation(surface);	
		}
	}
	
	public CamSize getSurfaceSize(Surface surface) {
		synchronized(lock) {
			if (eglManager == null) {
				return new CamSize(0,0);
			}
			return eglManager.getRenderTargetSize(surface);
		}
	}
	
	public boolean isFocused() {
		synchronized (lock) {
			if (device == null) {
				return false;
			}
			return device.isFocused();	
		}
	}
	
	public boolean isRunning() {
		return (state == CamSessionState.STARTED);
	}
	
	/**
	 * Frees GL and both devices under lock, then ends the background thread; posts made after this
	 * are refused until setup starts a new thread.
	 */
	public void release() {
		synchronized (lock) {
			releaseResources();			
			// setup() starts a new background thread for the next start.
			if (handlerThread != null) {
				handlerThread.quitSafely();
				handlerThread = null;
			}
		}
	}
	
	public void removeCaptureFrameListener(CaptureFrameListener listener) {
		synchronized (lock) {
			captureFrameListeners.remove(listener);
		}
	}
	
	public void removeOrientationListener(CameraOrientationListener listener) {
		synchronized (lock) {
			orientationListeners.remove(listener);				
		}
	}
	
	/**
	 * Without a GL context nothing is removed, including the listener.
	 */
	public void removePreviewSurface(Surface surface, CameraOrientationListener listener) {
		synchronized(lock) {
			if (eglManager == null) {
				return;
			}
			eglManager.removeRenderTarget(surface);
			if (listener != null) {
				removeOrientationListener(listener);
			}
		}
	}
	
    /**
     * Reads device without lock; false when no device is open, else the device's result.
     */
    public boolean setZoomFactor(float zoomFactor) {
    	ICamDevice device = this.device;
    	if (device == null) {
    		return false;
    	}
    	return device.setDigitalZoomFactor(zoomFactor);
    }
	
	public ErrorCode setup(CamSessionParams params) {
		return setup(params, rendererFactory);
	}
	
	/**
	 * Calling this again also releases any open devices along with the old GL objects, and
	 * restarts the background thread after a release.
	 */
	public ErrorCode setup(CamSessionParams params, CameraRendererFactory rendererFactory) {
		synchronized (lock) {
			if (renderer != null 
					|| eglManager != null) {
				// reinitialize gl environment
				DebugUtil.logW("Camera session release previous GL instance");
				releaseResources();
			}
			if (handlerThread == null) {
				startBackgroundThread();
			}
			this.renderer = rendererFactory.createCameraRenderer(context);
			eglManager = new EglContextManagerGLES(renderer);						
			// Here params only size the offscreen surface; start may enlarge it later.
			return eglManager.setupOffscreen(params.Width, params.Height);	
		}
	}
	
	/**
	 * Sink for the status passed to the default callback.
	 */
	private static void ignoreResult(int result) {
	}
	
	/**
	 * Sets STOPPED but reports the state it was given, together with the error code.
	 */
	private void onDeviceError(CamSessionState currentState, int error) {
		state = CamSessionState.STOPPED;
		if (stateListener != null) {
			stateListener.onCameraSessionStateChanged(currentState, error);
		}
	}
	
	/**
	 * Callers hold lock. GL goes first, then each device is stopped before it is released; the
	 * fields are nulled so a second call does nothing.
	 */
	private void releaseResources() {
		if (eglManager != null) {
			eglManager.release();
		}
		eglManager = null;
		renderer = null;

		if (device != null) {
			device.stopStreamCapture();
			device.release();
			device = null;
		}
		releaseSecondDevice();
	}

	private void releaseSecondDevice() {
		if (secondDevice != null) {
			secondDevice.stopStreamCapture();
			secondDevice.release();
			secondDevice = null;
		}
	}
	
	/**
	 * The listener is called at once on the caller's thread with error 0; inside startInternal and
	 * stop that means the background thread with lock held.
	 */
	private void setState(CamSessionState state) {
		this.state = state;
		if (stateListener != null) {
			stateListener.onCameraSessionStateChanged(state, 0);
		}
	}
	
	/**
	 * Runs on the background thread. Every return reports through the callback, including invalid
	 * arguments or a session released after the start was posted.
	 */
	private void startInternal(StartCallback callback, CamSessionParams params,
		ICamDeviceFactory deviceFactory, IBaseGrabTaskFactory baseGrabFactory) {
		// A null callback becomes one that drops the status, so every later exit can report
		// without a null check.
		if (callback == null) {
			callback = new StartCallback() { 
				public void onResult(int statusCode) {
					ignoreResult(statusCode);
				}
			};
		}

		int initialRotation = 0;
        synchronized (lock) {	
			if (params == null 
					|| deviceFactory == null 
					|| eglManager == null 
					|| renderer == null) {
				callback.onResult(CamErrors.INVALID_PARAMETERS);
				return;
			}
			
			// This is the caller's own object, so the video file size written below changes the
			// caller's params as well.
			this.params = params;
			/*
			 * create desired camera device
			 */
			device = deviceFactory.createDevice();
			if (device == null) {
				setState(CamSessionState.STOPPED);
				callback.onResult(CamErrors.FAILED_TO_OPEN_CAMERA);
				return;
			}
			
			/*
			 * open session in desired mode
			 */
			int status = device.open(this.params.Type, deviceListener);
			if (status != 0) {
				callback.onResult(status);
				return;
			}
			
			// Video files dictate their own frame size, so the requested width and height are
			// overwritten from the file, whose size is known once it is open.
			if (this.params.Type == CamType.VIDEO_FILE) { 
				this.params.Width = device.getPreviewSize().getWidth();
				this.params.Height = device.getPreviewSize().getHeight();
			}
			
			// Resized to exactly the new size when either dimension is too small: after setup at
			// 1280x720, a 1920x1080 file gives a 1920x1080 surface, while a 640x480 file leaves it
			// unchanged.
			if (eglManager.getWidth() < this.params.Width 
					|| eglManager.getHeight() < this.params.Height) {
				eglManager.updateSurfaceDimensions(this.params.Width, this.params.Height);
			}
			
			setState(CamSessionState.STARTING);
			
			tablet = VideoUtils.isTablet(context);
			// The handler is always created but enabled only for a real camera with
			// HandleCameraOrientation on; stop disables it.
			orientationListener = new DeviceOrientationHandler(context);
			if (this.params.HandleCameraOrientation && this.params.Type != CamType.VIDEO_FILE) {
				orientationListener.enable();
			}
			
			// A grab task exists only when RGB frames are requested; without a factory the default
			// one builds it.
			if (params.CaptureFrameRgb) {
				if (baseGrabFactory == null) {
					baseGrabFactory = new DefaultGrabTaskFactory(); 
				}
				captureGrabTask = baseGrabFactory.createCaptureGrabTask(this.params.Width, this.params.Height);
			}
			if (captureGrabTask != null) {
				// Grabs at most 5 frames per second, takes buffers from frameCache and passes
				// results to grabCompleteListener.
				captureGrabTask.setMaxFps(5.0f);
				captureGrabTask.setOnCompleteListener(grabCompleteListener);
				captureGrabTask.setCamCaptureFramesProvider(frameCache);
				renderer.setCaptureGrabTask(captureGrabTask);
			}
			
			// Read after open, so it reflects the device that was actually opened.
			cameraRotation = device.getCameraRotation();
			renderer.setCameraRotation(cameraRotation);
			renderer.setCameraType(this.params.Type);
			
			/*
			 * begin capture
			 */
			status = device.startStreamCapture(renderer.getCameraInputTexture(), this.params);
            if(status != 0) {
                setState(CamSessionState.STOPPED);
                device.release();
                device = null;
			callback.onResult(status);
			return;
			}
			// Set after the stream starts, from the device's preview size.
			renderer.setCameraAspectRatio(device.getPreviewSize());
			
			// A failing second camera never fails the session: each failed step is logged and the
			// renderer told to skip it. It opens the other camera type with no listener, so its
			// events do not change the session state.
			renderer.captureSecondDevice(params.CaptureSecondDevice);
			if(params.CaptureSecondDevice) {
				secondDevice = deviceFactory.createDevice();
				if(secondDevice == null) {
					Log.d("CamSession", "Cannot create second device");
					renderer.captureSecondDevice(false);
				} else {
					status = secondDevice.open(VideoUtils.getOtherCamera(this.params.Type), null);
					if(status != 0) {
						Log.d("CamSession", "Cannot open second device: " + status);
						renderer.captureSecondDevice(false);
						secondDevice.release();
						secondDevice = null;
					} else {
						status = secondDevice.startStreamCapture(renderer.getSecondCameraInputTexture(), this.params);
						if(status != 0) {
							secondDevice.release();
							secondDevice = null;
							Log.d("CamSession", "Second device start stream failed: " + status);
							renderer.captureSecondDevice(false);
							// Only a failed stream start records this system property.
							System.setProperty("is_multiple_camera_supported", "false");
						}
					}
				}
			}
			
			// Reported even when the second camera failed.
			setState(CamSessionState.STARTED);
		} // synchronized	

		// Runs outside lock. With HandleCameraOrientation off, no handler runs, so the capture
		// rotation is set once from the display rotation.
		initialRotation = VideoUtils.getDisplayRotation(context);
		device.updateDeviceRotationAngle(initialRotation);
		if (!params.HandleCameraOrientation) {
			updateCaptureRotation(initialRotation);	
		}
		// Success is reported last, so the blocking start returns 0 only after everything above
		// has finished.
		callback.onResult(0);
	}
	
	/**
	 * No effect before a start has stored params or while there is no grab task. The smoothed
	 * angle is combined with cameraRotation, the tablet flag, RotationRule and camera type.
	 */
	private void updateCaptureRotation(int angle) {
		angle = VideoUtils.averageAngle(angle);
		CamRotationParameters rotation = null;
		if (params != null) {
			rotation = new CamRotationParameters(angle, cameraRotation, tablet, params.RotationRule, params.Type);	
		}
		
		if (captureGrabTask != null && rotation != null) {
			captureGrabTask.setRotationParameters(rotation.isResultCaptureLandscape(), rotation.getResultCaptureRotation());
		}
	}
	
	/**
	 * Converts a touch point on a surface into a focus centre in 0..1 sensor coordinates.
	 */
	public void triggerFocusByPosOnSurface(Surface surface, float x, float y, boolean areaAutolock) {
		synchronized(lock) {
			ICamDevice device = this.device;
			if (device == null) {
				return;
			}
			
			CamSize surfaceSize = getSurfaceSize(surface);
			if (surfaceSize.getHeight() == 0 || surfaceSize.getWidth() == 0) {
				Log.e("CamSession", "Cannot trigger autofocus on surface. Invalid dimensions");
				return;
			}
			// With cameraRotation 90 and surface rotation 0 this is 90: touching (200,100) on a
			// 400x800 surface gives centerX 100/800 = 0.125 and centerY 1 - 200/400 = 0.5. Angles
			// that are not multiples of 90 leave the centre at 0.5,0.5.
			int surfaceRotation = (cameraRotation - getSurfaceRotation(surface) + 360) % 360;
			float centerX = 0.5f;
			float centerY = 0.5f;
			if (surfaceRotation == 0) {
				centerX = x / surfaceSize.getWidth();
				centerY = y / surfaceSize.getHeight();
			} else if (surfaceRotation == 180) {
				centerX = 1 - x / surfaceSize.getWidth();
				centerY = 1 - y / surfaceSize.getHeight();
			} else if (surfaceRotation == 90) {
				centerX = y / surfaceSize.getHeight();
				centerY = 1 - x / surfaceSize.getWidth();
			} else if (surfaceRotation == 270) {
				centerX = 1 - y / surfaceSize.getHeight();
				centerY = x / surfaceSize.getWidth();
			}
			
			device.setAutoFocusAreaPos(centerX, centerY);
			if (areaAutolock) {
				// The lock result is ignored.
				device.trigerAutoFocusLock(new ICamDevice.AutoFocusLockListener() {
					public void onAutoFocusLocked(boolean focusLocked, boolean aeLocked) {
					}
				});	
			}
		}
	}
	
	/**
	 * INVALID_STATE before setup, otherwise 0.
	 */
	public int updatePreviewSurface(Surface surface, int width, int height, int streamType) {
		synchronized (lock) {
			if (eglManager == null) {
				return CamErrors.INVALID_STATE;
			}
			
			eglManager.updateRenderTarget(surface, width, height, streamType);
			return 0;	
		}
	}
	
	/**
	 * Used by the public blocking start and stop, which wait on a Device2CmdResult filled from
	 * these callbacks.
	 */
	private static interface StartCallback {
		void onResult(int error);
    }
	
	private static interface StopCallback {
		void onResult(int error);
    }
	
	/**
	 * The listener is stored before posting, so STARTING and STARTED reach it. The caller blocks
	 * until the background thread reports a status.
	 */
	public int start(CamSessionParams params, final ICamDeviceFactory factory, IBaseGrabTaskFactory grabFactory, CamSessionStateListener listener) {
		stateListener = listener;
		final Device2CmdResult result = new Device2CmdResult();			
		int error = start(params, factory, grabFactory, new StartCallback() {
			public void onResult(int statusCode) {
				result.notifyResult(statusCode);
			}
		});
		// A start refused before it is posted reports no result to wait for.
		if (error != 0)
			return error;
		
		result.waitForResult(0);
		
		return result.getResult();
	}
	
	/**
	 * Blocking form of stop(StopCallback); returns the status the teardown reports.
	 */
	public int stop() {
		final Device2CmdResult result = new Device2CmdResult();		
		int error = stop(new StopCallback() {
			public void onResult(int statusCode) {
				result.notifyResult(statusCode);
			}
		});
		// A stop refused before it is posted reports no result to wait for.
		if (error != 0)
			return error;
		
		result.waitForResult(0);
		return result.getResult();	
	}
	
	/**
	 * Returns INVALID_PARAMETERS both for bad arguments and for a missing setup; 0 only means the
	 * job was posted, and its outcome arrives through the callback. startInternal repeats the
	 * checks because state can change before the job runs.
	 */
	public int start(final CamSessionParams params,
			final ICamDeviceFactory factory,
			final IBaseGrabTaskFactory grabFactory,
			StartCallback callback) {
		if (params == null
				|| factory == null 
				|| eglManager == null
				|| renderer == null) {
			return CamErrors.INVALID_PARAMETERS;
		}
		
		// A released session's background thread takes no more work.
		if (!handler.post(new Runnable() {
			@Override
			public void run() {
				startInternal(callback, params, factory, grabFactory);
			}
		}))
			return CamErrors.INVALID_PARAMETERS;
		
		return 0;	
	}
	
	/**
	 * Returns 0 once teardown is posted; the callback receives 0 after it finishes on the
	 * background thread.
	 */
	public int stop(StopCallback callback) {
		
		final StopCallback finalCallback = callback; 
		
		// A released session's background thread takes no more work.
		if (!handler.post(new Runnable() {
			@Override
			public void run() {
				StopCallback callback=finalCallback;
				if (callback == null) {
					callback = new StopCallback() { 
						public void onResult(int statusCode){
						}
					};
				}
			
				ICamDevice dev;
				synchronized (lock) {
					// Orientation updates stop first, so none arrive once the devices are gone.
					if (orientationListener != null) {
						orientationListener.disable();
					}

					setState(CamSessionState.STOPPING);
					
					// The field is cleared before shutdown, so other locked calls already see no
					// device.
					dev = device;
					device = null;
					if(dev != null) {
						dev.stopStreamCapture();
						dev.release();
					}
					releaseSecondDevice();
					
					setState(CamSessionState.STOPPED);
					// Cleared so that a later start without RGB capture has no leftover task.
					if(captureGrabTask != null ) {
						captureGrabTask.disableBeforeRelease();
						captureGrabTask.release();
						captureGrabTask = null;
					}
					// Frames still held by listeners are no longer counted, so their later utilize
					// calls find no entry and return early.
					frameCache.drain();
					synchronized (framesProvider) {
						frameRefCounts.clear();
					}
				}
				// Reported after lock is released.
				callback.onResult(0);
			}
		}))
			return CamErrors.INVALID_PARAMETERS;
		return 0;
	}	
}
