package com.peltatro.camera.capture;

/**
 * A null image signals a failed capture; userData is whatever was passed to takePicture.
 */
public interface HighResCaptureDeviceListener {
	/**
	 * Callback method used to report about completion of high res image capture
	 * operation.
	 * 
	 * @param image
	 *            HighResImage instance. If image capturing fails, instance will
	 *            be null
	 * @param userData
	 *            User data object passed initiaaly to takePicture method. It
	 *            can be used as key to identify this callback.
	 */
	public void onHighResImageCaptured(HighResImage image, Object userData);
}
