/*
 * Stand-in for the USB/UVC camera library's camera (outside code, a native UVC driver, not
 * available here). It opens on a control block, reads the frame sizes from the device's raw
 * descriptors, and keeps its controls and preview size in memory; it streams no frames.
 */
package com.melnorix.usb;

import android.graphics.SurfaceTexture;

import java.util.ArrayList;
import java.util.List;

public class UVCCamera {
	/** Camera terminal controls this stand-in keeps: AE mode, exposure, focus, iris, zoom, auto focus. */
	private static final long CTRL_SUPPORTED = 0x2L | 0x8L | 0x20L | 0x80L | 0x200L | 0x20000L;
	/** Processing unit controls it keeps (bit 31 marks these): brightness, contrast, sharpness,
	 * white balance temperature and component, gain, and their auto modes. */
	private static final long PU_SUPPORTED = 0x1L | 0x2L | 0x10L | 0x40L | 0x80L | 0x200L | 0x1000L | 0x2000L;
	private static final long PU_FLAG = 0x80000000L;

	private static final int CS_INTERFACE = 0x24;
	private static final int VS_FRAME_UNCOMPRESSED = 0x05;
	private static final int VS_FRAME_MJPEG = 0x07;

	private USBMonitor.UsbControlBlock ctrlBlock;
	private Size previewSize = new Size(640, 480);
	private IFrameCallback frameCallback;
	private SurfaceTexture previewTexture;
	private boolean previewing;

	private boolean autoFocus = true;
	private int zoom = 0;
	private int autoExposureMode = 8;
	private boolean autoWhiteBalance = true;
	private int whiteBalance = 50;
	private int brightness = 50;
	private int contrast = 50;
	private int exposure = 50;
	private int gain = 50;
	private int iris = 50;
	private int focus = 50;
	private int sharpness = 50;

	public UVCCamera() {
	}

	public synchronized void open(USBMonitor.UsbControlBlock ctrlBlock) {
		if (ctrlBlock == null || ctrlBlock.connection == null) {
			throw new IllegalStateException("device is not open");
		}
		this.ctrlBlock = ctrlBlock;
	}

	public synchronized void close() {
		stopPreview();
		ctrlBlock = null;
	}

	public synchronized void destroy() {
		close();
		frameCallback = null;
		previewTexture = null;
	}

	/**
	 * Frame sizes of one type from the video streaming descriptors: 0 for uncompressed frames,
	 * any other value for MJPEG. Null when the descriptors cannot be read.
	 */
	public synchronized List<Size> getSupportedSizeList(int type) {
		if (ctrlBlock == null) {
			return null;
		}
		byte[] desc = ctrlBlock.connection.getRawDescriptors();
		if (desc == null) {
			return null;
		}
		int subtype = type == 0 ? VS_FRAME_UNCOMPRESSED : VS_FRAME_MJPEG;
		List<Size> sizes = new ArrayList<>();
		for (int i = 0; i + 1 < desc.length; ) {
			int length = desc[i] & 0xff;
			if (length == 0) {
				break;
			}
			if (length >= 9 && i + 9 <= desc.length && (desc[i + 1] & 0xff) == CS_INTERFACE
					&& (desc[i + 2] & 0xff) == subtype) {
				int width = (desc[i + 5] & 0xff) | ((desc[i + 6] & 0xff) << 8);
				int height = (desc[i + 7] & 0xff) | ((desc[i + 8] & 0xff) << 8);
				sizes.add(new Size(width, height));
			}
			i += length;
		}
		return sizes.isEmpty() ? null : sizes;
	}

	/**
	 * Nothing to read back: the controls are held here.
	 */
	public void updateCameraParams() {
	}

	public synchronized Size getPreviewSize() {
		return previewSize;
	}

	public void setPreviewSize(int width, int height, int frameFormat) {
		setPreviewSize(width, height, 1, 30, frameFormat, 1.0f);
	}

	/**
	 * @throws IllegalArgumentException for a size the device does not list
	 */
	public synchronized void setPreviewSize(int width, int height, int minFps, int maxFps, int frameFormat, float bandwidth) {
		if (width <= 0 || height <= 0) {
			throw new IllegalArgumentException("invalid preview size " + width + "x" + height);
		}
		List<Size> sizes = getSupportedSizeList(frameFormat);
		if (sizes != null) {
			boolean found = false;
			for (Size size : sizes) {
				found |= size.width == width && size.height == height;
			}
			if (!found) {
				throw new IllegalArgumentException("unsupported preview size " + width + "x" + height);
			}
		}
		previewSize = new Size(width, height);
	}

	public synchronized void setFrameCallback(IFrameCallback callback, int pixelFormat) {
		frameCallback = callback;
	}

	public synchronized void setPreviewTexture(SurfaceTexture texture) {
		previewTexture = texture;
	}

	public synchronized void startPreview() {
		previewing = ctrlBlock != null;
	}

	public synchronized void stopPreview() {
		previewing = false;
	}

	public synchronized boolean checkSupportFlag(long flag) {
		if ((flag & PU_FLAG) != 0) {
			long bits = flag & 0x7fffffffL;
			return (bits & PU_SUPPORTED) == bits;
		}
		return (flag & CTRL_SUPPORTED) == flag;
	}

	public synchronized boolean getAutoFocus() { return autoFocus; }
	public synchronized void setAutoFocus(boolean autoFocus) { this.autoFocus = autoFocus; }
	public synchronized int getZoom() { return zoom; }
	public synchronized void setZoom(int zoom) { this.zoom = zoom; }
	public synchronized int getAutoExposureMode() { return autoExposureMode; }
	public synchronized void setAutoExposureMode(int mode) { autoExposureMode = mode; }
	public synchronized boolean getAutoWhiteBlance() { return autoWhiteBalance; }
	public synchronized void setAutoWhiteBlance(boolean autoWhiteBalance) { this.autoWhiteBalance = autoWhiteBalance; }
	public synchronized int getWhiteBlance() { return whiteBalance; }
	public synchronized void setWhiteBlance(int whiteBalance) { this.whiteBalance = whiteBalance; }
	public synchronized int getBrightness() { return brightness; }
	public synchronized void setBrightness(int brightness) { this.brightness = brightness; }
	public synchronized int getContrast() { return contrast; }
	public synchronized void setContrast(int contrast) { this.contrast = contrast; }
	public synchronized int getExposure() { return exposure; }
	public synchronized void setExposure(int exposure) { this.exposure = exposure; }
	/** Values are percent of the device's range. */
	public int getExposureMax() { return 100; }
	public int getExposureMin() { return 0; }
	public synchronized int getGain() { return gain; }
	public synchronized void setGain(int gain) { this.gain = gain; }
	public synchronized int getIris() { return iris; }
	public synchronized void setIris(int iris) { this.iris = iris; }
	public synchronized int getFocus() { return focus; }
	public synchronized void setFocus(int focus) { this.focus = focus; }
	public synchronized int getSharpness() { return sharpness; }
	public synchronized void setSharpness(int sharpness) { this.sharpness = sharpness; }
}
