package com.peltatro.anpr.api;

/**
 * Direct camera control. Supported-checks report whether a property can be used before its getter
 * or setter is called. The auto-exposure constants are passed to setAutoExposureMode and returned
 * by getAutoExposureMode. SDT_AE_MODE_AUTO is 0, and the other modes are the distinct bits 0x1,
 * 0x4 and 0x8. For the shutter, aperture and auto modes, the value given to setGain limits how far
 * the gain is adjusted rather than fixing it. Exposure values are bounded by getExposureMin and
 * getExposureMax. All values are plain ints whose scale comes from the camera behind the engine.
 */
public interface IAnprDeviceDirectControl {

    /**
     * Autoexposure mode.<br>
     * Disables autoexposure. Exposure time and gain are set manually.
     */
    int SDT_AE_MODE_MANUAL			= 0x000001;

    /**
     * Autoexposure mode.<br>
     * Autoexposure enabled. Adjust exposure time with shutter.<br>
     * <br>
     * <b>Parameter "gain": Limit the gain adjusting to the value "gain"</b>
     */
    int SDT_AE_MODE_SHUTER_PRIORITY = 0x000004;

    /**
     * Autoexposure mode.<br>
     * Autoexposure enabled. Adjust iris automatically.<br>
     * <br>
     * <b>Parameter "gain": Limit the gain adjusting to the value "gain"</b>
     */
    int SDT_AE_MODE_APERTURE_PRIORITY	= 0x000008;

    /**
     * Autoexposure mode.<br>
     * Autoexposure enabled. Adjust exposure and gain automatically.<br>
     * <br>
     * <b>Parameter "gain": Limit the gain adjusting to the value "gain"</b>
     */
    int SDT_AE_MODE_AUTO			= 0x000000;

    /** Camera control property "Auto exposure" is supported */
    public boolean isAutoExposureSupported();

    /** Camera control property "Auto white balance" is supported */
    public boolean isAutoWhiteBalanceSupported();

    /** Camera control property "White Balance" is supported */
    public boolean isWhiteBalanceSupported();

    /** Camera control property "Exposure" is supported */
    public boolean isExposureSupported();

    /** Camera control property "Gain" is supported */
    public boolean isGainSupported();

    /** Camera control property "Iris" is supported */
    public boolean isIrisSupported();

    /** Camera control property "Auto focus" is supported */
    public boolean isAutoFocusSupported();

    /** Camera control property "Manual focus" is supported */
    public boolean isManualFocusSupported();

    /** Camera control property "Zoom control" is supported */
    public boolean isZoomSupported();

    /** Camera control property "Brightness" is supported */
    public boolean isBrightnessSupported();

    /** Camera control property "Contrast" is supported */
    public boolean isContrastSupported();

    /** Camera control property "Sharpness" is supported */
    public boolean isSharpnessSupported();

    /** Get Auto exposure mode */
    public int getAutoExposureMode();

    /** Get state of Auto white balance */
    public boolean getAutoWhiteBalance();

    /** Get current value of White balance */
    public int getWhiteBalance();

    /** Get maximum value of Exposure */
    public int getExposureMax();

    /** Get minimum value of Exposure */
    public int getExposureMin();

    /** Get current value of Exposure */
    public int getExposure();

    /** Get current value of Gain */
    public int getGain();

    /** Get current value of Aperture */
    public int getIris();

    /** Get state of Autofocus */
    public boolean getAutoFocus();

    /** Get current value of Manual focus */
    public int getManualFocus();

    /** Get current value of Zoom control */
    public int getZoom();

    /** Get current value of Brightness */
    public int getBrightness();

    /** Get current value of Contrast */
    public int getContrast();

    /** Get current value of Sharpness */
    public int getSharpness();

    /**
     * Set Auto exposure mode.<br>
     *  If a camera supports multiple auto exposure modes, this property can be used to choose such mode.
     */
    public void setAutoExposureMode(int mode);

    /** Set Auto white balance state */
    public void setAutoWhiteBalance(boolean state);

    /** Set White balance value */
    public void setWhiteBalance(int value);

    /** Set Exposure value */
    public void setExposure(int value);

    /** Set Gain value */
    public void setGain(int value);

    /** Set Iris (aperture) value */
    public void setIris(int value);

    /** Set Autofocus state */
    public void setAutoFocus(boolean state);

    /** Set Manual focus position */
    public void setManualFocus(int position);

    /** Set zoom factor */
    public void setZoom(int value);

    /** Set Brightness */
    public void setBrightness(int value);

    /** Set Contrast */
    public void setContrast(int value);

    /** Set Sharpness */
    public void setSharpness(int value);
}
