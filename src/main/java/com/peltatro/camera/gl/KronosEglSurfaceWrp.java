/*
 * Wraps an EGL10 surface that a context manager draws into: a window surface on the given
 * destination Surface, or an offscreen pbuffer of mWidth by mHeight when there is none. init
 * creates the surface and stores the manager only on success. makeCurrent and swapBuffers return
 * GENERIC, and destroy does nothing, until that has happened. The expected order is init, then
 * makeCurrent and swapBuffers, then destroy.
 */
package com.peltatro.camera.gl;

import android.view.Surface;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

/**
 * EglSurface wrapper for KronosEglContextManager
 *
 * this wrapper uses EGL10 to create the egl surfaces
 *
 */
public class KronosEglSurfaceWrp extends EglSurfaceWrp {

	/**
	 * Set only by a successful init; while null, the other methods return early.
	 */
	private KronosEglContextManager contextManager;
    /**
     * EGL_NO_SURFACE before init and again after destroy, so a second destroy does nothing.
     */
    private EGLSurface 				eglSurface = EGL10.EGL_NO_SURFACE;

    public KronosEglSurfaceWrp(Surface destSurface, int width, int height, int imageRotation) {
    	super(destSurface, width, height, imageRotation);
    }

	public void destroy() {
		if (contextManager == null)
			return;
		EGL10 egl = contextManager.getEGL();
		if (egl == null)
			return;

		if (eglSurface == EGL10.EGL_NO_SURFACE)
			return;

		egl.eglDestroySurface(contextManager.getEGLDisplay(), eglSurface);
		eglSurface = EGL10.EGL_NO_SURFACE;
	}

	/**
	 * Chooses the surface kind from mDestSurface. An error reported by eglCheckError, or an
	 * exception from EGL, becomes the failure code for that kind.
	 */
	public ErrorCode init(KronosEglContextManager contextManager) {
		EGL10 egl = contextManager.getEGL();
		if (egl == null)
			return ErrorCode.GENERIC;	// todo: better reporting

		try {
			if (mDestSurface != null) {
				// Create a window surface, and attach it to the Surface we received.
				int[] surfaceAttribs = {
		                EGL10.EGL_NONE
		        };
				eglSurface = egl.eglCreateWindowSurface(contextManager.getEGLDisplay(), contextManager.getEGLConfig(),
                    mDestSurface, surfaceAttribs);
				if (!contextManager.eglCheckError()) {
					return ErrorCode.UNABLE_TO_CREATE_WINDOW_SURFACE;
				}
			} else {
		        // Create a pbuffer surface.  By using this for output, we can use glReadPixels
		        // to test values in the output.

				int[] surfaceAttribs = {
		                EGL10.EGL_WIDTH, mWidth,
		                EGL10.EGL_HEIGHT, mHeight,
		                EGL10.EGL_NONE
		        };

		        eglSurface = egl.eglCreatePbufferSurface(contextManager.getEGLDisplay(), contextManager.getEGLConfig(), surfaceAttribs);
		        if (!contextManager.eglCheckError()) {
					return ErrorCode.UNABLE_TO_CREATE_OFFSCREEN_SURFACE;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The catch returns the same code the failing branch would, chosen by whether a
			// destination surface was given.
			if (mDestSurface != null) {
				return ErrorCode.UNABLE_TO_CREATE_WINDOW_SURFACE;
			}
			return ErrorCode.UNABLE_TO_CREATE_OFFSCREEN_SURFACE;
		}

		this.contextManager = contextManager;
		return ErrorCode.SUCCESS;
	}

	@Override
	public ErrorCode makeCurrent() {

		if (contextManager == null) {
			return ErrorCode.GENERIC;
		}
		EGL10 egl = contextManager.getEGL();
		if (egl == null) {
			return ErrorCode.GENERIC;
		}
		// One surface serves as both the draw and the read target, bound with the manager's
		// context.
		egl.eglMakeCurrent(contextManager.getEGLDisplay(), eglSurface, eglSurface, contextManager.getEGLContext());
		if (!contextManager.eglCheckError()) {
			return ErrorCode.CANT_MAKE_GL_CONTEXT_CURRENT;
		}

		return ErrorCode.SUCCESS; // todo: better reporting
	}

	@Override
	public ErrorCode setPresentationTime(long nsecs) {
		// The given time is ignored.
		return ErrorCode.NOT_IMPLEMENTED;
	}

	@Override
	public ErrorCode swapBuffers() {
		if (contextManager == null) {
			return ErrorCode.GENERIC;
		}
		EGL10 egl = contextManager.getEGL();
		if (egl == null) {
			return ErrorCode.GENERIC;
		}

		// Both a false return and a pending EGL error map to CANT_SWAP_BUFFERS.
		if (!egl.eglSwapBuffers(contextManager.getEGLDisplay(), eglSurface)) {
			return ErrorCode.CANT_SWAP_BUFFERS;
		}
        if (!contextManager.eglCheckError()) {
			return ErrorCode.CANT_SWAP_BUFFERS;
		}
        return ErrorCode.SUCCESS;
	}
}
