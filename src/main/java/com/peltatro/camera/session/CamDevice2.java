/*
 * Drives one Android camera2 device for preview, autofocus, flash and JPEG still capture. open()
 * picks the first camera whose lens faces the requested way and blocks on a one-permit semaphore
 * until a device callback fires. startStreamCapture() then builds a session holding the preview
 * surface and a JPEG ImageReader surface. Commands are posted to a dedicated command thread. Each
 * sends a tagged request built from the shared requestBuilder and blocks on a Device2CmdResult
 * until captureCallback (background thread) or StillCaptureDispatcher (still thread) signals it or
 * a timeout passes. The expected call order is open, startStreamCapture, then commands, then
 * release or stopStreamCapture.
 */
package com.peltatro.camera.session;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.hardware.camera2.params.MeteringRectangle;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.media.ImageReader;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Size;
import android.view.Surface;

import androidx.annotation.NonNull;

import com.peltatro.camera.capture.HighResCaptureDevice;
import com.peltatro.camera.capture.HighResCaptureDeviceListener;
import com.peltatro.camera.capture.HighResImage;
import com.peltatro.camera.capture.HighResImageCache;
import com.peltatro.camera.common.CamErrors;
import com.peltatro.camera.session.tasks.Device2CmdResult;
import com.peltatro.camera.util.CamSize;
import com.peltatro.camera.util.DebugUtil;
import com.peltatro.camera.util.SizeUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Implements ICamDevice on camera2. Most shared state lives in the fields below and is written
 * from the caller's thread, the command thread and the callback threads.
 */
@TargetApi(21)
public class CamDevice2 implements ICamDevice {

    /**
     * Used only in open() to get the CameraManager.
     */
    private Context context;
    /**
     * Set in onOpened, and cleared on disconnect, error or release. Most entry points treat null
     * as "no device".
     */
    private CameraDevice cameraDevice;
    /**
     * Overwritten by every applySessionParams call, even one that then returns an error.
     * captureHighRes and updateDeviceRotationAngle read it.
     */
    private CamSessionParams sessionParams;
    /**
     * Receives open, close and error events from deviceStateCallback.
     */
    private CamDeviceListener deviceListener;
    /**
     * Stays null until onConfigured runs, so the command methods return null or false before the
     * session is ready.
     */
    private CameraCaptureSession captureSession;
    /**
     * One builder shared by every command. Targets, triggers, tags, AF mode and flash settings
     * persist on it between requests, until resetPreview or startStreamCapture replaces it.
     */
    private CaptureRequest.Builder requestBuilder;
    /**
     * Null when setupImageReader failed, so getHighResCaptureDevice then returns null.
     */
    private HighResCaptureImpl highResDevice;

    // Image reader
    private ImageReader imageReader;

    // View
    private Surface previewSurface;
    /**
     * Stays 0x0 until startStreamCapture chooses a size.
     */
    private CamSize previewSize = new CamSize(0,0);
    private HighResImageCache highResImageCache = new HighResImageCache();

    /**
     * Camera id chosen by open(); null means no matching camera was found.
     */
    private String cameraId;
    private CamType camType;

    // Device sensor
    private CameraCharacteristics cameraCharacteristics;
    /**
     * Wraps the chosen camera's characteristics. Supplies the JPEG, thumbnail and preview sizes,
     * flash support and the field-of-view values stamped on each HighResImage.
     */
    private CameraFeatures cameraFeatures;

    // Background thread elements
    private CameraThread backgroundThread;
    /**
     * Receives the ImageReader callbacks, apart from backgroundThread, which carries device,
     * session and capture-result callbacks.
     */
    private CameraThread stillThread;
    /**
     * Runs the posted commands one at a time. A command that waits up to 5 s delays every command
     * queued behind it.
     */
    private CameraThread cmdThread;
    private Handler backgroundHandler;
    private Handler stillHandler;
    private Handler cmdHandler;

    /**
     * Largest supported JPEG size. It sizes the ImageReader and getPictureSize, and stays 0x0 if
     * reader setup fails early.
     */
    private CamSize maxJpegSize = new CamSize(0, 0);
    /**
     * A 0x0 value means captureStill sets no JPEG thumbnail size.
     */
    private CamSize maxThumbSize = new CamSize(0, 0);
    /**
     * Divides the sensor active array in applyCropAndMetering. setDigitalZoomFactor accepts (1,
     * 4], while startStreamCapture copies params.ZoomFactor as given.
     */
    private float zoomFactor = 1.0f;
    /**
     * afAreaX and afAreaY are fractions of the crop width and height locating the AF window
     * centre, with 0.5 meaning the centre.
     */
    private float afAreaX = 0.5f;
    private float afAreaY = 0.5f;
    private Integer afMode = CameraMetadata.CONTROL_AF_MODE_AUTO;
    /**
     * AE mode derived from the flash setting on the preview path of applySessionParams. An
     * unrecognised FlashMode keeps the previous value.
     */
    private Integer flashAeMode = CameraMetadata.CONTROL_AE_MODE_ON;
    private boolean autoFocusSuccess = false;
    /**
     * Last repeating request handed to the session.
     */
    private CaptureRequest currentRequest;
    /**
     * Set by open() and release(); startStreamCapture is the only reader and needs OPENED.
     */
    private State state = State.CLOSED;
    /**
     * AF state from the latest completed result. It is read under the object lock by getFocusState
     * and isFocused.
     */
    private int focusState = CaptureResult.CONTROL_AF_STATE_INACTIVE;
    /**
     * One permit. open() holds it across openCamera until a device callback releases it, and
     * release() takes it, so closing waits for a pending open to finish.
     */
    private Semaphore cameraLock = new Semaphore(1);
    /**
     * takeHighResPicture refuses to queue unless this is PREVIEW. captureStill sets CAPTURE while
     * it waits for the JPEG.
     */
    private CaptureState captureState = CaptureState.PREVIEW;
    private FlashState flashState = FlashState.OFF;
    /**
     * JPEG orientation in degrees from updateDeviceRotationAngle. Values of 90 or 270 also swap
     * the size reported by getPictureSize.
     */
    private int deviceRotation;
    private int displayRotation;
    /**
     * Registered on the ImageReader; matches each arriving JPEG to the still commands waiting for
     * it.
     */
    private StillCaptureDispatcher imageAvailableListener = new StillCaptureDispatcher();

    public CamDevice2(Context context) {
        this.context = context;
    }

    /**
     * Runs on the still thread. It wraps the reader's next image with the camera's field-of-view
     * and focal-length values, then closes the Image to return its slot to the two-image reader.
     */
    private HighResImage acquireHighResImage(ImageReader reader) {
        // acquireNextImage returns null when no image is queued; the dispatcher then hands a null
        // image to waiting commands.
        Image image = reader.acquireNextImage();
        if (image == null) {
            DebugUtil.logE("null image returned by ImageReader.");
            return null;
        }

        HighResImage img = new HighResImage(image);
        img.setHFOVTanBy2(cameraFeatures.getHFOVTanBy2());
        img.setVFOVTanBy2(cameraFeatures.getVFOVTanBy2());
        img.setFocalLenght(cameraFeatures.getFocalLength());
        image.close();

        return img;
    }

