package com.peltatro.camera.session.frame;

/**
 * Hands out frames of a requested size and takes back frames that are no longer used.
 */
public interface CamCaptureFramesProvider {
	CamCaptureFrame getFrame(int requestedWidth, int requestedHeight);
	/**
	 * A frame handed back may be given out again by getFrame.
	 */
	void utilize(CamCaptureFrame frame);
}
