package com.peltatro.anpr.api;

import android.content.Intent;
import android.view.Surface;

/**
 * Interface to an instance of the ANPR engine.
 */
public interface IAnprEngine {

    /**
     * Is a valid license active?
     * @return <code>true</code> if licensed, otherwise <code>false</code>.
     */
    public boolean isLicensed();

    /**
     * Activate license with license information residing in the provided string.<br>
     * @param key License information as string.
     * @return {@link AnprDefs#LICENSE_ACTIVE}, {@link AnprDefs#LICENSE_EXPIRED} or any other value of AnprDefs.LICENSE_*.
     */
    public int activateLicenseKey(String key);


    /**
     * Close the camera subsystem and release internal Anpr resources.
     * Make sure to call {@link #endRecognition()} before.
     */
    public boolean close();

    /**
     * Opens the engine. The result is reported via {@link IAnprEngineListener#onAnprOpened(int, DeviceParams, RecognitionParams)}.<br>
     * @param intent A intent with parameters for configuration. See {@link AnprDefs#CFG_PATH}
     * @param listener {@link IAnprEngineListener} which gets notified on events of this engine.
     * @return <code>true</code> if opening is in progress, <code>false</code> if it could not be started.
     */
    public boolean open(IAnprEngineListener listener, Intent intent);


    /**
     * Configures internal camera subsystem. This can be called while recognition is active, but
     * takes effect after a restart ({@link #endRecognition()} followed by {@link #beginRecognition(RecognitionParams)})
     * @param param {@link DeviceParams} configuration object.
     * @return <code>true</code> on success.
     */
    public boolean setup(DeviceParams param);

    /**
     * Starts or reconfigures the recognition.
     * @param params {@link RecognitionParams} configuration object.
     * @return Error code {@link AnprDefs#NO_ERROR} or any other value of AnprDefs.*
     */
    public int beginRecognition(RecognitionParams params);

    /**
     * Finishes the recognition.
     * @return Error code {@link AnprDefs#NO_ERROR} or any other value of AnprDefs.*
     */
    public int endRecognition();

    /**
     * Is the recognition currently running?
     * @return <code>true</code> if recognition running, otherwise <code>false</code>
     */
    public boolean isRecognitionRunning();

    /**
     * Register the surface holders that are used to display a camera preview.
     *
     * @param surface the preview surface.
     * @param width   preview surface width.
     * @param height  preview surface height.
     * @param rotation preferred preview rotation. See {@link DeviceParams#FIXED_LANDSCAPE} "et al".
     *
     * @see #updatePreviewSurface(Surface, int, int, int)
     * @see #removePreviewSurface(Surface)
     */
    public void addPreviewSurface(Surface surface, int width, int height, int rotation);

    /**
     * Updates a preview surfaces size parameter.
     *
     * @param surface  the preview surface.
     * @param width    preview surface width.
     * @param height   preview surface height.
     * @param rotation preferred preview rotation. See {@link DeviceParams#FIXED_LANDSCAPE} "et al".
     * @see #addPreviewSurface(Surface, int, int, int)
     * @see #removePreviewSurface(Surface)
     */
    public void updatePreviewSurface(Surface surface, int width, int height, int rotation);

    /**
     * Removes a preview surface.
     *
     * @param surface   the preview surface.
     * @see #addPreviewSurface(Surface, int, int, int)
     * @see #updatePreviewSurface(Surface, int, int, int)
     */
    public void removePreviewSurface(Surface surface);

    /**
     * Set auto focus and exposure for a defined position on the surface.
     *
     * @param surface the preview surface.
     * @param x x position on surface. [0;1]
     * @param y y position on surface. [0;1]
     */
    public void setFocusPosOnSurface(Surface surface, float x, float y);

    /**
     * Gets an instance of IAnprDeviceDirectControl for controlling camera settings.
     * @return {@link IAnprDeviceDirectControl}.
     */
    public IAnprDeviceDirectControl getDeviceDirectContorl();

    /**
     * Gets all external camera names for input selection (see {@link  DeviceParams#propCameraType()} with value {@link DeviceParams#INPUT_EXT_CAMERA})
     *
     * @return Array of strings that describe external cameras.
     */
    public String[] getExternalCameraNames();

    /**
     * Sets the zoom factor in relation to full sensor resolution.<br>
     * A zoom factor of 1.0 will capture images and video with full sensor resolution.
     * @param factor New zoom factor.
     * @return <code>true</code> if successful.
     */
    public boolean setZoomFactor(float factor);
}
