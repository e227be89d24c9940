/*
 * Serves a JPEG file from disk as if it were a camera capture. takePicture loads the file into a
 * HighResImage, sets the yaw, pitch and half-FOV tangents given to the constructor, and hands the
 * image to the listener on a new thread.
 */
package com.peltatro.camera.capture;

import java.io.File;

public class HighResCaptureDeviceFile implements HighResCaptureDevice {
	private File file;
	private float yaw, pitch, focalLength, hFOVTanBy2, vFOVTanBy2;

	public HighResCaptureDeviceFile(String fileName, float focalLength,
			float hFOVTanBy2, float vFOVTanBy2, float yaw, float pitch) {
		try {
			file = new File(fileName);
		} catch (Exception e) {
			e.printStackTrace();
		}
		this.focalLength = focalLength;
		this.hFOVTanBy2 = hFOVTanBy2;
		this.vFOVTanBy2 = vFOVTanBy2;
		this.yaw = yaw;
		this.pitch = pitch;
	}

	public boolean takePicture(final HighResCaptureDeviceListener l,
			final Object userData) {
		// file stays null when the File constructor threw, so the listener gets a null image at
		// once, on the calling thread.
		if (file == null) {
			l.onHighResImageCaptured(null, userData);
			return false;
		}
		final HighResImage image = new HighResImage();
		image.loadFromJpeg(file);
		image.setPitch(pitch);
		image.setYaw(yaw);
		image.setHFOVTanBy2(hFOVTanBy2);
		image.setVFOVTanBy2(vFOVTanBy2);
		// Simulate clicking image
		(new Thread(new Runnable() {
			public void run() {
				if (l != null)
					l.onHighResImageCaptured(image, userData);
			}
		})).start();
		return false;
	}

	@Override
	public boolean cancel() {
		// Not used
		return false;
	}
}
