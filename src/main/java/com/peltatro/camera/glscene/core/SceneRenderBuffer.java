/*
 * Owns one GL depth renderbuffer of a given size. create releases any earlier buffer first, so
 * calling it again with a new size does not leak the old one. release clears the handle and the
 * size, so calling it twice is harmless. The current GL context must be the one the buffer was
 * created in.
 */
package com.peltatro.camera.glscene.core;

import android.opengl.GLES20;

import com.peltatro.camera.gl.EglContextManager;

/**
 * A 16-bit depth render buffer, attached to a SceneFrameBuffer.
 */
public class SceneRenderBuffer {

	private int[] renderBufferHandle = new int[1];
	private int width = 0;
	private int height = 0;

	public SceneRenderBuffer() {
	}

	public void create(EglContextManager contextManager, int width, int height) throws GlOperationException {
		release();
		GLES20.glGenRenderbuffers(1, renderBufferHandle, 0);
		GlOperation.checkGlError("glGenRenderbuffers");
		GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, renderBufferHandle[0]);
		GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);
		GlOperation.checkGlError("glRenderbufferStorage");
		// Restores the binding to none, so later renderbuffer calls cannot change this buffer by
		// accident.
		GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);
		this.width = width;
		this.height = height;
	}

	public void bind() throws GlOperationException {
		GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, renderBufferHandle[0]);
		GlOperation.checkGlError("bind render buffer");
	}

	public void unbind() {
		GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);
	}

	public void release() {
		// A handle of 0 means nothing is allocated.
		if (renderBufferHandle[0] != 0) {
			GLES20.glDeleteRenderbuffers(1, renderBufferHandle, 0);
			renderBufferHandle[0] = 0;
		}
		width = 0;
		height = 0;
	}

	public int getGlHandle() {
		return renderBufferHandle[0];
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
