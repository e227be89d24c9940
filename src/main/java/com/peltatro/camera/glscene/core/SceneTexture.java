/*
 * Owns one GL texture, either 2D or external OES, and remembers its target and size. Each create
 * goes through generate and ends with the texture unbound. bind and unbind use the remembered
 * target. release clears the handle and size and can be called more than once.
 */
package com.peltatro.camera.glscene.core;

import android.graphics.Bitmap;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import com.peltatro.camera.gl.EglContextManager;

/**
 * A GL texture: a 2D RGBA texture (from a bitmap or empty, e.g. as a framebuffer colour buffer)
 * or an external OES texture fed by a SurfaceTexture. Linear filtering, clamped edges.
 */
public class SceneTexture {

	private int[] textureHandle = new int[1];
	private int target = GLES20.GL_TEXTURE_2D;
	private int width = 0;
	private int height = 0;

	public SceneTexture() {
	}

	/**
	 * Drops any earlier texture, sets the filter and wrap parameters, and leaves the new texture
	 * bound so that the caller can upload into it.
	 */
	private void generate(int target) throws GlOperationException {
		release();
		this.target = target;
		GLES20.glGenTextures(1, textureHandle, 0);
		GlOperation.checkGlError("glGenTextures");
		GLES20.glBindTexture(target, textureHandle[0]);
		GlOperation.checkGlError("glBindTexture");
		GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(target, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GlOperation.checkGlError("glTexParameteri");
	}

	public void createExternal(EglContextManager contextManager) throws GlOperationException {
		// An external texture gets no storage here, so its width and height stay 0.
		generate(GLES11Ext.GL_TEXTURE_EXTERNAL_OES);
		GLES20.glBindTexture(target, 0);
	}

	public void create(EglContextManager contextManager, Bitmap bitmap) throws GlOperationException {
		generate(GLES20.GL_TEXTURE_2D);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		GlOperation.checkGlError("texImage2D");
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		GLES20.glBindTexture(target, 0);
	}

	public void create(EglContextManager contextManager, int width, int height) throws GlOperationException {
		generate(GLES20.GL_TEXTURE_2D);
		// Null data allocates storage without filling it, 4 bytes per texel. For example, 640x480
		// takes 1,228,800 bytes.
		GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
				GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
		GlOperation.checkGlError("glTexImage2D");
		this.width = width;
		this.height = height;
		GLES20.glBindTexture(target, 0);
	}

	/**
	 * Uploads the bitmap into the 2D texture; a bitmap of another size reallocates it.
	 */
	public void update(Bitmap bitmap) throws GlOperationException {
		bind();
		// Only a bitmap of the same size can be copied into the existing storage. A 640x480
		// texture given a 320x240 bitmap takes the other branch.
		if (bitmap.getWidth() == width && bitmap.getHeight() == height) {
			GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bitmap);
		} else {
			// Reallocates the storage at the bitmap's size and records the new size.
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
			width = bitmap.getWidth();
			height = bitmap.getHeight();
		}
		// One error check covers both paths.
		GlOperation.checkGlError("update texture");
		unbind();
	}

	public void bind() throws GlOperationException {
		// An external texture binds to the OES target, because the target was recorded in
		// generate.
		GLES20.glBindTexture(target, textureHandle[0]);
		GlOperation.checkGlError("bind texture");
	}

	public void unbind() {
		GLES20.glBindTexture(target, 0);
	}

	public void release() {
		if (textureHandle[0] != 0) {
			GLES20.glDeleteTextures(1, textureHandle, 0);
			textureHandle[0] = 0;
		}
		width = 0;
		height = 0;
	}

	public int getGlHandle() {
		return textureHandle[0];
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public boolean isExternal() {
		return target == GLES11Ext.GL_TEXTURE_EXTERNAL_OES;
	}
}
