package com.peltatro.camera.capture;

/**
 * Implementations may deliver the callback on another thread, so listeners should not assume they
 * run on the caller's thread or before takePicture returns.
 */
public interface HighResCaptureDevice {
	/**
	 * Begins image capture. Generates an image and invokes listener with the
	 * HighResImage object.
	 * 
	 * @param listener
	 *            Listener to be notified about when the capture device finished
	 *            generating HighResImage.
	 * @param userData
	 *            An objec that gets passed to the listener. The object can be
	 *            used to associate multiple "takePicture" with their callbacks
	 *            or attach additional data.
	 * @return True- capture image in progress. False- capture failure.
	 */
	public boolean takePicture(HighResCaptureDeviceListener l, Object userData);

	/**
	 * Cancels image capture operation
	 * 
	 * @return True- cancellation success. False- cancellation failure.
	 */
	public boolean cancel();
}
