package com.peltatro.camera.session.frame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * One grabbed RGBA_8888 frame: 4 bytes per pixel in a direct buffer of width*height*4 bytes,
 * rows bottom-up as glReadPixels writes them. Frames are pooled, so equality is identity.
 */
public class CamCaptureFrame {
	private final int width;
	private final int height;
	private final ByteBuffer pixelsDataRgba;
	/**
	 * Set by whoever fills the pixels; it is 0 until then.
	 */
	private long timestampNano;

	public CamCaptureFrame(int width, int height) {
		this.width = width;
		this.height = height;
		// Native byte order. For example, 640 x 480 takes 640 * 480 * 4 = 1,228,800 bytes. The
		// product is computed as an int.
		pixelsDataRgba = ByteBuffer.allocateDirect(width * height * 4).order(ByteOrder.nativeOrder());
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/** A duplicate of the pixel buffer, so every reader starts at the frame's first pixel. */
	public ByteBuffer getPixelsDataRgba() {
		// duplicate() does not keep the byte order, hence order(). The content is shared, so
		// writes through the copy change the frame.
		return pixelsDataRgba.duplicate().order(pixelsDataRgba.order());
	}

	public long getTimestampNano() {
		return timestampNano;
	}

	public void setTimestampNano(long timestampNano) {
		this.timestampNano = timestampNano;
	}
}
