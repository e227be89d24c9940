package com.peltatro.camera.session.tasks;

/**
 * Creates the task that grabs capture frames from the camera texture.
 */
public interface IBaseGrabTaskFactory {
	/**
	 * The size order does not matter to the task; the frame orientation comes from its rotation
	 * parameters.
	 */
	CamBaseGrabTask createCaptureGrabTask(int viewportWidth, int viewportHeight);
}
