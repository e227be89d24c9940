/*
 * Builds and drives a textured mesh shader whose fragment alpha fades with distance from the
 * camera. The vertex shader moves each vertex into camera space with the MV matrix, and the
 * fragment shader takes the length of that position as the distance. create compiles both shaders
 * through the base class and then looks up the attribute and uniform handles. The two setters
 * write uniforms of the current program. Subclasses swap the fragment shader by overriding
 * getFragmentShaderSource, which create calls.
 */
package com.peltatro.camera.glscene.core;

import android.opengl.GLES20;

import com.peltatro.camera.gl.EglContextManager;

/**
 * Textured mesh program with a global transparency and a camera-distance transparency factor:
 * alpha = texture alpha * transparency / (1 + factor * distance from the camera). A factor of 0
 * leaves only the global transparency.
 */
public class SceneMeshProgramCamDistFactor extends SceneMeshProgramBase {
	/**
	 * The texture coordinate goes through the ST matrix, and only its xy is kept.
	 */
	protected static final String VERTEX_SHADER_SOURCE =
			"uniform mat4 uMVPMatrix;\n" +
			"uniform mat4 uMVMatrix;\n" +
			"uniform mat4 uSTMatrix;\n" +
			"attribute vec4 aPosition;\n" +
			"attribute vec4 aTextureCoord;\n" +
			"varying vec2 vTextureCoord;\n" +
			"varying vec4 vInCamPosition;\n" +
			"void main() {\n" +
			"    vInCamPosition = uMVMatrix * aPosition;\n" +
			"    vTextureCoord = (uSTMatrix * aTextureCoord).xy;\n" +
			"    gl_Position = uMVPMatrix * aPosition;\n" +
			"}\n";

	private static final String FRAGMENT_SHADER_SOURCE = fragmentShaderSource("", "sampler2D");

	/**
	 * The fragment shader over the given sampler type, after the given extension line (if any).
	 */
	protected static String fragmentShaderSource(String extension, String samplerType) {
		// GLSL ES requires an #extension directive before any other code, so the extension line is
		// prepended. Worked example: factor 0.5 at distance 2 gives alpha times transparency
		// divided by 2.
		return extension +
				"precision mediump float;\n" +
				"uniform " + samplerType + " sTextureUnit;\n" +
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
	}

	/**
	 * These stay -1 until create runs. GL ignores glUniform1f on location -1, so calling a setter
	 * before create has no effect.
	 */
	private int muGlobalTransparencyHandle = -1;
	private int muCamDistTranspFactorHandle = -1;

	public SceneMeshProgramCamDistFactor() {
	}

	protected String getFragmentShaderSource() {
		return FRAGMENT_SHADER_SOURCE;
	}

	public int create(EglContextManager contextManager) throws GlOperationException {
		// If the base create returns zero or less, that value is passed back and no handles are
		// looked up. On success this method returns 0, not the program id.
		int program = create(contextManager, VERTEX_SHADER_SOURCE, getFragmentShaderSource());
		if (program <= 0)
			return program;

		assignPositionHandle("aPosition");
		assignTextureCoordHandle("aTextureCoord");
		assignMVPMatrixHandle("uMVPMatrix");
		assignMVMatrixHandle("uMVMatrix");
		assignSTMatrixHandle("uSTMatrix");
		assignTextureUniformHandle("sTextureUnit");
		// mProgram is the program the base create just linked.
		muGlobalTransparencyHandle = GLES20.glGetUniformLocation(mProgram, "uGlobalTransparency");
		muCamDistTranspFactorHandle = GLES20.glGetUniformLocation(mProgram, "uCamDistTranspFactor");
		return 0;
	}

	/**
	 * The program must be in use.
	 */
	@Override
	public void setGlobalTransparency(float alpha) {
		GLES20.glUniform1f(muGlobalTransparencyHandle, alpha);
	}

	@Override
	public void setCamDistTransparencyFactor(float factor) {
		GLES20.glUniform1f(muCamDistTranspFactorHandle, factor);
	}
}
