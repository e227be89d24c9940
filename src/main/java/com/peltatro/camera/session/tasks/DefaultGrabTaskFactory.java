package com.peltatro.camera.session.tasks;

/**
 * Supplies the plain RGBA grab task.
 */
public class DefaultGrabTaskFactory implements IBaseGrabTaskFactory {
	@Override
	public CamBaseGrabTask createCaptureGrabTask(int viewportWidth, int viewportHeight) {
		// The two sizes may come in either order; the task orders them by its rotation parameters.
		return new CamBaseGrabTask(viewportWidth, viewportHeight);
	}
}
