package com.peltatro.camera.glscene.core;

import android.opengl.GLES20;
import android.opengl.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class SceneMesh {

	public static final int 		FLOAT_SIZE_BYTES 					= 4;
	/**
	 * Interleaved vertex layout: x, y, z, u, v, which is 5 floats or 20 bytes per vertex.
	 */
	public static final int 		TRIANGLE_VERTICES_DATA_STRIDE_BYTES = 5 * FLOAT_SIZE_BYTES;
	public static final int 		TRIANGLE_VERTICES_DATA_POS_OFFSET 	= 0;
	/**
	 * Offsets are in floats, not bytes, because they set a FloatBuffer position.
	 */
	public static final int 		TRIANGLE_VERTICES_DATA_UV_OFFSET 	= 3;

	private float [] 				modelMatrix 						= new float[16];
	private float [] 				worldMatrix 						= new float[16];
	/**
	 * Scratch matrices reused on every draw. The getters return the live arrays.
	 */
	private float [] 				modelViewProjMatrix					= new float[16];	// fastness only
	private float [] 				modelViewMatrix						= new float[16];	// fastness only

	private FloatBuffer triangleVertices;

	public SceneMesh() {
		Matrix.setIdentityM(modelMatrix, 0);
		Matrix.setIdentityM(worldMatrix, 0);
	}

	public SceneMesh(float[] mesh) {
		this();	// set identity
		setVertices(mesh);
	}
	
	
	/**
	 * camera distance transparency factor, passed to the used MeshProgram
	 */
	private float 					cameraDistanceTranspFactor			= 0.0f;

	/**
	 * Every mesh can have a specified transparency.
	 *
	 * this property is passed to the Used MeshProgram and used global
	 */
	private float 					transparency 						= 1.0f;	// no transparency

	/**
	 * prepares the shader program and draws the mesh as a triangle strip array
	 */
	public void callShaderProgram(SceneMeshProgramBase program, float[] viewMatrix, float[] projMatrix, float[] stMatrix) throws GlOperationException {
		prepareShaderProgram(program, viewMatrix, projMatrix, stMatrix);
		// Always draws 4 vertices, so the vertex data must hold at least 20 floats, such as a
		// quad.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
		GlOperation.checkGlError("glDrawArrays");
	}
	
	/**
	 * activates the program and sets the vertex attributes and matrix uniforms of the mesh
	 */
	public void prepareShaderProgram(SceneMeshProgramBase program, float[] viewMatrix, float[] projMatrix, float[] stMatrix) throws GlOperationException {

		// triangleVertices must already be set, or the position call below throws.
		if (program == null)
			throw new GlOperationException("invalid parameter", -1);
		
		program.use();
		//
		program.setGlobalTransparency(transparency);
		// The base program ignores these values. Subclasses decide what to do with them.
		program.setCamDistTransparencyFactor(cameraDistanceTranspFactor);

		triangleVertices.position(TRIANGLE_VERTICES_DATA_POS_OFFSET);
        // The buffer position decides which attribute this pointer starts at, so it must be set
        // before each glVertexAttribPointer.
        GLES20.glVertexAttribPointer(program.getPositionHandle(), 3, GLES20.GL_FLOAT, false, TRIANGLE_VERTICES_DATA_STRIDE_BYTES, triangleVertices);
        GlOperation.checkGlError("glVertexAttribPointer maPosition");
        GLES20.glEnableVertexAttribArray(program.getPositionHandle());
        GlOperation.checkGlError("glEnableVertexAttribArray maPositionHandle");

        triangleVertices.position(TRIANGLE_VERTICES_DATA_UV_OFFSET);
        GLES20.glVertexAttribPointer(program.getTextureCoordHandle(), 2, GLES20.GL_FLOAT, false, TRIANGLE_VERTICES_DATA_STRIDE_BYTES, triangleVertices);
        GlOperation.checkGlError("glVertexAttribPointer maTextureCoordHandle");
        GLES20.glEnableVertexAttribArray(program.getTextureCoordHandle());
        GlOperation.checkGlError("glEnableVertexAttribArray maTextureCoordHandle");

		Matrix.setIdentityM(modelViewMatrix, 0);
		Matrix.setIdentityM(modelViewProjMatrix, 0);

		// Result is view * world * model, so the model transform is applied first and the view
		// last.
		// No product is written over one of its operands; modelViewProjMatrix holds W * M meanwhile.
		Matrix.multiplyMM(modelViewProjMatrix, 0, worldMatrix, 0, modelMatrix, 0);	// calc the model view matrix
		Matrix.multiplyMM(modelViewMatrix, 0, viewMatrix, 0, modelViewProjMatrix, 0);

		// With the projection applied last this is P * V * W * M.
		Matrix.multiplyMM(modelViewProjMatrix, 0, projMatrix, 0, modelViewMatrix, 0);
		
		GLES20.glUniformMatrix4fv(program.getMVPMatrixHandle(), 1, false, modelViewProjMatrix, 0);
		GLES20.glUniformMatrix4fv(program.getMVMatrixHandle(), 1, false, modelViewMatrix, 0);
		
		// stMatrix must have 16 elements and is uploaded unchanged.
		GLES20.glUniformMatrix4fv(program.getSTMatrixHandle(), 1, false, stMatrix, 0);
	}
	
	/**
	 * always direct buffers
	 * 
	 * @param vertexArray
	 */
	public void setVertices(float[] vertexArray) {
		
		if (vertexArray == null) return;
		
		// Direct native-order storage is needed so GL can read the data in place. A null array
		// leaves the old vertices.
		triangleVertices = ByteBuffer.allocateDirect(vertexArray.length *FLOAT_SIZE_BYTES).order(ByteOrder.nativeOrder()).asFloatBuffer();
        triangleVertices.put(vertexArray).position(0);
	}

	public float getCameraDistanceTranspFactor() {
		return cameraDistanceTranspFactor;
	}

	public float[] getModelMatrix() {
		return modelMatrix;
	}

	public float[] getModelViewMatrix() {
		return modelViewMatrix;
	}

	public float[] getModelViewProjMatrix() {
		return modelViewProjMatrix;
	}

	public float getTransparency() {
		return transparency;
	}

	public FloatBuffer getTriangleVertices() {
		return triangleVertices;
	}

	public FloatBuffer getVertices() {
		return triangleVertices;
	}

	public float[] getWorldMatrix() {
		return worldMatrix;
	}

	public void moveBy(float tx, float ty, float tz)
	{
		// Concatenates onto the current world matrix, so moves add up: moveBy(1,0,0) twice gives
		// x+2.
		Matrix.translateM(worldMatrix, 0, tx, ty, tz);
	}

	public void setCameraDistanceTranspFactor(float cameraDistanceTranspFactor) {
		this.cameraDistanceTranspFactor = cameraDistanceTranspFactor;
	}

	public void setModelViewMatrix(float[] modelViewMatrix) {
		// Replaces the internal scratch array with the caller's array, and the next draw writes
		// into it.
		this.modelViewMatrix = modelViewMatrix;
	}

	public void setModelViewProjMatrix(float[] modelViewProjMatrix) {
		this.modelViewProjMatrix = modelViewProjMatrix;
	}

	public void setTransparency(float transparency) {
		this.transparency = transparency;
	}

	public void setTriangleVertices(FloatBuffer triangleVertices) {
		this.triangleVertices = triangleVertices;
	}
}
