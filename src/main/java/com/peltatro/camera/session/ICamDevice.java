/*
 * Defines the contract shared by every image source in a camera session, whether a real camera, a
 * rendered still scene or a video file. A caller opens the device, starts streaming into a
 * `SurfaceTexture`, stops the stream and releases it. Focus, flash, zoom and capture requests
 * report their outcome through the nested single-method listener interfaces. Sizes, rotation and
 * capabilities are available through getters.
 */
package com.peltatro.camera.session;

import android.graphics.SurfaceTexture;

import com.peltatro.camera.capture.HighResCaptureDevice;
import com.peltatro.camera.capture.HighResImage;
import com.peltatro.camera.util.CamSize;

public interface ICamDevice {
	public interface CamDeviceListener {
		void onCamDeviceOpen();
		void onCamDeviceClose();
		/**
		 * Receives a numeric error code from the device.
		 */
		void onCamDeviceErorr(int error);
	}

	public interface FlashOnListener{
		void onFlashOn(boolean success);
	}

	public interface FlashOffListener {
		void onFlashOff(boolean success);
	}

	public interface AutoFocusReleaseListener{
		void onAutoFocusReleased(boolean success);
	}

	public interface PreCaptureStillImageListener{
		void onPreCaptureStillImageComplete(boolean success);
	}

	public interface CaptureStillImageListener{
		void onCaptureStillImage(HighResImage image);
	}

	public interface AutoFocusLockListener{
		/**
		 * The first flag reports whether the lock request succeeded. The second reports whether
		 * focus was actually achieved.
		 */
		void onAutoFocusLocked(boolean success, boolean focused);
	}
	
	void updateDeviceRotationAngle(int angle);
	CamSize getPictureSize();
    CamSize getPreviewSize();
    int getCameraRotation();
	/**
	 * Both implementations shown here return null, so callers must handle a device with no direct
	 * control.
	 */
	ICamDeviceDirectControl getDirectControl();

	/* opens the device of the given CamType */
	int open(CamType camType, CamDeviceListener listener);
	/* call it to free camera resources */
	void release();
	/* will be called to start stream*/
	int startStreamCapture(SurfaceTexture sTexture, CamSessionParams camParams);
	/* will be called to stop stream */
	int stopStreamCapture();

	boolean isFocused();
	int getFocusState();
	boolean trigerAutoFocusLock(AutoFocusLockListener listener);
	boolean releaseAutoFocusLock(AutoFocusReleaseListener listener);
	boolean setAutoFocusAreaPos(float x, float y);
	boolean setFlashOn(FlashOnListener listener);
	boolean setFlashOff(FlashOffListener listener);
	boolean setDigitalZoomFactor(float zoomFactor);
    boolean runPreCaptureStillImage(PreCaptureStillImageListener listener);
	boolean captureStillImage(CamSessionParams camParams, CaptureStillImageListener listener);

	CameraFeatures getCameraFeatures();
	HighResCaptureDevice getHighResCaptureDevice();
}
