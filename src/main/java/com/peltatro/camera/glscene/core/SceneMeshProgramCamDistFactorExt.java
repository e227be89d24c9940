package com.peltatro.camera.glscene.core;

/**
 * The same program for an external OES texture, such as a camera SurfaceTexture.
 */
public class SceneMeshProgramCamDistFactorExt extends SceneMeshProgramCamDistFactor {
	/**
	 * The directive comes first so that samplerExternalOES is known when the body compiles.
	 */
	private static final String FRAGMENT_SHADER_SOURCE = fragmentShaderSource(
			"#extension GL_OES_EGL_image_external : require\n", "samplerExternalOES");

	public SceneMeshProgramCamDistFactorExt() {
	}

	@Override
	protected String getFragmentShaderSource() {
		return FRAGMENT_SHADER_SOURCE;
	}
}
