/*
 * A pool of capture frames keyed by width and height. Frames handed back through utilize are
 * parked and later reused by getFrame.
 */
package com.peltatro.camera.session.frame;

import com.peltatro.camera.common.AbstractReusedObjectsCache;

/**
 * Pool of capture frames: a parked frame is reused for a request of the same size.
 */
public class CamCaptureFrameCache extends AbstractReusedObjectsCache<CamCaptureFrame> implements CamCaptureFramesProvider {

	@Override
	public CamCaptureFrame getFrame(int requestedWidth, int requestedHeight) {
		// Width and height travel as params[0] and params[1]; canReuse and createNewInstance read
		// them in that order.
		return pick(requestedWidth, requestedHeight);
	}

	@Override
	public void utilize(CamCaptureFrame frame) {
		// A null frame is ignored rather than parked.
		if (frame != null) {
			park(frame);
		}
	}

	@Override
	protected boolean canReuse(CamCaptureFrame frame, Object... params) {
		return frame.getWidth() == (Integer) params[0] && frame.getHeight() == (Integer) params[1];
	}

	@Override
	protected CamCaptureFrame createNewInstance(Object... params) {
		return new CamCaptureFrame((Integer) params[0], (Integer) params[1]);
	}
}
