package com.peltatro.camera.gl;

/**
 * Callbacks a context manager invokes on its GL thread through the renderer lifecycle.
 */
public interface Renderer {
	
	/**
	 * the onSurfaceChanged method of the renderer is used (if available from the context manager)
	 * to let the renderer create local content dependent on the current resolution (and other)
	 * propriety of the current surface
	 */
	public void 	onSurfaceChanged(EglContextManager contextManager, int width, int height);
	/**
	 * Returns false when initialisation failed.
	 */
	public boolean 	onInit(EglContextManager 			contextManager, int width, int height);
	/**
	 * flags are passed through from the context manager unchanged.
	 */
	public boolean 	onDrawFrame(EglContextManager 		contextManager, int flags);
	
	public void 	onPause(EglContextManager 			contextManager);
	public void 	onResume(EglContextManager 			contextManager);
	public void 	onError(EglContextManager 			contextManager, ErrorCode errorCode);
	public void 	onRelease(EglContextManager 		contextManager);
	
}
