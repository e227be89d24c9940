/*
 * Wraps one EGL surface that draws through a context manager's display, config and context. init
 * creates a window surface on the destination Surface, or a pbuffer of mWidth by mHeight when
 * there is none, and it keeps the manager only on success. makeCurrent, setPresentationTime and
 * swapBuffers then act on that surface and return GENERIC until init has succeeded. destroy frees
 * the surface and resets it to EGL_NO_SURFACE.
 */
package com.peltatro.camera.gl;

import android.opengl.EGL14;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.view.Surface;

public class EglSurfaceWrpGLES extends EglSurfaceWrp {

    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    /**
     * Null until init succeeds; makeCurrent, setPresentationTime, swapBuffers and destroy treat
     * null as not ready.
     */
    private EglContextManagerGLES contextManager;

    public EglSurfaceWrpGLES(Surface destSurface, int width, int height, int imageRotation) {
        super(destSurface, width, height, imageRotation);
    }

    public void destroy() {
        if(contextManager == null)
            return;
        if(eglSurface == EGL14.EGL_NO_SURFACE)
            return;
        EGL14.eglDestroySurface(contextManager.getEGLDisplay(), eglSurface);
        eglSurface = EGL14.EGL_NO_SURFACE;
    }

    /**
     * Success depends on contextManager.eglCheckError returning true after the create call, and
     * any exception is caught and turned into the same error code.
     */
    public ErrorCode init(EglContextManagerGLES contextManager) {
        ErrorCode retCode = ErrorCode.SUCCESS;
        if (mDestSurface != null) {
            try {
                // A window surface takes its size from the Surface, so only the list terminator is
                // passed.
                int[] surfaceAttribs = {
                        EGL14.EGL_NONE
                };
                eglSurface = EGL14.eglCreateWindowSurface(
                        contextManager.getEGLDisplay(),
                        contextManager.getEGLConfig(), mDestSurface,
                        surfaceAttribs, 0);

                if (!contextManager.eglCheckError()){
                    retCode = ErrorCode.UNABLE_TO_CREATE_WINDOW_SURFACE;
                }
            } catch (Exception e) {
                e.printStackTrace();
                retCode = ErrorCode.UNABLE_TO_CREATE_WINDOW_SURFACE;
            }
        } else {
            try {
                // A pbuffer has no backing window, so its size must be given here.
                int[] surfaceAttribs = {
                        EGL14.EGL_WIDTH, mWidth,
                        EGL14.EGL_HEIGHT, mHeight,
                        EGL14.EGL_NONE
                };
                eglSurface = EGL14.eglCreatePbufferSurface(contextManager.getEGLDisplay(),
                        contextManager.getEGLConfig(), surfaceAttribs, 0);
                if (!contextManager.eglCheckError()) {
                    retCode = ErrorCode.UNABLE_TO_CREATE_OFFSCREEN_SURFACE;
                }

            } catch (Exception e) {
                e.printStackTrace();
                retCode = ErrorCode.UNABLE_TO_CREATE_OFFSCREEN_SURFACE;
            }
        }
        if(retCode == ErrorCode.SUCCESS)
            this.contextManager = contextManager;
        return retCode;
    }

    @Override
    public ErrorCode makeCurrent() {
        if (contextManager == null)
            return ErrorCode.GENERIC;
        // The same surface is bound for both drawing and reading.
        EGL14.eglMakeCurrent(contextManager.getEGLDisplay(),
                eglSurface, eglSurface, contextManager.getEGLContext());
        if(!contextManager.eglCheckError())
            return ErrorCode.CANT_MAKE_GL_CONTEXT_CURRENT;
        return ErrorCode.SUCCESS;
    }

    @Override
    public ErrorCode setPresentationTime(long nsecs) {
        if (contextManager == null)
            return ErrorCode.GENERIC;
        // Sets the timestamp in nanoseconds that the next swapBuffers attaches to the frame, so it
        // must come before that swap. An EGL error here returns CANT_MAKE_GL_CONTEXT_CURRENT, the
        // same code that makeCurrent uses.
        EGLExt.eglPresentationTimeANDROID(contextManager.getEGLDisplay(),
                eglSurface, nsecs);
        if(!contextManager.eglCheckError())
            return ErrorCode.CANT_MAKE_GL_CONTEXT_CURRENT;
        return ErrorCode.SUCCESS;
    }

    @Override
    public ErrorCode swapBuffers() {
        if (contextManager == null)
            return ErrorCode.GENERIC;
        // The call fails if the swap returns false or if an EGL error is pending afterwards.
        if(!EGL14.eglSwapBuffers(contextManager.getEGLDisplay(),
                eglSurface) || !contextManager.eglCheckError()) {
            return ErrorCode.CANT_SWAP_BUFFERS;
        }
        return ErrorCode.SUCCESS;
    }

    public boolean isInitialized() {
        // This checks eglSurface only and ignores contextManager.
        return eglSurface != null && eglSurface != EGL14.EGL_NO_SURFACE;
    }

}
