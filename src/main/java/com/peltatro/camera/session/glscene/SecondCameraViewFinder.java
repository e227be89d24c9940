package com.peltatro.camera.session.glscene;

import android.opengl.Matrix;

/**
 * View finder of the second camera: a quarter-size picture in the corner, drawn a little nearer
 * to the eye than the main view finder so that it stays on top.
 */
public class SecondCameraViewFinder extends CameraViewFinder {

	public SecondCameraViewFinder() {
		super();
	}

	@Override
	protected void setupModelMatrix(float[] modelMatrix) {
		Matrix.setIdentityM(modelMatrix, 0);
		// The shift applies after the half scale, so the quad covers x and y from 0.5 to 1.5 at z
		// -0.1.
		Matrix.translateM(modelMatrix, 0, 1.0f, 1.0f, -0.1f);
		Matrix.scaleM(modelMatrix, 0, 0.5f, 0.5f, 1.0f);
	}
}
