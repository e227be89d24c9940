package com.peltatro.camera.gl;

/**
 * Unlike Renderer, every callback gets the surface it concerns, so one instance can serve several
 * surfaces.
 */
public interface SubRenderer {

	/**
	 * SubRenderer is a renderer design, where the init, update, draw and release calls are done
	 * for every used surface.
	 */
	public void onSubSurfaceInit(EglContextManager contextManager, EglSurfaceWrp eglSurfaceWrp);
	public void onSubSurfaceUpdate(EglContextManager contextManager, EglSurfaceWrp eglSurfaceWrp);	// called if the surface changed
	/**
	 * Returns whether drawing to this surface succeeded.
	 */
	public boolean onDrawSubFrame(EglContextManager contextManager, int flags, EglSurfaceWrp eglSurfaceWrp);
	public void onSubSurfaceRelease(EglContextManager contextManager, EglSurfaceWrp eglSurfaceWrp);
	
}
