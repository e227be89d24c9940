package com.peltatro.camera.glscene.core;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.util.Log;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Static GL helpers. All of them must run on the thread whose GL context is current.
 */
public class GlOperation {
	
    /**
     * Checks for GL errors.
     * 
     * @param op
     * @throws GlOperationException if a GL error occurred
     */
    public static void checkGlError(String op) throws GlOperationException {
        int error;
        // Only the first pending error is reported. Any further queued errors stay for the next
        // check.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
        	throw new GlOperationException(op, error);
        }
    }
    
    /**
     * Checks for GL errors.
     * 
     * @param op
     * @throws RuntimeException if a GL error occurred
     */
    public static void checkGlErrorRuntime(String op) {
        int error;
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
        	throw new RuntimeException(op + " GLError: 0x" + Integer.toHexString(error));
        }
    }
	
    /**
     * Saves the current frame to a PNG file. 
     */
    public static void saveFrame(String outFile, int width, int height) {
        try {
            // glReadPixels fills in a "direct" ByteBuffer with what is essentially big-endian RGBA
            // data (i.e. a byte of red, followed by a byte of green...).  While the Bitmap
            // constructor that takes an int[] wants little-endian ARGB (blue/red swapped), the
            // Bitmap "copy pixels" method wants the same format GL provides.
            //
            // Making this even more interesting is the upside-down nature of GL, which means
            // our output will look upside down relative to what appears on screen if the
            // typical GL conventions are used.
        	
        	java.nio.ByteBuffer buf = java.nio.ByteBuffer.allocateDirect(width * height * 4);
            // The byte order does not change the RGBA byte layout that glReadPixels writes. It
            // only affects views made from the buffer.
            buf.order(java.nio.ByteOrder.LITTLE_ENDIAN);	// important, otherwise big endian!!!
            GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, buf);
            // Rewind is needed because copyPixelsFromBuffer reads from the current position.
            buf.rewind();

            FileOutputStream bos = null;
            try {
                bos = new FileOutputStream(outFile);
                Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bmp.copyPixelsFromBuffer(buf);
                // The quality value 90 is ignored for lossless PNG.
                bmp.compress(Bitmap.CompressFormat.PNG, 90, bos);
                bmp.recycle();
            } catch (IOException ioex) {
            	throw new RuntimeException("Failed to write file "+outFile, ioex);
            } finally {
                if (bos != null) {
					try {
						bos.close();
					} catch (IOException ioex) {
						throw new RuntimeException("Failed to close file "+outFile, ioex);
					}
	            }
	        }
	        Log.d("GlOperation", "Saved "+width+"x"+height+" frame as '"+outFile+"'");
        }
        catch(Throwable th) {
        	// rethrow the original throwable unchanged
        	throw sneakyThrow(th);
		}
    }
    
    /**
     * Saves the current frame to a image buffer.
     */
    public static void saveFrameToBuffer(java.nio.ByteBuffer outBuffer, int width, int height) {
    	// outBuffer must hold at least width*height*4 bytes from its position.
    	GLES20.glReadPixels(0, 0, width, height, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, outBuffer);
        (outBuffer).rewind();
    }
    

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable checkedExceptionToThrow) throws T {
    	// The unchecked cast erases to Throwable, so a checked exception is rethrown without being
    	// wrapped or declared.
    	throw (T)checkedExceptionToThrow;
    }
    
}
