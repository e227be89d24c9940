/*
 * Builds a grab task's GL objects when run as an off-screen task, logging a creation failure
 * instead of passing it on.
 */
package com.peltatro.camera.session.tasks;

import com.peltatro.camera.gl.EglContextManager;
import com.peltatro.camera.gl.OffScreenTask;
import com.peltatro.camera.glscene.core.GlOperationException;
import com.peltatro.camera.util.DebugUtil;

/**
 * Creates a grab task's GL objects on the GL thread.
 */
public class CamBaseGrabInitHelperTask implements OffScreenTask {
	private final CamBaseGrabTask task;

	public CamBaseGrabInitHelperTask(CamBaseGrabTask task) {
		this.task = task;
	}

	@Override
	public void onExecute(EglContextManager contextManager) {
		try {
			// create records the calling thread as the GL thread that release later checks
			// against.
			task.create(contextManager);
		} catch (GlOperationException e) {
			// A failure here leaves the grab task marked not created, so its onExecute returns
			// without grabbing.
			DebugUtil.logE("Failed to create grab task: " + e.getMessage());
		}
	}
}
