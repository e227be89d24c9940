package com.peltatro.camera.capture;

import android.annotation.TargetApi;
import android.media.Image;

import com.peltatro.camera.common.AbstractReusedObjectsCache;

/**
 * Recycles HighResImage buffers for Image frames; params[0] is expected to be an
 * android.media.Image.
 */
public class HighResImageCache extends AbstractReusedObjectsCache<HighResImage> {

	/**
	 * Returns the capacity in bytes of the data inside the given image
	 */
	@TargetApi(21)
	private int getBufferCapacity(Image img) {
		Image.Plane[] planes = img.getPlanes();
		if (planes != null && planes[0].getBuffer() != null) {
			return planes[0].getBuffer().capacity();
		}
		return 0;
	}

	@TargetApi(21)
	@Override
	protected boolean canReuse(HighResImage objToRetrieve, Object... params) {
		// Use first parameter as image instance
		Image img = null;
		if (params[0] instanceof Image)
			img = (Image) params[0];
		if (img != null) {
			// Reuse requires enough capacity and the same format, e.g. a 2 MB buffer can take a
			// 1.5 MB JPEG frame but not a YUV one.
			if (objToRetrieve.getCapacity() >= getBufferCapacity(img)
					&& objToRetrieve.getImageFormat() == img.getFormat()) {
				objToRetrieve.updateImage(img);
				return true;
			}
		}
		return false;
	}

	@Override
	protected HighResImage createNewInstance(Object... params) {
		// Use first parameter as image instance
		Image img = null;
		// Returns null when params[0] is not an Image; an empty params array throws.
		if (params[0] instanceof Image)
			img = (Image) params[0];

		if (img != null) {
			return new HighResImage(img);
		}
		else
			return null;
	}
}
