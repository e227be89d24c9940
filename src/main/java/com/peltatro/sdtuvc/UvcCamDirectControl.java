/*
 * Maps the session's generic camera controls onto one UVCCamera fixed at construction. Getters and
 * setters pass straight through, and support queries return checkSupportFlag for fixed masks. With
 * a null camera every method returns 0, false or 100 (white balance), or does nothing.
 * Auto-exposure modes are translated both ways between SDT_AE_MODE flags and device bits.
 * UvcCamDevice creates a new instance for each camera it opens.
 */
package com.peltatro.sdtuvc;

import com.melnorix.usb.UVCCamera;
import com.peltatro.camera.session.ICamDeviceDirectControl;

public class UvcCamDirectControl implements ICamDeviceDirectControl {
	private UVCCamera camera;

	public UvcCamDirectControl(UVCCamera camera) {
		this.camera = camera;
	}

	@Override
	public int getAutoExposureMode() {
		if (this.camera == null) {
			return 0;
		}
		int cval = camera.getAutoExposureMode();
		int val = 0;
		if ((cval&1) != 0) {
			val |= SDT_AE_MODE_MANUAL;
		}
		if ((cval&8) != 0) {
			val |= SDT_AE_MODE_APERTURE_PRIORITY;
		}
		if ((cval&4) != 0) {
			val |= SDT_AE_MODE_SHUUTER_PRIORITY;
		}
		return val;
	}

	@Override
	public boolean getAutoFocus() {
		if (this.camera == null) {
			return false;
		}
		return camera.getAutoFocus();
	}

	@Override
	public boolean getAutoWhiteBalance() {
		if (this.camera == null) {
			return false;
		}
		return camera.getAutoWhiteBlance();
	}

	@Override
	public int getBrightness() {
		if (this.camera == null) {
			return 0;
		}
		return camera.getBrightness();
	}

	@Override
	public int getContrast() {
		if (this.camera == null) {
			return 0;
		}
		return camera.getContrast();
	}

	@Override
	public int getExposure() {
		if (this.camera == null) {
			return 0;
		}
		return camera.getExposure();
	}

	@Override
	public int getExposureMax() {
		if (this.camera == null) {
			return 0;
		}
		return camera.getExposureMax();
	}

	@Override
	public int getExposureMin() {
		if (this.camera == null) {
			return 0;
		}
		return camera.getExposureMin();
	}

	@Override
	public int getGain() {
		if (this.camera == null) {
			return 0;
		}
		return camera.getGain();
	}

	@Override
	public int getIris() {
		if (this.camera == null) {
			return 0;
		}
		return camera.getIris();
	}

	@Override
	public int getManualFocus() {
		if (this.camera == null) {
			return 0;
		}
		return camera.getFocus();
	}

	@Override
	public int getSharpness() {
		if (this.camera == null) {
			return 0;
		}
		return camera.getSharpness();
	}

	@Override
	public int getWhiteBalance() {
		if (this.camera == null) {
			// Unlike the other getters, the fallback without a camera is 100 rather than 0.
			return 100;
		}
		return camera.getWhiteBlance();
	}

	@Override
	public int getZoom() {
		if (this.camera == null) {
			return 0;
		}
		return camera.getZoom();
	}

	/**
	 * Each support query passes a fixed mask to checkSupportFlag and returns its answer unchanged.
	 */
	@Override
	public boolean isAutoExposureSupported() {
		if (this.camera == null) {
			return false;
		}
		return camera.checkSupportFlag(2L);
	}

	@Override
	public boolean isAutoFocusSupported() {
		if (this.camera == null) {
			return false;
		}
		return camera.checkSupportFlag(131072L);
	}

	@Override
	public boolean isAutoWhiteBalanceSupported() {
		if (this.camera == null) {
			return false;
		}
		// True when either mask is supported; the non-short-circuit | always queries both.
		return camera.checkSupportFlag(-2147479552L) |
			camera.checkSupportFlag(-2147475456L);
	}