    /**
     * Rebuilds the preview request from the preview template. This drops whatever commands left on
     * the old builder (torch, triggers, tags, AF mode), then reapplies params, crop and AF region
     * and restarts repeating. Returns false with no session or on a camera exception.
     */
    private boolean resetPreview() {
        if (captureSession == null) {
            return false;
        }

        try {
            captureSession.stopRepeating();
            // The new builder starts from template defaults, so settings made only in
            // onConfigured, such as continuous-picture AF and face detection off, are not carried
            // over.
            requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            requestBuilder.addTarget(previewSurface);

            applySessionParams(sessionParams, requestBuilder, false);
            applyCropAndMetering(requestBuilder);
            currentRequest = requestBuilder.build();

            captureSession.stopRepeating();
            captureSession.setRepeatingRequest(currentRequest, captureCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            return false;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Writes frame duration, control/scene mode and, for preview requests on flash-capable
     * cameras, flash and AE mode. Returns 0, or an error code when characteristics or the device
     * are missing. forCapture true leaves flash and AE untouched, so a still request keeps
     * whatever the builder already holds.
     */
    private int applySessionParams(CamSessionParams params, CaptureRequest.Builder builder,
                                   boolean forCapture) {
        sessionParams = params;
        if (cameraCharacteristics == null) {
            return CamErrors.INVALID_STATE;
        }

        if (cameraDevice == null) {
            return CamErrors.NO_CAMERA_DEVICE;
        }

        cameraCharacteristics.getAvailableCaptureRequestKeys();

        // A positive Framerate replaces the default. For example, 15 gives about 66.7 ms per
        // frame, and zero or a negative value keeps the 30 fps duration.
        long frameDurationNanos = 33333333L;  // ~30 fps
        if (params.Framerate > 0) {
            frameDurationNanos = (long)(1000000000/params.Framerate);
        }

        builder.set(CaptureRequest.SENSOR_FRAME_DURATION, frameDurationNanos);

        // A SceneMode matching no case leaves CONTROL_MODE as the builder already had it.
        switch (params.SceneMode) {
            case CamSessionParams.SCENE_MODE_OFF:
                builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_OFF);
                break;
            case CamSessionParams.SCENE_MODE_NORMAL:
                builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
                break;
            case CamSessionParams.SCENE_MODE_NIGHT:
                builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_USE_SCENE_MODE);
                builder.set(CaptureRequest.CONTROL_SCENE_MODE, CameraMetadata.CONTROL_SCENE_MODE_NIGHT);
                break;
            case CamSessionParams.SCENE_MODE_SPORT:
                builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_USE_SCENE_MODE);
                builder.set(CaptureRequest.CONTROL_SCENE_MODE, CameraMetadata.CONTROL_SCENE_MODE_SPORTS);
                builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_EDOF);
                break;
            // ANPR with flash enabled uses the sports scene with AE on and single-scan AF. With
            // flash off it falls back to plain auto control.
            case CamSessionParams.SCENE_MODE_ANPR:
                if (params.FlashMode != CamSessionParams.FLASHING_MODE_OFF) {
                    builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_USE_SCENE_MODE);
                    builder.set(CaptureRequest.CONTROL_SCENE_MODE, CameraMetadata.CONTROL_SCENE_MODE_SPORTS);
                    builder.set(CaptureRequest.CONTROL_AE_MODE, CameraMetadata.CONTROL_AE_MODE_ON);
                    builder.set(CaptureRequest.CONTROL_AF_MODE, CameraMetadata.CONTROL_AF_MODE_AUTO);
                } else {
                    builder.set(CaptureRequest.CONTROL_MODE, CameraMetadata.CONTROL_MODE_AUTO);
                }
                break;
        }

        // Only preview requests get the flash and AE setup, and only when the camera reports a
        // flash unit.
        if (!forCapture) {
            // Handle flash
            if (cameraFeatures.isFlashSupported()) {
                // FLASHING_MODE_ALWAYS_ON means torch during preview. That makes its case below
                // unreachable, so ALWAYS_FLASH is never selected.
                if (params.FlashMode == CamSessionParams.FLASHING_MODE_ALWAYS_ON) {
                    flashAeMode = CameraMetadata.CONTROL_AE_MODE_ON;
                    builder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_TORCH);
                } else {
                    builder.set(CaptureRequest.FLASH_MODE, CameraMetadata.FLASH_MODE_OFF);
                    switch (params.FlashMode) {
                        case CamSessionParams.FLASHING_MODE_OFF:
                            flashAeMode = CameraMetadata.CONTROL_AE_MODE_ON;
                            break;
                        case CamSessionParams.FLASHING_MODE_AUTO:
                            flashAeMode = CameraMetadata.CONTROL_AE_MODE_ON_AUTO_FLASH;
                            break;
                        case CamSessionParams.FLASHING_MODE_ALWAYS_ON:
                            flashAeMode = CameraMetadata.CONTROL_AE_MODE_ON_ALWAYS_FLASH;
                            break;
                    }
                }

                // Written after both branches, so torch preview also forces plain AE on.
                builder.set(CaptureRequest.CONTROL_AE_MODE, flashAeMode);
            }
        }

        return 0;
    }

    /**
     * Called on the background thread for every completed result. A result without an AF state
     * counts as inactive.
     */
    private synchronized void updateFocusState(Integer newFocusState) {
        focusState = newFocusState != null ? newFocusState.intValue() : CaptureResult.CONTROL_AF_STATE_INACTIVE;
    }

    /**
     * Needs the stream map, JPEG output support and at least one JPEG size. The thumbnail size is
     * optional. The reader uses the largest JPEG size and holds at most two images. Its listener
     * posts to stillHandler, so the background threads must already be running, as open() ensures.
     * Any exception yields false.
     */
    private boolean setupImageReader(CameraCharacteristics cameraChars) {
        StreamConfigurationMap map = cameraChars.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        if (map == null) {
            return false;
        }

        if (!map.isOutputSupportedFor(ImageFormat.JPEG)) {
            DebugUtil.logE("Jpeg format is not supported");
            return false;
        }

        try {
            CamSize[] supportedJpegImageSizes = cameraFeatures.getJpegSizes();
            if (supportedJpegImageSizes == null || supportedJpegImageSizes.length == 0) {
                return false;
            } else {
                maxJpegSize = SizeUtils.getMax(supportedJpegImageSizes);
            }

            CamSize[] supportedJpegThumSizes = cameraFeatures.getJpegThumbSizes();
            if (supportedJpegThumSizes != null && supportedJpegThumSizes.length > 0) {
                maxThumbSize = SizeUtils.getMax(supportedJpegThumSizes);
            }

            imageReader = ImageReader.newInstance(maxJpegSize.getWidth(), maxJpegSize.getHeight(),
                    ImageFormat.JPEG, 2);
            if (imageReader == null) {
                return false;
            }

            imageReader.setOnImageAvailableListener(imageAvailableListener, stillHandler);

        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Each getLooper call blocks until its thread's looper exists, so the handlers are usable on
     * return.
     */
    private synchronized void startBackgroundThreads() {
        backgroundThread = new CameraThread("CameraBackground");
        backgroundThread.start();
        backgroundHandler = new Handler(backgroundThread.getLooper());

        stillThread = new CameraThread("CameraBackgroundStill");
        stillThread.start();
        stillHandler = new Handler(stillThread.getLooper());

        cmdThread = new CameraThread("CameraCmdBackground");
        cmdThread.start();
        cmdHandler = new Handler(cmdThread.getLooper());
    }

    /**
     * quitSafely lets messages already due run and then ends the looper. The command thread is
     * stopped separately by stopCmdThread, which release() calls first.
     */
    private synchronized void stopBackgroundThreads() {
        if (backgroundThread != null) {
            backgroundThread.quitSafely();
            try {
                backgroundThread = null;
                backgroundHandler = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (stillThread != null) {
            stillThread.quitSafely();
            try {
                stillThread = null;
                stillHandler = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Joins the command thread so any running command finishes before release() closes the
     * session. The join is skipped on the command thread itself, since a thread joining itself
     * would never return. It is also skipped when quitSafely reports the looper already quit.
     */
    private synchronized void stopCmdThread() {
        if (cmdThread != null) {
            try {
                if (cmdThread.quitSafely()) {
                    if (Thread.currentThread() != cmdThread) {
                        cmdThread.join();
                    }
                }
                cmdThread = null;
                cmdHandler = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sends one AF-start request tagged with a new AutoFocusCmd and blocks up to 5 s for
     * evaluateAutoFocus to signal it. It returns the command even on timeout or exception, so
     * callers must check isSuccess. Null means there is no session yet.
     */
    private AutoFocusCmd lockAutoFocus() {
        if (captureSession == null) {
            return null;
        }

        // All three worker threads are CameraThread instances, so this check admits any of them,
        // not only the command thread.
        if (!(Thread.currentThread() instanceof CameraThread)) {
            throw new RuntimeException("Must be called from Cmg Thread only!");
        }

        // WARNING: this call blocks device thread
        AutoFocusCmd autoFocusCmd = new AutoFocusCmd();
        autoFocusCmd.requestedState = AutoFocusState.LOCKED;
        try {
            // AUTO mode makes the start trigger run a single scan. The builder keeps AUTO
            // afterwards until resetPreview or startStreamCapture replaces it.
            requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_AUTO);
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_START);
            requestBuilder.setTag(autoFocusCmd);
            applyCropAndMetering(requestBuilder);
            // Applied after the AF fields, so SCENE_MODE_SPORT replaces the AUTO mode set above
            // with EDOF.
            applySessionParams(sessionParams, requestBuilder, false);
            captureSession.capture(requestBuilder.build(), captureCallback, backgroundHandler);
            // The trigger is sent once; later requests from this builder must not restart the scan.
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);

            // A non-positive return is treated as a timeout, after which isSuccess reports whether
            // a callback ever signalled.
            if (autoFocusCmd.waitForResult(5000) <= 0) {
                DebugUtil.logE("Time out when locking focus");
            }
        } catch (CameraAccessException e) {
            DebugUtil.logE("Exception when locking focus");
            e.printStackTrace();
        } catch (IllegalStateException e) {
            DebugUtil.logE("Exception when locking focus");
            e.printStackTrace();
        }

        autoFocusSuccess = autoFocusCmd.isSuccess();

        return autoFocusCmd;
    }

    /**
     * Sends one AF-cancel request tagged with a new AutoFocusCmd and waits up to 2 s. Success
     * comes when evaluateAutoFocus sees an AF state outside the locked and passive states, for
     * example INACTIVE. Null means there is no session yet.
     */
    private AutoFocusCmd unlockAutoFocus() {
        if (captureSession == null) {
            return null;
        }

        if (!(Thread.currentThread() instanceof CameraThread)) {
            throw new RuntimeException("Must be called from Cmg Thread only!");
        }

        // WARNING: this call blocks device thread
        AutoFocusCmd autoFocusCmd = new AutoFocusCmd();
        autoFocusCmd.requestedState = AutoFocusState.RELEASED;
        try {
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_CANCEL);
            requestBuilder.setTag(autoFocusCmd);
            applyCropAndMetering(requestBuilder);
            applySessionParams(sessionParams, requestBuilder, false);
            captureSession.capture(requestBuilder.build(), captureCallback, backgroundHandler);
            // The tag and the cancel trigger are cleared right after the request is built, so
            // later requests from this builder are not matched to this command.
            requestBuilder.setTag(null);
            requestBuilder.set(CaptureRequest.CONTROL_AF_TRIGGER, CaptureRequest.CONTROL_AF_TRIGGER_IDLE);

            if (autoFocusCmd.waitForResult(2000) <= 0) {
                DebugUtil.logE("Time out when releasing autofocus");
            }
        } catch (CameraAccessException e) {
            DebugUtil.logE("Exception when releasing autofocus");
            e.printStackTrace();
        } catch (IllegalStateException e) {
            DebugUtil.logE("Exception when releasing autofocus");
            e.printStackTrace();
        }

        autoFocusSuccess = !autoFocusCmd.isSuccess();

        return autoFocusCmd;
    }

    /**
     * Takes one JPEG through the ImageReader and blocks up to 5 s on the calling thread. Returns
     * null only without a session. Exceptions mark the command failed. If the device or reader is
     * missing, the command returns with no image and no signal. The request uses the passed params
     * with forCapture true, the current JPEG orientation and the current crop and AF region.
     */
    private StillCaptureCmd captureStill(CamSessionParams params) {
        if (captureSession == null) {
            return null;
        }

        StillCaptureCmd stillCaptureCmd = new StillCaptureCmd();
        try {
            if (cameraDevice != null && imageReader != null) {
                applySessionParams(params, requestBuilder, true);
                // The reader surface is added only for this single request. The session accepts it
                // because it was listed when the session was created.
                requestBuilder.addTarget(imageReader.getSurface());
                requestBuilder.set(CaptureRequest.JPEG_ORIENTATION, deviceRotation);
                if (maxThumbSize.getHeight() > 0 && maxThumbSize.getWidth() > 0) {
                    // Sets the desired thumbnail size in EXIF headers of a JPEG
                    requestBuilder.set(CaptureRequest.JPEG_THUMBNAIL_SIZE, new Size(maxThumbSize.getWidth(), maxThumbSize.getHeight()));
                }
                applyCropAndMetering(requestBuilder);
                CaptureRequest req = requestBuilder.build();

                // Registered before the request is submitted, so the image cannot arrive before a
                // waiting command exists.
                imageAvailableListener.add(stillCaptureCmd);

                int res = captureSession.capture(req, captureCallback, backgroundHandler);
                // The built request keeps its targets, so removing the surface now only stops
                // later preview requests from this builder producing JPEGs.
                requestBuilder.removeTarget(imageReader.getSurface());
                captureState = CaptureState.CAPTURE;

                if (stillCaptureCmd.waitForResult(5000) <= 0) {
                    DebugUtil.logE("Time out when locking focus");
                }

                captureState = CaptureState.PREVIEW;
                DebugUtil.logD("captureStillPicture started res = " + res);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            stillCaptureCmd.notifyFailure(ex.getMessage());
        }

        return stillCaptureCmd;
    }

    /**
     * Turns the torch off by rebuilding the preview with resetPreview, which sets flash from
     * sessionParams. With FLASHING_MODE_ALWAYS_ON this turns the torch back on. Returns true
     * whenever a session exists.
     */
    private boolean flashOff() {
        if (captureSession == null) {
            return false;
        }

        if (!(Thread.currentThread() instanceof CameraThread)) {
            throw new RuntimeException("Must be called from Cmg Thread only!");
        }

        // WARNING: this call blocks device thread
        FlashCmd flashCmd = new FlashCmd();
        flashCmd.requestedFlash = FlashState.OFF;
        resetPreview();

        return true;
    }

    /**
     * Puts the torch on the repeating preview request. Every frame carries the FlashCmd tag, so it
     * blocks up to 5 s until a completed result reports the flash as fired. Returns false on
     * timeout or CameraAccessException. The torch and tag stay on the builder until resetPreview.
     */
    private boolean flashOn() {
        if (captureSession == null) {
            return false;
        }

        if (!(Thread.currentThread() instanceof CameraThread)) {
            throw new RuntimeException("Must be called from Cmg Thread only!");
        }

        // WARNING: this call blocks device thread
        FlashCmd flashCmd = new FlashCmd();
        flashCmd.requestedFlash = FlashState.ON;
        try {
            requestBuilder.set(CaptureRequest.FLASH_MODE, CaptureRequest.FLASH_MODE_TORCH);
            requestBuilder.set(CaptureRequest.CONTROL_AE_MODE, CaptureRequest.CONTROL_AE_MODE_ON);
            requestBuilder.setTag(flashCmd);

            captureSession.stopRepeating();
            captureSession.setRepeatingRequest(requestBuilder.build(), captureCallback, backgroundHandler);

            if (flashCmd.waitForResult(5000) <= 0) {
                DebugUtil.logE("Time out when flash on");
                return false;
            }
        } catch (CameraAccessException e) {
            DebugUtil.logE("Exception when flash on");
            e.printStackTrace();
            return false;
        } catch (IllegalStateException e) {
            DebugUtil.logE("Exception when flash on");
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Autofocus-then-capture sequence run on the command thread. The AF lock comes first; a
     * timed-out lock still proceeds, since exposureConverged defaults to true. When AE has not
     * converged under auto flash, ANPR uses the torch and fixed sleeps, and other scenes run AE
     * precapture. Otherwise it captures directly. Null means there is no session.
     */
    private StillCaptureCmd captureHighRes() {
        if (!(Thread.currentThread() instanceof CameraThread)) {
            throw new RuntimeException("Must be called from Cmg Thread only!");
        }

        // WARNING: this call blocks device thread
        StillCaptureCmd cmd = new StillCaptureCmd();
        AutoFocusCmd autoFocus = lockAutoFocus();
        if (autoFocus == null) {
            DebugUtil.logE("Failed to AF during high res capture");
            return null;
        }

        // Flash sequencing is used only when AF lock reported that AE has not converged and flash
        // mode is auto.
        if (!autoFocus.exposureConverged && sessionParams.FlashMode == CamSessionParams.FLASHING_MODE_AUTO) {
            // The ANPR path sleeps 2 s, 300 ms and 100 ms on the command thread, holding back
            // every queued command for that time plus the capture wait.
            if (sessionParams.SceneMode == CamSessionParams.SCENE_MODE_ANPR) {
                try {
                    Thread.sleep(2000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                if (!flashOn()) {
                    DebugUtil.logE("Failed to trigger flash on ANPR Capture");
                }

                try {
                    Thread.sleep(300);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                cmd = captureStill(sessionParams);

                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                flashOff();

                return cmd;
            } else {
                Device2CmdResult precapture = runPrecapture();
                if (precapture == null || !precapture.isSuccess()) {
                    DebugUtil.logE("Failed to Precapture during high res capture");
                    return cmd;
                } else {
                    return captureStill(sessionParams);
                }
            }
        } else {
            return captureStill(sessionParams);
        }
    }

    /**
     * Sends one AE precapture trigger tagged with a new PrecaptureCmd and waits up to 2 s.
     * handleCompletedResult signals success on the first completed result for that request,
     * whatever the AE state reports. Null means there is no session yet.
     */
    private PrecaptureCmd runPrecapture() {
        if (captureSession == null) {
            return null;
        }

        if (!(Thread.currentThread() instanceof CameraThread)) {
            throw new RuntimeException("Must be called from Cmg Thread only!");
        }

        // WARNING: this call blocks device thread
        PrecaptureCmd precaptureCmd = new PrecaptureCmd();
        try {
            requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_START);
            requestBuilder.setTag(precaptureCmd);
            captureSession.capture(requestBuilder.build(), captureCallback, backgroundHandler);
            // The tag and trigger are reset right after building, so later requests from this
            // builder neither retrigger precapture nor signal this command.
            requestBuilder.setTag(null);
            requestBuilder.set(CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER, CaptureRequest.CONTROL_AE_PRECAPTURE_TRIGGER_IDLE);

            if (precaptureCmd.waitForResult(2000) <= 0) {
                DebugUtil.logE("Time out when precapture");
            }
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        return precaptureCmd;
    }

    /**
     * Sets a centred zoom crop and, when the camera accepts AF regions, one AF window a quarter of
     * the crop in each dimension. Example: a 2000x1500 crop at (1000, 750) with area 0.5/0.5 gives
     * a 500x375 window at (1750, 1313).
     */
    private void applyCropAndMetering(CaptureRequest.Builder builder) {
        Rect activeSize = cameraCharacteristics.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE);
        // This is the zoomed crop size in sensor pixels. For example, a 4000x3000 array at zoom 2
        // gives a 2000x1500 centred crop at left 1000, top 750.
        int cropWidth = (int)(activeSize.width() / zoomFactor);
        int cropHeight = (int)(activeSize.height() / zoomFactor);
        // The aspect ratio comes from the crop itself, so newHeight reproduces cropHeight up to
        // float rounding and the crop keeps the sensor's shape. A 0/0 crop gives NaN and returns
        // without changes.
        float aspectRatio = (float)cropWidth / cropHeight;
        if (!(aspectRatio > 0)) {
            return;
        }

        DebugUtil.logD("Current sensor active crop: " + activeSize);
        float newWidth = cropWidth;
        float newHeight = newWidth / aspectRatio;
        float newTop = activeSize.top + (activeSize.height() - newHeight) / 2;
        float newLeft = activeSize.left + (activeSize.width() - newWidth) / 2;
        Rect newCropRect = new Rect((int)newLeft, (int)newTop, (int)(newLeft + newWidth), (int)(newTop + newHeight));
        DebugUtil.logD("Change sensor active crop to: " + newCropRect);
        builder.set(CaptureRequest.SCALER_CROP_REGION, newCropRect);

        // Check max AF regions
        Integer maxAFRegions = cameraCharacteristics.get(CameraCharacteristics.CONTROL_MAX_REGIONS_AF);
        // Zero means the camera accepts no AF regions, so only the crop is set.
        if (maxAFRegions.intValue() > 0) {
            MeteringRectangle[] afArea = new MeteringRectangle[1];
            int x = 0, y = 0;
            // A fraction outside [0, 1) leaves the offset at 0, and the clamps below then pin the
            // window to the crop's left or top edge.
            if (afAreaX >= 0 && afAreaX < 1.0f) {
                x = (int)(newWidth * afAreaX);
            }
            if (afAreaY >= 0 && afAreaY < 1.0f) {
                y = (int)(newHeight * afAreaY);
            }

            // Window size is a quarter of the crop per side, so it always fits and the clamps only
            // shift it.
            int width = (int) (newWidth) / 4;
            int height = (int) (newHeight) / 4;
            x = newCropRect.left + x - width / 2;
            y = newCropRect.top + y - height / 2;
            // The window is kept inside the crop, whose edges are in array coordinates.
            if (x + width > newCropRect.right) {
                x = newCropRect.right - width;
            }

            if (y + height > newCropRect.bottom) {
                y = newCropRect.bottom - height;
            }

            x = x < newCropRect.left ? newCropRect.left : x;
            y = y < newCropRect.top ? newCropRect.top : y;

            afArea[0] = new MeteringRectangle(x, y, width, height, MeteringRectangle.METERING_WEIGHT_MAX);
            builder.set(CaptureRequest.CONTROL_AF_REGIONS, afArea);
        }
    }


    /**
     * Returns the first supported preview size whose width/height ratio is within 0.1 of the
     * view's. Size order therefore decides ties. For a 1920x1080 view (1.78), 1280x720 matches and
     * 640x480 (1.33) does not. A zero dimension, an empty list or no match gives 1280x720.
     */
    private CamSize chooseOptimalPreviewSize(Surface surface, int viewWidth, int viewHeight,
                                             CameraCharacteristics characteristics) {
        CamSize defSize = new CamSize(1280, 720);
        if (viewHeight == 0 || viewWidth == 0) {
            return defSize;
        }

        CamSize[] supportedPreviewImageSizes = cameraFeatures.getPreviewSizes();
        if (supportedPreviewImageSizes == null || supportedPreviewImageSizes.length == 0) {
            return defSize;
        }

        float targetRatio = (float)viewWidth / viewHeight;
        for (int i = 0; i < supportedPreviewImageSizes.length; i++) {
            if (supportedPreviewImageSizes[i].getHeight() == 0) {
                continue;
            }
            float ratio = (float)supportedPreviewImageSizes[i].getWidth() / (float)supportedPreviewImageSizes[i].getHeight();
            if (Math.abs(ratio - targetRatio) < 0.1) {
                return supportedPreviewImageSizes[i];
            }
        }

        return defSize;
    }


    /**
     * Queues captureHighRes on the command thread and returns true once posted, not once captured.
     * The PREVIEW check happens at posting time, so two quick calls can both be queued. The
     * listener runs on the command thread and is skipped when the result is null.
     */
    private boolean takeHighResPicture(HighResCaptureDeviceListener listener, Object userData) {
        if (captureState != CaptureState.PREVIEW) {
            return false;
        }

        if (cmdHandler == null) {
            DebugUtil.logE("CmdHandler is null");
            return false;
        }

        cmdHandler.post(new Runnable() {
            public void run() {
                // this has to be synchronious call!!!
                StillCaptureCmd cmd = captureHighRes();
                if (listener != null && cmd != null) {
                    listener.onHighResImageCaptured(cmd.image, userData);
                }
            }
        });

        return true;
    }

    ///////////////////////////////////////////////////////
    //
    // ICamDevice implementation
    //
    ///////////////////////////////////////////////////////


    @Override
    public synchronized boolean captureStillImage(final CamSessionParams params, final CaptureStillImageListener listener) {
        // Returns false only when the command thread is not running. The capture skips AF and
        // precapture, and the listener runs on the command thread.
        if (cmdHandler == null) {
            return false;
        }

        cmdHandler.post(new Runnable() {
            public void run() {
                // this has to be synchronious call!!!
                StillCaptureCmd cmd = captureStill(params);
                // cmd is null before the capture session is configured; the listener gets no image.
                if (listener != null) {
                    listener.onCaptureStillImage(cmd != null ? cmd.image : null);
                }
            }
        });

        return true;
    }

    @Override
    public int getCameraRotation() {
        // Sensor orientation in degrees, or 0 before a camera has been chosen.
        if (cameraCharacteristics == null) {
            return 0;
        }

        return cameraCharacteristics.get(CameraCharacteristics.SENSOR_ORIENTATION);
    }

    @Override
    public CamSize getPictureSize() {
        // Reports the largest JPEG size rotated to match deviceRotation. For example, 4000x3000
        // becomes 3000x4000 at 90 or 270 degrees.
        CamSize result = maxJpegSize;
        if (deviceRotation % 180 != 0) {
            result = new CamSize(maxJpegSize.getHeight(), maxJpegSize.getWidth());
        }

        return result;
    }

    /**
     * Picks the camera and starts the worker threads. It sets up the JPEG reader, then opens the
     * device and blocks until a device callback releases cameraLock. Returns 0 on open, or an
     * error code. Access and security exceptions fall through to SECURITY_ERROR_ACCESSING_CAMERA
     * and leave state at OPENING.
     */
    @Override
    public int open(CamType type, CamDeviceListener listener) {
        boolean locked = false;
        try {
            deviceListener = listener;
            setState(State.OPENING);
            cameraId = null;
            cameraCharacteristics = null;
            camType = CamType.UNDEFINED;

            CameraManager manager = (CameraManager)this.context.getSystemService(Context.CAMERA_SERVICE);
            if (manager == null) {
                setState(State.CLOSED);
                return CamErrors.FAILED_TO_OPEN_CAMERA;
            }

            String[] ids = manager.getCameraIdList();
            // The first id with matching lens facing wins. A type that is neither BACK nor FRONT
            // never matches and ends in NO_CAMERA_DEVICE.
            for (String id : ids) {
                try {
                    CameraCharacteristics chars = manager.getCameraCharacteristics(id);
                    Integer lensFacing = chars.get(CameraCharacteristics.LENS_FACING);
                    if (lensFacing != null) {
                        if ((lensFacing == CameraMetadata.LENS_FACING_BACK && type == CamType.BACK) ||
                                (lensFacing == CameraMetadata.LENS_FACING_FRONT && type == CamType.FRONT)) {
                            cameraId = id;
                            cameraCharacteristics = chars;
                            camType = type;

                            break;
                        }
                    }
                } catch (RuntimeException e) {
                    // Skip cameras whose characteristics cannot be read
                }
            }

            if (cameraId == null || cameraCharacteristics == null) {
                setState(State.CLOSED);
                return CamErrors.NO_CAMERA_DEVICE;
            }

            cameraFeatures = new CameraFeatures(cameraCharacteristics);
            // Threads start first because the reader listener needs stillHandler and openCamera
            // needs backgroundHandler.
            startBackgroundThreads();
            if (!setupImageReader(cameraCharacteristics)) {
                DebugUtil.logE("Unable to setup High res image reader.");
                highResDevice = null;
            } else {
                highResDevice = new HighResCaptureImpl();
            }

            // Fails when a previous open or a release still holds the permit after 2.5 s, leaving
            // state at OPENING.
            if (!cameraLock.tryAcquire(2500, TimeUnit.MILLISECONDS)) {
                return CamErrors.FAILED_TO_OPEN_CAMERA;
            }
            locked = true;

            manager.openCamera(cameraId, deviceStateCallback, backgroundHandler);
            // Has no timeout; it wakes after onOpened, onDisconnected or onError releases the
            // permit. State becomes OPENED in all three cases, so cameraDevice may still be null
            // afterwards.
            cameraLock.acquire();

            setState(State.OPENED);
            return 0;
        } catch (CameraAccessException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (InterruptedException e) {
            return CamErrors.FAILED_TO_OPEN_CAMERA;
        } catch (RuntimeException e) {
            DebugUtil.logE("Unable to open " + type + " camera: " + e.getMessage());
            setState(State.CLOSED);
            return CamErrors.FAILED_TO_OPEN_CAMERA;
        } finally {
            // The permit taken by tryAcquire goes back here; a return before it took none.
            if (locked) {
                cameraLock.release();
            }
        }

        return CamErrors.SECURITY_ERROR_ACCESSING_CAMERA;
    }

    /**
     * Teardown order matters. The command thread is joined first so no command touches the session
     * while it closes, and cameraLock is held while the session, device and reader close. The
     * callback loopers stop last. Repeated calls find the fields null and skip their closes.
     */
    @Override
    public void release() {
        setState(State.CLOSING);
        stopCmdThread();

        try {
            cameraLock.acquire();
            if (null != captureSession) {
                try {
                    captureSession.close();
                } catch (IllegalStateException e) {
                }

                captureSession = null;
            }

            if (null != cameraDevice) {
                try {
                    cameraDevice.close();
                } catch (IllegalStateException e) {
                }

                cameraDevice = null;
            }

            if (null != imageReader) {
                try {
                    imageReader.close();
                } catch (IllegalStateException e) {
                }

                imageReader = null;
            }

            cameraFeatures = null;
            highResDevice = null;
        } catch (InterruptedException e) {
            throw new RuntimeException("Interrupted while trying to lock camera closing.", e);
        } finally {
            cameraLock.release();
        }

        stopBackgroundThreads();
        setState(State.CLOSED);
    }

    /**
     * Queues unlockAutoFocus; the listener is called only when a session existed.
     */
    @Override
    public synchronized boolean releaseAutoFocusLock(final AutoFocusReleaseListener listener) {
        if (cmdHandler == null) {
            return false;
        }

        cmdHandler.post(new Runnable() {
            public void run() {
                // this has to be synchronious call!!!
                Device2CmdResult res = unlockAutoFocus();
                if (listener != null && res != null) {
                    listener.onAutoFocusReleased(res.isSuccess());
                }
            }
        });

        return true;
    }

    /**
     * Queues runPrecapture; the listener gets a result only when a session existed.
     */
    @Override
    public synchronized boolean runPreCaptureStillImage(final PreCaptureStillImageListener listener) {
        if (cmdHandler == null) {
            return false;
        }

        cmdHandler.post(new Runnable() {
            public void run() {
                // this has to be synchronious call!!!
                Device2CmdResult res = runPrecapture();
                if (listener != null && res != null) {
                    listener.onPreCaptureStillImageComplete(res.isSuccess());
                }
            }
        });

        return true;
    }

    /**
     * Runs on the caller's thread and sends a single request with the new region. The repeating
     * preview request keeps its old region until something rebuilds it.
     */
    @Override
    public synchronized boolean setAutoFocusAreaPos(float x, float y) {
        if (captureSession == null) {
            return false;
        }

        afAreaX = x;
        afAreaY = y;

        applyCropAndMetering(requestBuilder);
        try {
            captureSession.capture(requestBuilder.build(), captureCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            return false;
        } catch (IllegalStateException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    /**
     * Only values above 1 and up to 4 are accepted. A value of exactly 1 is rejected, and the
     * preview restarts with the new crop.
     */
    @Override
    public synchronized boolean setDigitalZoomFactor(float value) {
        if (captureSession == null) {
            return false;
        }

        if (value <= 1 || value > 4.0f) {
            return false;
        }

        zoomFactor = value;
        return resetPreview();
    }

    /**
     * Queues flashOff; the listener runs on the command thread.
     */
    @Override
    public synchronized boolean setFlashOff(final FlashOffListener listener) {
        if (cmdHandler == null) {
            return false;
        }

        cmdHandler.post(new Runnable() {
            public void run() {
                // this has to be synchronious call!!!
                boolean res = flashOff();
                if (listener != null) {
                    listener.onFlashOff(res);
                }
            }
        });

        return true;
    }

    /**
     * Queues flashOn; the listener runs on the command thread with its result.
     */
    @Override
    public synchronized boolean setFlashOn(final FlashOnListener listener) {
        if (cmdHandler == null) {
            return false;
        }

        cmdHandler.post(new Runnable() {
            public void run() {
                // this has to be synchronious call!!!
                boolean res = flashOn();
                if (listener != null) {
                    listener.onFlashOn(res);
                }
            }
        });

        return true;
    }

    /**
     * Needs state OPENED, a device, a JPEG reader and a texture. It returns 0 once session
     * creation is requested. The session becomes usable only after onConfigured, so earlier
     * commands still find captureSession null.
     */
    @Override
    public synchronized int startStreamCapture(SurfaceTexture preview, CamSessionParams params) {
        if (state != State.OPENED) {
            DebugUtil.logE("Unable to set preview surface. Invalid state: " + state);
            return CamErrors.INVALID_STATE;
        }

        if (cameraDevice == null || imageReader == null) {
            return CamErrors.NO_CAMERA_DEVICE;
        }

        try {
            if (preview == null) {
                return CamErrors.INVALID_PARAMETERS;
            }

            // The texture buffer takes the requested size directly; previewSize is chosen
            // separately and only stored for getPreviewSize.
            preview.setDefaultBufferSize(params.Width, params.Height);
            zoomFactor = params.ZoomFactor;
            previewSurface = new Surface(preview);
            previewSize = chooseOptimalPreviewSize(previewSurface, params.Width, params.Height, cameraCharacteristics);

            requestBuilder = cameraDevice.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
            requestBuilder.addTarget(previewSurface);

            if (applySessionParams(params, requestBuilder, false) != 0) {
                return CamErrors.FAILED_TO_SET_PARAMS;
            }
            applyCropAndMetering(requestBuilder);

            // Both surfaces must be listed here, because captureStill can only target surfaces the
            // session was created with.
            cameraDevice.createCaptureSession(Arrays.asList(previewSurface, imageReader.getSurface()), sessionStateCallback, backgroundHandler);
        } catch (CameraAccessException e) {
            e.printStackTrace();
            DebugUtil.logE("Unable to set preview surface. " + e.getMessage());
            return CamErrors.FAILED_TO_SET_INPUT_TEXTURE;
        } catch (IllegalStateException ist) {
            ist.printStackTrace();
            DebugUtil.logE("Unable to set preview surface. " + ist.getMessage());
            return CamErrors.FAILED_TO_SET_INPUT_TEXTURE;
        }

        sessionParams = params;
        return 0;
    }

    @Override
    public synchronized int stopStreamCapture() {
        // Closes the whole device, so open must run again before streaming resumes.
        release();
        return 0;
    }

    /**
     * resetPreview runs first so the lock starts from a fresh builder, free of torch, tags or
     * triggers from earlier commands. Its result is ignored.
     */
    @Override
    public synchronized boolean trigerAutoFocusLock(final AutoFocusLockListener listener) {
        if (cmdHandler == null) {
            return false;
        }

        cmdHandler.post(new Runnable() {
            public void run() {
                // this has to be synchronious call!!!
                resetPreview();
                AutoFocusCmd cmd = lockAutoFocus();
                if (listener != null && cmd != null) {
                    listener.onAutoFocusLocked(cmd.isSuccess(), cmd.exposureConverged);
                }
            }
        });

        return true;
    }

    @Override
    public void updateDeviceRotationAngle(int rotation) {
        // Needs an opened camera and params from startStreamCapture; until then rotation calls are
        // dropped.
        if (cameraCharacteristics == null) {
            return;
        }

        if (sessionParams == null) {
            return;
        }

        // Example: sensor 90 with display 270 gives (90 - 270 + 360) % 360 = 180 for a back
        // camera, and (90 + 270) % 360 = 0 otherwise. The branch uses sessionParams.Type, not
        // camType.
        displayRotation = rotation;
        int rotationOffset = getCameraRotation();
        if (sessionParams.Type == CamType.BACK) {
            deviceRotation = (rotationOffset - displayRotation + 360) % 360;
        } else {
            deviceRotation = (rotationOffset + displayRotation) % 360;
        }

    }

    private void setState(State newstate) {
        state = newstate;
    }

    @Override
    protected void finalize() throws Throwable {
        // Runs release when the object is garbage-collected.
        release();
    }

    @Override
    public CameraFeatures getCameraFeatures() {
        return cameraFeatures;
    }

    @Override
    public ICamDeviceDirectControl getDirectControl() {
        // No direct control is offered by this implementation.
        return null;
    }

    @Override
    public synchronized int getFocusState() {
        return focusState;
    }

    @Override
    public HighResCaptureDevice getHighResCaptureDevice() {
        return highResDevice;
    }

    @Override
    public CamSize getPreviewSize() {
        return previewSize;
    }

    @Override
    public synchronized boolean isFocused() {
        // A passively focused continuous-AF state counts as focused, as well as a locked focus.
        return focusState == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED || focusState == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED;
    }

    ///////////////////////////////////////////////////////
    //
    // Capture session & device Callbacks
    //
    ///////////////////////////////////////////////////////

    private final CameraDevice.StateCallback deviceStateCallback = new CameraDevice.StateCallback() {

        // The device is stored before the permit is released, so open() sees it when its acquire
        // returns.
        @Override
        public void onOpened(@NonNull CameraDevice current) {
            cameraDevice = current;
            cameraLock.release();

            DebugUtil.logD("Camera device opened.");

            if (deviceListener != null) {
                deviceListener.onCamDeviceOpen();
            }
        }

        // The parameter shadows the field, hence the qualified name when clearing it. Releasing
        // the permit wakes a waiting open().
        @Override
        public void onDisconnected(@NonNull CameraDevice cameraDevice) {
            cameraLock.release();
            cameraDevice.close();
            CamDevice2.this.cameraDevice = null;

            DebugUtil.logD("Camera device disconnected.");
            if (deviceListener != null) {
                deviceListener.onCamDeviceClose();
            }
        }

        @Override
        public void onError(@NonNull CameraDevice cameraDevice, int error) {
            // Same teardown as a disconnect, with the error code passed on to the listener.
            cameraLock.release();
            cameraDevice.close();
            CamDevice2.this.cameraDevice = null;
            DebugUtil.logE("Camera device error: " + error);

            if (deviceListener != null) {
                deviceListener.onCamDeviceErorr(error);
            }
        }
    };

    /**
     * Stores the session and starts the repeating preview from requestBuilder as
     * startStreamCapture left it. Returns without storing the session when the device was already
     * cleared.
     */
    private final CameraCaptureSession.StateCallback sessionStateCallback = new CameraCaptureSession.StateCallback() {
        @Override
        public void onConfigured(@NonNull CameraCaptureSession session) {
            if (cameraDevice == null || session == null) {
                return;
            }

            captureSession = session;
            try {
                // Continuous auto focus for preview
                requestBuilder.set(CaptureRequest.CONTROL_AF_MODE, CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE);
                afMode = CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE;

                // Disable face detection
                requestBuilder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF);

                // See if device supports manual sensor control
                boolean supportsManualFocus = false;
                // Capabilities are only used to log focus calibration; no request setting depends
                // on them.
                int[] availableCapabilities = cameraCharacteristics.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES);
                if (availableCapabilities != null) {
                    for (int cap : availableCapabilities) {
                        if (cap == CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES_MANUAL_SENSOR) {
                            supportsManualFocus = true;
                        }
                    }
                }

                if (supportsManualFocus) {
                    Integer calibration = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_FOCUS_DISTANCE_CALIBRATION);
                    Float minimumLens = cameraCharacteristics.get(CameraCharacteristics.LENS_INFO_MINIMUM_FOCUS_DISTANCE);
                    DebugUtil.logD("Device calibration: " + calibration);
                    DebugUtil.logD("Device supports adjustable focus length with min focus distance = " + minimumLens);
                }

                currentRequest = requestBuilder.build();
                // The callback keeps the focus state current for getFocusState and isFocused.
                session.setRepeatingRequest(currentRequest, captureCallback, backgroundHandler);
            } catch (CameraAccessException e) {
                e.printStackTrace();
            } catch (IllegalStateException ist) {
                ist.printStackTrace();
            }
        }

        @Override
        public void onConfigureFailed(@NonNull CameraCaptureSession session) {
            DebugUtil.logE("Failed to configure Preview capture session.");
        }
    };

    /**
     * Runs on backgroundHandler. Partial results can finish an AF command early. Completed results
     * update focusState and finish AF, flash and precapture commands.
     */
    private CameraCaptureSession.CaptureCallback captureCallback = new CameraCaptureSession.CaptureCallback() {
        private void dispatchProgress(CaptureRequest request, CaptureResult result) {
            if (request.getTag() == null) {
                return;
            }

            if (request.getTag() instanceof AutoFocusCmd) {
                evaluateAutoFocus(request, result);
            }

        }

        // A lock succeeds once the AF state is any locked or passive state, or is missing. A
        // release succeeds once it is none of those. Example: lock, then FOCUSED_LOCKED with AE
        // SEARCHING gives success with exposureConverged false.
        private void evaluateAutoFocus(CaptureRequest request, CaptureResult result) {
            AutoFocusCmd cmd = (AutoFocusCmd)request.getTag();
            Integer currentAE = result.get(CaptureResult.CONTROL_AE_STATE);
            Integer currentAF = result.get(CaptureResult.CONTROL_AF_STATE);
            // A missing AE state counts as converged.
            boolean aeCheck = (currentAE == null || currentAE == CaptureRequest.CONTROL_AE_STATE_CONVERGED);
            boolean afCheck = (currentAF == null || (currentAF == CaptureResult.CONTROL_AF_STATE_FOCUSED_LOCKED ||
                    currentAF == CaptureResult.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED ||
                    currentAF == CaptureResult.CONTROL_AF_STATE_PASSIVE_SCAN ||
                    currentAF == CaptureResult.CONTROL_AF_STATE_PASSIVE_FOCUSED));

            if (cmd.requestedState == AutoFocusState.LOCKED && afCheck) {
                cmd.exposureConverged = aeCheck;
                cmd.notifySuccess();
                DebugUtil.logD(">>> AUTOFOCUS COMPLETE builder keys:");
                DebugUtil.logD("<<< AUTOFOCUS COMPLETE builder keys:");
            } else if ((cmd.requestedState == AutoFocusState.RELEASED) && !afCheck) {
                cmd.exposureConverged = aeCheck;
                cmd.notifySuccess();
            }
        }

        private void handleCompletedResult(CaptureRequest request, CaptureResult result) {
            if (result == null) {
                return;
            }

            // Track the current autofocus state
            updateFocusState(result.get(CaptureResult.CONTROL_AF_STATE));
            if (request.getTag() == null) {
                return;
            }

            if (request.getTag() instanceof AutoFocusCmd) {
                evaluateAutoFocus(request, result);
            }

            if (request.getTag() instanceof FlashCmd) {
                FlashCmd flashCmd = (FlashCmd)request.getTag();
                Integer flash = result.get(CaptureResult.FLASH_STATE);
                if (flash != null) {
                    // A torch-on command finishes once the flash reports FIRED. An off command
                    // finishes on any other flash state, and a result without flash state is
                    // ignored.
                    if (flashCmd.requestedFlash == FlashState.ON && flash == CaptureRequest.FLASH_STATE_FIRED) {
                        flashCmd.notifySuccess();
                    } else if (flashCmd.requestedFlash == FlashState.OFF && flash != CaptureRequest.FLASH_STATE_FIRED) {
                        flashCmd.notifySuccess();
                    }
                }
            } else if (request.getTag() instanceof PrecaptureCmd) {
                // Finishes on the first completed result for the request, whatever the AE state
                // reports.
                PrecaptureCmd cmd = (PrecaptureCmd)request.getTag();
                cmd.notifySuccess();
            }
        }

        @Override
        public void onCaptureCompleted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request,
                                       @NonNull TotalCaptureResult result) {
            handleCompletedResult(request, result);
        }

        // Failures signal no command, so a waiting command runs until its timeout.
        @Override
        public void onCaptureFailed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureFailure failure) {
            super.onCaptureFailed(session, request, failure);
        }

        @Override
        public void onCaptureProgressed(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, @NonNull CaptureResult partialResult) {
            dispatchProgress(request, partialResult);
        }

        @Override
        public void onCaptureSequenceAborted(@NonNull CameraCaptureSession session, int sequenceId) {
            super.onCaptureSequenceAborted(session, sequenceId);
        }

        @Override
        public void onCaptureSequenceCompleted(@NonNull CameraCaptureSession session, int sequenceId, long frameNumber) {
            super.onCaptureSequenceCompleted(session, sequenceId, frameNumber);
        }

        @Override
        public void onCaptureStarted(@NonNull CameraCaptureSession session, @NonNull CaptureRequest request, long timestamp, long frameNumber) {
            super.onCaptureStarted(session, request, timestamp, frameNumber);
        }
    };

    ///////////////////////////////////////////////////////
    //
    // Helper types
    //
    ///////////////////////////////////////////////////////

    public enum CaptureState {
        PREVIEW,
        CAPTURE
    }

    /**
     * Set by open() and release(); startStreamCapture requires OPENED.
     */
    public enum State {
        CLOSED,
        CLOSING,
        OPENED,
        OPENING
    }

    /**
     * Tells evaluateAutoFocus whether a command waits for a lock or a release.
     */
    public enum AutoFocusState {
        UNDEFINED,
        LOCKED,
        RELEASED
    }

    public enum FlashState {
        UNDEFINED,
        ON,
        OFF
    }

    ///////////////////////////////////////////////////////
    //
    // Helper types
    //
    ///////////////////////////////////////////////////////

    private class CameraThread extends HandlerThread {

        public CameraThread(String name) {
            super(name);
        }
    }

    /**
     * One arriving JPEG satisfies every pending command at once, and the list is then cleared. add
     * runs on the command thread and the drain on the still thread, so both take the dispatcher's
     * lock.
     */
    private class StillCaptureDispatcher implements ImageReader.OnImageAvailableListener {
        private ArrayList<StillCaptureCmd> pendingCaptures = new ArrayList<>();

        public StillCaptureDispatcher() {
        }

        synchronized public void add(StillCaptureCmd cmd) {
            pendingCaptures.add(cmd);
        }

        @Override
        public void onImageAvailable(ImageReader reader) {
            DebugUtil.logD("New High res image just captured.");
            // Acquired outside the lock. A null image is still handed to each pending command,
            // together with a success signal.
            HighResImage img = acquireHighResImage(reader);
            synchronized (this) {
                for (StillCaptureCmd cmd : pendingCaptures) {
                    if (cmd != null) {
                        cmd.image = img;
                        cmd.notifySuccess();
                    } else {
                        cmd.notifyFailure("Failed to capture high res image");
                    }
                }

                pendingCaptures.clear();
            }
        }
    }

    /**
     * exposureConverged starts true, so a lock with no result reads as converged and
     * captureHighRes goes straight to capture.
     */
    private class AutoFocusCmd extends Device2CmdResult {
        public AutoFocusState requestedState = AutoFocusState.UNDEFINED;
        public boolean exposureConverged = true;

        public AutoFocusCmd() {
        }
    }

    private class FlashCmd extends Device2CmdResult {
        /**
         * Tells handleCompletedResult which flash state finishes the command.
         */
        public FlashState requestedFlash = FlashState.UNDEFINED;

        public FlashCmd() {
        }
    }

    private class PrecaptureCmd extends Device2CmdResult {
        public HighResImage image = null;

        public PrecaptureCmd() {
        }
    }

    private class StillCaptureCmd extends Device2CmdResult {
        /**
         * Filled with the reader's image by StillCaptureDispatcher before the success signal.
         */
        public HighResImage image = null;

        public StillCaptureCmd() {
        }
    }

    /**
     * Exposes high-resolution capture only when the JPEG reader was set up. cancel only resets
     * captureState and does not remove a capture already queued.
     */
    private class HighResCaptureImpl implements HighResCaptureDevice {
        @Override
        public boolean cancel() {
            captureState = CaptureState.PREVIEW;
            return true;
        }

        @Override
        public boolean takePicture(HighResCaptureDeviceListener listener, Object userData) {
            return takeHighResPicture(listener, userData);
        }
    }
}
