/*
 * Builds and holds a GLES 2.0 shader program together with the locations of its matrix uniforms,
 * texture uniform and vertex attributes. create compiles both sources through loadShader, then
 * attaches and links them. After that the assign methods look up locations by name, and the
 * getters hand them to drawing code such as SceneMesh, which calls use first. release deletes the
 * program and both shaders. Every call needs a current GL context.
 */
package com.peltatro.camera.glscene.core;

import android.opengl.GLES20;
import android.util.Log;

import com.peltatro.camera.gl.EglContextManager;

public class SceneMeshProgramBase {

	/**
	 * GL program id, 0 until glCreateProgram returns one.
	 */
	protected int mProgram = 0;
	protected int mVertexShader		= 0;
	protected int mFragmentShader	= 0;

	/**
	 * Uniform locations filled by the assign methods; GL gives -1 for a name the linked program
	 * lacks.
	 */
	protected int muMVPMatrixHandle 	= -1;
	protected int muMVMatrixHandle;
	protected int muSTMatrixHandle 		= -1;
	protected int muTextureUniformHandle	= -1;

	/**
	 * Attribute locations passed to glVertexAttribPointer.
	 */
	protected int maPositionHandle 		= -1;
	protected int maTextureCoordHandle 	= -1;


	public SceneMeshProgramBase() {
	}


	/**
	 * The fragment shader is compiled before the vertex shader. A compile failure yields a 0
	 * shader, not an exception. A link failure is only logged, and the program is deleted.
	 */
	protected int create(EglContextManager contextManager, String vertexShader, String fragmentShader) throws GlOperationException {
		
		// create program and shader
		mProgram = 0;
		mFragmentShader = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
		mVertexShader 	= loadShader(GLES20.GL_VERTEX_SHADER, vertexShader);
		
		mProgram = GLES20.glCreateProgram();
		// glCreateProgram returns 0 on failure.
		if (mProgram == 0) {
			throw new GlOperationException("glCreateProgram", -1);
		}
        if (mProgram != 0) {
            GLES20.glAttachShader(mProgram, mVertexShader);
            GlOperation.checkGlError("glAttachShader: vertex");
            GLES20.glAttachShader(mProgram, mFragmentShader);
            GlOperation.checkGlError("glAttachShader : fragment");

            GLES20.glLinkProgram(mProgram);
            int[] linkStatus = new int[1];
            // Link status must be read back because a failed link does not raise a glGetError
            // code.
            GLES20.glGetProgramiv(mProgram, GLES20.GL_LINK_STATUS, linkStatus, 0);
            if (linkStatus[0] != GLES20.GL_TRUE) {
                Log.e("SceneMeshProgramBase", "Could not link program: ");
                Log.e("SceneMeshProgramBase", GLES20.glGetProgramInfoLog(mProgram));
                GLES20.glDeleteProgram(mProgram);
            }
        }
		
		return mProgram;
	}


	/**
	 * Returns the shader id, or 0 after logging and deleting the shader when compilation fails;
	 * only errors from creating or sourcing it throw.
	 */
	protected int loadShader(int shaderType, String source) throws GlOperationException {
		int shader = GLES20.glCreateShader(shaderType);
		GlOperation.checkGlError("glCreateShader type=" + shaderType);
		GLES20.glShaderSource(shader, source);
		GlOperation.checkGlError("glShaderSource");
		GLES20.glCompileShader(shader);
		int[] compiled = new int[1];
		GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
		if (compiled[0] == 0) {
			Log.e("SceneMeshProgramBase", "Could not compile shader " + shaderType + ":");
			Log.e("SceneMeshProgramBase", " " + GLES20.glGetShaderInfoLog(shader));
			GLES20.glDeleteShader(shader);
			shader = 0;
		}
		return shader;

	}

	/**
	 * Deletes each non-zero id; the fields keep their values.
	 */
	public void release() {

		if (mProgram != 0) {
			GLES20.glDeleteProgram(mProgram);
		}
		if (mVertexShader != 0) {
			GLES20.glDeleteShader(mVertexShader);
		}
		if (mFragmentShader != 0) {
			GLES20.glDeleteShader(mFragmentShader);
		}
	}

	/**
	 * Does nothing in this class; SceneMesh calls it and setGlobalTransparency before every draw.
	 */
	public void setCamDistTransparencyFactor(float factor) {
	}

	public void setGlobalTransparency(float alpha) {
	}

	/**
	 * activates the given texture unit and binds it to the texture uniform
	 * 
	 * @param textureUnit	texture unit (GL_TEXTURE0 + n)
	 */
	public void setActiveTexture(int textureUnit) {

		// The sampler uniform takes a unit index, so GL_TEXTURE0 is subtracted: GL_TEXTURE0 + 2
		// gives 2. The program must already be in use.
		GLES20.glActiveTexture(textureUnit);
        GLES20.glUniform1i(getTextureUniformHandle(), textureUnit - GLES20.GL_TEXTURE0);

	}

	/**
	 * glUseProgram
	 * 
	 * @throws GlOperationException
	 */
	public void use() throws GlOperationException {
		
		// Must come before any glUniform call, since those act on the program in use.
		GLES20.glUseProgram(getGlHandle());
		GlOperation.checkGlError("use shader program");
	}

	/**
	 * Valid only after create has linked the program.
	 */
	protected void assignMVMatrixHandle(String name) {
		muMVMatrixHandle = GLES20.glGetUniformLocation(mProgram, name);
	}

	protected void assignMVPMatrixHandle(String name) {
		muMVPMatrixHandle = GLES20.glGetUniformLocation(mProgram, name);
	}

	protected void assignPositionHandle(String name) {
		maPositionHandle = GLES20.glGetAttribLocation(mProgram, name);
	}
	
	protected void assignSTMatrixHandle(String name) {
		muSTMatrixHandle = GLES20.glGetUniformLocation(mProgram, name);
	}

	protected void assignTextureCoordHandle(String name) {
		maTextureCoordHandle = GLES20.glGetAttribLocation(mProgram, name);
	}

	protected void assignTextureUniformHandle(String name) {
		muTextureUniformHandle = GLES20.glGetUniformLocation(mProgram, name);
	}

	public int getGlHandle() {
		return mProgram;
	}

	public int getMVMatrixHandle() {
		return muMVMatrixHandle;
	}

	public int getMVPMatrixHandle() {
		return muMVPMatrixHandle;
	}

	public int getPositionHandle() {
		return maPositionHandle;
	}

	public int getSTMatrixHandle() {
		return muSTMatrixHandle;
	}

	public int getTextureCoordHandle() {
		return maTextureCoordHandle;
	}

	public int getTextureUniformHandle() {
		return muTextureUniformHandle;
	}
}
