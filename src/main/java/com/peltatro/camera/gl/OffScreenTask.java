package com.peltatro.camera.gl;

/**
 * The work of one step. A task can repost itself to keep running.
 */
public interface OffScreenTask {

    /**
     * executed by the context manager the task was posted to
     */
	public void onExecute(EglContextManager contextManager);
}
