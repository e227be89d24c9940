package com.peltatro.anpr.api;

import android.graphics.Bitmap;

/**
 * Interface to a listener that gets notified on events of an Anpr engine instance.
 */
public interface IAnprEngineListener {

     /**
      * Gets called after calling {@link com.peltatro.anpr.api.IAnprEngine#open(IAnprEngineListener, android.content.Intent)}.
      * 
      * @param errorCode An error number as defined in {@link com.peltatro.anpr.api.AnprDefs}, e.g. NO_ERROR, ALREADY_STARTED etc.)
      * @param deviceParamsIn fixed device parameters used for setup.
      * @param recogParamsIn fixed recognition parameters used for setup.
      */
    public void onAnprOpened(int errorCode, DeviceParams deviceParamsIn, RecognitionParams recogParamsIn);
    
    /**
     * Gets called after internal camera/ISP setup.
     *
     * @param errorCode An error number as defined in {@link com.peltatro.anpr.api.AnprDefs}, e.g. SETUP_COMPLETE etc.)
     * @param configOut current DeviceParams used for setup.
     */
    public void onAnprSetupComplete(int errorCode, DeviceParams configOut);

    /**
     * Gets called after calling {@link IAnprEngine#beginRecognition(RecognitionParams)}.
     * 
     * @param errorCode An error number as defined in {@link com.peltatro.anpr.api.AnprDefs}, e.g. RECOGNITION_START etc.)
     */
    public void onAnprStarted(int errorCode);
    
    /**
     * Gets called when the recognition has stopped.<br>
     * Called when:
     * <ul>
     *     <li>{@link IAnprEngine#endRecognition()} was manually called.</li>
     *     <li>{@link IAnprEngine#close()} was manually called.</li>
     *     <li>Recognition ended because of an error.</li>
     * </ul>
     *
     * @param errorCode {@link com.peltatro.anpr.api.AnprDefs#OK}, {@link com.peltatro.anpr.api.AnprDefs#ERROR} etc..
     */
    public void onAnprStopped(int errorCode);

    /**
     * Gets called if the recognition of {@link com.peltatro.anpr.api.IAnprEngine} changes settings in DeviceParams or RecognitionParams.<br>
     * E.g. if settings change by internal ISP (getting brighter, focus etc..)
     * 
     * @param deviceParamsIn The new changed DeviceParams.
     * @param recogParamsIn The new changed RecognitionParams.
     */
    public void onAnprSettingsChanged(DeviceParams deviceParamsIn, RecognitionParams recogParamsIn);

    /**
     * Gets called when {@link com.peltatro.anpr.api.IAnprEngine} was closed ({@link IAnprEngine#close()}) or a fatal error occurred which forces recognition to stop.
     *
     * @param errorCode {@link com.peltatro.anpr.api.AnprDefs#OK}, {@link com.peltatro.anpr.api.AnprDefs#ERROR} etc..
     */
    public void onAnprClosed(int errorCode);

    /**
     * Gets called when the recognition has delivered a result.<br>
     * Gets called when:
     * <ul>
     *     <li>A new recognition result arrived and {@link com.peltatro.anpr.api.RecognitionParams#propAcceptLowConfidenceResults()} set to <code>true</code>.</li>
     *     <li>A new recognition result has been stabilized ({@link com.peltatro.anpr.api.RecognitionParams#propAcceptLowConfidenceResults()} set to <code>false</code>).</li>
     * </ul>
     * 
     * @param errorCode An error number as defined in {@link com.peltatro.anpr.api.AnprDefs}, e.g. NO_ERROR, etc.). Mostly <code>0</code> (for success)
     * @param result An array of recognition results.
     * @param annotatedImage The annotated Bitmap of the car in front. Bitmap is null if required parameters disabled. {@link com.peltatro.anpr.api.RecognitionParams#propStoreRecognitionResults()} and {@link DeviceParams#isCaptureHighResImage()}.<br>
     */
    public void onAnprResult(int errorCode, AnprResult[] result, Bitmap annotatedImage);
}
