/*
 * Checked exception for a failed GL step, keeping the step name and numeric GL error for callers
 * and in its message.
 */
package com.peltatro.camera.glscene.core;

public class GlOperationException extends Exception {
	private String operation;
	private int glError;

	public GlOperationException(String operation, int glError) {
		super("GlOperation: "+operation+". GlError = "+glError);
		this.operation = operation;
		this.glError = glError;
	}
	
	public int getGlError() { return glError; }
	public String getOperation() { return operation; }
}
