package com.peltatro.camera.session.glscene;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.peltatro.camera.glscene.core.GlOperationException;
import com.peltatro.camera.glscene.core.SceneMesh;
import com.peltatro.camera.glscene.core.SceneMeshProgramCamDistFactorExt;
import com.peltatro.camera.glscene.core.SceneTexture;
import com.peltatro.camera.glscene.core.ViewParams;

/**
 * Quad showing the external camera texture. It lies in the z = 0 plane, 2 units in front of the
 * eye of the camera view params, and is scaled to fill a frustum of ±1 at the near plane 1.
 */
public class CameraViewFinder extends SceneMesh {
	/**
	 * V grows with Y, so V = 0 lies on the bottom edge of the quad.
	 */
	private static final float[] VERTEX_DATA =
	{
		//X      Y        Z      U      V
		-1.0f,-1.0f,     0.0f,   0.0f,  0.0f,
		1.0f,-1.0f,      0.0f,   1.0f,  0.0f,
		-1.0f,1.0f,      0.0f,   0.0f,  1.0f,
		1.0f,1.0f,       0.0f,   1.0f,  1.0f
	};

	public CameraViewFinder() {
		super(VERTEX_DATA);
	}

	/**
	 * Sets the placement of the quad before the rotation and flips are applied.
	 */
	protected void setupModelMatrix(float[] modelMatrix) {
		Matrix.setIdentityM(modelMatrix, 0);
		// Scale 2 makes the quad span ±2; seen from 2 units away, that is ±1 at distance 1, the
		// full frustum.
		Matrix.scaleM(modelMatrix, 0, 2.0f, 2.0f, 1.0f);
	}

	/**
	 * @param rotation	rotation of the picture in degrees, about the view axis
	 * @param mirrored	mirrors the picture horizontally (front camera)
	 * @param inverted	flips the picture vertically
	 */
	public void draw(SceneMeshProgramCamDistFactorExt program, SceneTexture texture, ViewParams viewParams,
					 int rotation, boolean mirrored, boolean inverted) throws GlOperationException {
		float[] modelMatrix = getModelMatrix();
		setupModelMatrix(modelMatrix);
		// The rotation and flips act on the vertices before setupModelMatrix's scale and shift, so
		// the picture turns and flips about its own centre.
		Matrix.rotateM(modelMatrix, 0, rotation, 0.0f, 0.0f, 1.0f);
		// -1 on X mirrors the picture and -1 on Y flips it.
		Matrix.scaleM(modelMatrix, 0, mirrored ? -1.0f : 1.0f, inverted ? -1.0f : 1.0f, 1.0f);

		program.use();
		program.setActiveTexture(GLES20.GL_TEXTURE0);
		// Fully opaque: the view finder is the base picture.
		setTransparency(1.0f);
		// The texture is bound on the unit just made active.
		texture.bind();
		callShaderProgram(program, viewParams.getViewMatrix(), viewParams.getProjectionMatrix(), viewParams.getTextureSTMatrix());
		texture.unbind();
	}
}
