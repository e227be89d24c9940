package com.peltatro.camera.session;

/**
 * Manual control over exposure, white balance, focus, zoom and image tuning. Check the matching
 * is*Supported method before calling a setter.
 */
public interface ICamDeviceDirectControl {
	/**
	 * AUTO and MANUAL are plain values. The priority modes are distinct bits (0x04, 0x08) and do
	 * not overlap with them.
	 */
	static final int SDT_AE_MODE_AUTO = 0;
    static final int SDT_AE_MODE_MANUAL = 1;
    
	static final int SDT_AE_MODE_SHUUTER_PRIORITY = 0x04;
    static final int SDT_AE_MODE_APERTURE_PRIORITY = 0x08;
    
    void setAutoExposureMode(int mode);
    int getAutoExposureMode();

    boolean isAutoExposureSupported();

	boolean isAutoWhiteBalanceSupported();

    boolean isWhiteBalanceSupported();

	/**
     * Get/Set: automatic white balance on/off
     */
    void setAutoWhiteBalance(boolean val);
    boolean getAutoWhiteBalance();

    /**
     * Get/Set: white balance of the camera
     */
    void setWhiteBalance(int val);
    int getWhiteBalance();

    /**
     * Get: Returns minimum camera's exposure value
     */
    int getExposureMin();

    /**
     * Get: Returns maximum camera's exposure value
     */
    int getExposureMax();

    boolean isExposureSupported();
    /**
     * Get/Set: Sets/gets the exposure parameter of the camera
     */
    void setExposure(int val);
    int getExposure();

    /**
     * Get/Set: Sets/gets the aperture of the camera
     */
    void setIris(int val);

	/** checks that iris supported by device
	 * @return true - if iris supported
	 */
	boolean isIrisSupported();
    int getIris();

    boolean isAutoFocusSupported();
    /**
     * Get/Set: automatic focus on/off
     */
    void setAutoFocus(boolean val);
    boolean getAutoFocus();

	/** gets info about manual focus support
	 * @return true - if supported
	 */
	boolean isManualFocusSupported();
	/**
     * Get/Set: sets/gets the manual focus position of the lens
     */
    void setManualFocus(int val);
    int getManualFocus();

    /**
     * Get/Set: Sets/gets the zoom level
     */
    void setZoom(int val);
    int getZoom();

	boolean isZoomSupported();
    boolean isBrightnessSupported();	
	
    /**
     * Get/Set: Returns/sets brightness level of the camera
     */
    void setBrightness(int val);
    int getBrightness();

    boolean isContrastSupported();

    void setContrast(int val);
    int getContrast();

	boolean isSharpnessSupported();
    void setSharpness(int val);
    int getSharpness();

	boolean isGainSupported();

	void setGain(int val);
    int getGain();
}
