package com.peltatro.camera.glscene.core;

import android.opengl.Matrix;

/**
 * View, projection and texture (ST) matrices of one view. The getters return the live arrays,
 * which callers fill in place; all three start as identity.
 */
public class ViewParams {
	/**
	 * Column-major 4x4 matrices as android.opengl.Matrix uses them. The arrays are final, so the
	 * references handed out stay valid.
	 */
	private final float[] viewMatrix = new float[16];
	private final float[] projectionMatrix = new float[16];
	private final float[] textureSTMatrix = new float[16];

	public ViewParams() {
		Matrix.setIdentityM(viewMatrix, 0);
		Matrix.setIdentityM(projectionMatrix, 0);
		Matrix.setIdentityM(textureSTMatrix, 0);
	}

	public float[] getViewMatrix() {
		return viewMatrix;
	}

	public float[] getProjectionMatrix() {
		return projectionMatrix;
	}

	public float[] getTextureSTMatrix() {
		return textureSTMatrix;
	}
}
