package com.peltatro.camera.glscene.core;

import android.opengl.GLES20;

import com.peltatro.camera.gl.EglContextManager;

public class SceneFrameBuffer {

	/**
	 * A handle of 0 means not created, or already released.
	 */
	private int[] 	framebufferHandle 	= new int[1];		// this are the OpenGL Handle

	public SceneFrameBuffer() {
	}

	/**
	 * The framebuffer must be bound first, because attachments go to the currently bound
	 * GL_FRAMEBUFFER.
	 */
	public void attachRenderBuffer(SceneRenderBuffer renderBuffer) throws GlOperationException {
		// attach depth buffer
		GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, renderBuffer.getGlHandle());
		GlOperation.checkGlError("attach depth buffer to framebuffer");
	}

	public void attachTextureBuffer(SceneTexture texture) throws GlOperationException {
		// attach color buffer
    	// required a texture, that is already bind and created
		// !!! THIS IS ONLY FOR OPENGL ES 2.0 !!!
		//
		  GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture.getGlHandle(), 0);
			GlOperation.checkGlError("attach color buffer to framebuffer");
		
		
		// Check for complete Framebuffer status
		int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
		// Completeness is only checked after the color attachment, so attach the depth buffer
		// before the texture.
		if(status != GLES20.GL_FRAMEBUFFER_COMPLETE)
		{
			// The reported GL error code stands for an incomplete status and was not read from
			// glGetError.
			throw new GlOperationException("incomplete gramebuffer", GLES20.GL_INVALID_OPERATION);
		}
	}

	public void bind() throws GlOperationException {
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.getGlHandle());
		GlOperation.checkGlError("bind framebuffer");
	}

	public void detachTextureBuffer() throws GlOperationException {
		// detach texture buffer
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, 0, 0);
		GlOperation.checkGlError("detach color buffer from framebuffer");
	}

	/**
	 * Can be called repeatedly, and also before create().
	 */
	public void release() {
		// delete previous frame buffer target
		if (framebufferHandle[0] != 0) {
			GLES20.glDeleteFramebuffers(1, framebufferHandle, 0);
			framebufferHandle[0] = 0;
		}
	}
	
	public void create(EglContextManager contextManager) {
		 // Any earlier handle is overwritten without being deleted, so call release() before
		 // creating again.
		 GLES20.glGenFramebuffers(1, framebufferHandle, 0);	// generate the OpenGL Handle ids
	}

	/**
	 * Unlike the other detach, this one does not check for GL errors.
	 */
	public void detachRenderBuffer() throws GlOperationException {
		// detach depth buffer
		GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT,
										 GLES20.GL_RENDERBUFFER, 0);
	}
	
	/**
	 * only working function if the generate was done before
	 * @return the OpenGL framebuffer handle
	 */
	public int getGlHandle() {
		return this.framebufferHandle[0];
	}

	public void unbind() {
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
	}

}