	@Override
	public boolean isBrightnessSupported() {
		if (this.camera == null) {
			return false;
		}
		return camera.checkSupportFlag(-2147483647L);
	}

	@Override
	public boolean isContrastSupported() {
		if (this.camera == null) {
			return false;
		}
		return camera.checkSupportFlag(-2147483646L);
	}

	@Override
	public boolean isExposureSupported() {
		if (this.camera == null) {
			return false;
		}
		return camera.checkSupportFlag(8L);
	}

	@Override
	public boolean isGainSupported() {
		if (this.camera == null) {
			return false;
		}
		return camera.checkSupportFlag(-2147483136L);
	}

	@Override
	public boolean isIrisSupported() {
		if (this.camera == null) {
			return false;
		}
		return camera.checkSupportFlag(128L);
	}

	@Override
	public boolean isManualFocusSupported() {
		if (this.camera == null) {
			return false;
		}
		return camera.checkSupportFlag(32L);
	}

	@Override
	public boolean isSharpnessSupported() {
		if (this.camera == null) {
			return false;
		}
		return camera.checkSupportFlag(-2147483632L);
	}

	@Override
	public boolean isWhiteBalanceSupported() {
		if (this.camera == null) {
			return false;
		}
		// Like auto white balance, two masks are checked and either one is enough.
		return camera.checkSupportFlag(-2147483584L) |
			camera.checkSupportFlag(-2147483520L);
	}

	@Override
	public boolean isZoomSupported() {
		if (this.camera == null) {
			return false;
		}
		return camera.checkSupportFlag(512L);
	}

	@Override
	public void setAutoExposureMode(int exposureMode) {
		if (this.camera == null) {
			return;
		}
		int val = 0;
		// Auto (0) is the device's bit 2, which the getter reports as 0.
		if (exposureMode == SDT_AE_MODE_AUTO) {
			val |= 2;
		}
		if ((exposureMode&SDT_AE_MODE_MANUAL) != 0) {
			val |= 1;
		}
		if ((exposureMode&SDT_AE_MODE_APERTURE_PRIORITY) != 0) {
			val |= 8;
		}
		if ((exposureMode&SDT_AE_MODE_SHUUTER_PRIORITY) != 0) {
			val |= 4;
		}
		camera.setAutoExposureMode(val);
	}

	@Override
	public void setAutoFocus(boolean enable) {
		if (this.camera == null) {
			return;
		}
		camera.setAutoFocus(enable);
	}

	@Override
	public void setAutoWhiteBalance(boolean enable) {
		if (this.camera == null) {
			return;
		}
		camera.setAutoWhiteBlance(enable);
	}

	@Override
	public void setBrightness(int val) {
		if (this.camera == null) {
			return;
		}
		camera.setBrightness(val);
	}

	@Override
	public void setContrast(int val) {
		if (this.camera == null) {
			return;
		}
		camera.setContrast(val);
	}

	/**
	 * Values go to the camera unchanged; nothing here checks them against getExposureMin or
	 * getExposureMax.
	 */
	@Override
	public void setExposure(int val) {
		if (this.camera == null) {
			return;
		}
		camera.setExposure(val);
	}

	@Override
	public void setGain(int val) {
		if (this.camera == null) {
			return;
		}
		camera.setGain(val);
	}

	@Override
	public void setIris(int val) {
		if (this.camera == null) {
			return;
		}
		camera.setIris(val);
	}

	@Override
	public void setManualFocus(int val) {
		if (this.camera == null) {
			return;
		}
		camera.setFocus(val);
	}

	@Override
	public void setSharpness(int val) {
		if (this.camera == null) {
			return;
		}
		camera.setSharpness(val);
	}

	@Override
	public void setWhiteBalance(int val) {
		if (this.camera == null) {
			return;
		}
		camera.setWhiteBlance(val);
	}

	@Override
	public void setZoom(int val) {
		if (this.camera == null) {
			return;
		}
		// Raw value; UvcCamDevice.setDigitalZoomFactor reaches the same camera call with the
		// factor times 100.
		camera.setZoom(val);
	}
}
