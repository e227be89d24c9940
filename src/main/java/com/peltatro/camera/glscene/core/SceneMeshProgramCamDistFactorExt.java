package com.peltatro.camera.glscene.core;

/**
 * The same program for an external OES texture, such as a camera SurfaceTexture.
 */
public class SceneMeshProgramCamDistFactorExt extends SceneMeshProgramCamDistFactor {
	private static final String FRAGMENT_SHADER_SOURCE =
			"#extension GL_OES_EGL_image_external : require\n" +
			"precision mediump float;\n" +
			"uniform samplerExternalOES sTextureUnit;\n" +
			"uniform float uGlobalTransparency;\n" +
			"uniform float uCamDistTranspFactor;\n" +
			"varying vec2 vTextureCoord;\n" +
			"varying vec4 vInCamPosition;\n" +
			"void main() {\n" +
			"    vec4 color = texture2D(sTextureUnit, vTextureCoord);\n" +
			"    float distance = length(vInCamPosition.xyz);\n" +
			"    color.a = color.a * uGlobalTransparency / (1.0 + uCamDistTranspFactor * distance);\n" +
			"    gl_FragColor = color;\n" +
			"}\n";

	public SceneMeshProgramCamDistFactorExt() {
	}

	@Override
	protected String getFragmentShaderSource() {
		return FRAGMENT_SHADER_SOURCE;
	}
}
