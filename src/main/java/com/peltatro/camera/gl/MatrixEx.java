package com.peltatro.camera.gl;

/**
 * Static helpers for float matrices in column-major layout, with translation at indices 12 to 14.
 */
public class MatrixEx {

	/**
	 * returns the Azimuth of the given matrix, computed with atan2 from two of its elements.
	 *
	 * @param 	matrix	a 4x4 (16 values) or 3x3 (9 values) matrix
	 * @return	the azimuth value in degree, or 0.0f if the matrix has another size
	 *
	 */
	public static float getAzimuth(float[] matrix) {

		double res = 0.0;
		// Only 16- or 9-element arrays are handled. A null array throws on length.
		if (matrix.length == 16)
			res =  Math.atan2(matrix[5], matrix[1]);
		else
		if (matrix.length == 9)
			res =  Math.atan2(matrix[4], matrix[1]);
		else
			return 0.0f;

		// Radians to degrees: atan2(1, 0) = pi/2 gives 90.
		float resInDegree = (float)((float)res * 180.0f / Math.PI);
		return resInDegree;
	}

	/**
	 * Sets the matrix src correct values to matrix.
	 * To be sure that no pointers will be copied it does a loop and sets every value one by one.
	 *
	 * The matrix dest and the matrix src have to have the correct and same size!
	 *
	 * @param dest
	 * @param src
	 *
	 * @return	the return value (true/false) describes if the method was successful or not.
	 */
	public static boolean setMatrix(float[] dest, float[] src) {

		if (dest == null) return false;
		if (src == null) return false;
		// Arrays of different length are rejected and dest is left unchanged.
		if (dest.length != src.length)
			return false;

		for(int i = 0; i < src.length; i++)
			dest[i] = src[i];	// no pointer set, only values set!

		return true;
	}

	/**
	 * No bounds check: the scale and translation getters need a 16-element array, and indices 12
	 * to 14 fail on a 3x3.
	 */
	public static float getScaleX(float[] matrix) {
		return matrix[0];
	}

	public static float getScaleY(float[] matrix) {
		return matrix[5];
	}

	public static float getScaleZ(float[] matrix) {
		return matrix[10];
	}

	public static float getTranslationX(float[] matrix) {
		return matrix[12];
	}

	public static float getTranslationY(float[] matrix) {
		return matrix[13];
	}

	public static float getTranslationZ(float[] matrix) {
		return matrix[14];
	}
}
