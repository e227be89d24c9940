/*
 * Wraps the legacy android.hardware.Camera API behind ICamDevice. open picks the first camera
 * whose facing matches the requested CamType, opens it, and caches its Parameters and
 * CameraFeatures. startStreamCapture needs that OPENED state: it binds the preview SurfaceTexture,
 * applies the session parameters, starts the preview and registers the autofocus-move callback.
 * The cached Parameters object is shared state; zoom, flash, rotation and session setup all change
 * it and push it with setParameters, and release clears it. The focused flag is written from the
 * autofocus callbacks and read through isFocused. Integer results are 0 on success or a CamErrors
 * code.
 */
package com.peltatro.camera.session;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.util.Log;

import com.peltatro.camera.capture.HighResCaptureDevice;
import com.peltatro.camera.capture.HighResImage;
import com.peltatro.camera.common.CamErrors;
import com.peltatro.camera.util.CamSize;
import com.peltatro.camera.util.DebugUtil;

import java.io.IOException;

public class CamDevice implements ICamDevice {

    /**
     * Declared here, but no method in this class reads or writes a PreviewState.
     */
    public enum PreviewState {STARTING, STARTED, STOPPING, STOPPED}

    public enum CamState {CLOSED, CLOSING, OPENED, OPENING}

    private Camera camera;
    private int cameraId;
    private Camera.CameraInfo cameraInfo;
    private Camera.Parameters parameters;
    private CameraFeatures cameraFeatures;

    /**
     * Moves through OPENING to OPENED or CLOSED in open, and through CLOSING to CLOSED in release;
     * startStreamCapture checks it.
     */
    private CamState state = CamState.CLOSED;
    private PreviewState previewState = PreviewState.STOPPED;
    private CamSessionParams sessionParams;
    /**
     * Cleared when an autofocus is triggered or released, and set from the autofocus result or
     * when focus movement stops.
     */
    private boolean focused = false;
    private CamType camType;

    private int deviceRotation;
    private int outputRotation;

    private CamSize pictureSize;
    private CamSize previewSize;

    public CamDevice(Context context) {
    }

    /**
     * Returns 0 or a CamErrors code; callers only test for non-zero. Also stores params as
     * sessionParams before any checks, so updateDeviceRotationAngle can use them even if this
     * method then fails.
     */
    private synchronized int applySessionParams(CamSessionParams params) {
        sessionParams = params;
        // Works on a local copy; a fallback read from the camera does not replace the stored parameters.
        Camera.Parameters parameters = this.parameters;
        if (null == parameters) {
            return CamErrors.INVALID_STATE;
        }
        if (null == camera) {
            return CamErrors.NO_CAMERA_DEVICE;
        }

        parameters.setPreviewSize(params.Width, params.Height);

        previewSize = new CamSize(sessionParams.Width, sessionParams.Height);
        pictureSize = new CamSize(parameters.getPictureSize());

        // The range is in frames per second times 1000, so this asks for 1 to 30 fps.
        parameters.setPreviewFpsRange(1000, 30000);
        try {
            camera.setParameters(parameters);
        } catch (Exception e) {
            // If the first push is rejected, the rest of this method continues from the camera's
            // current parameters, which drops the preview size and fps range set above; the
            // preview size reported is then the camera's own.
            parameters = camera.getParameters();
            previewSize = new CamSize(parameters.getPreviewSize());
        }

        // Continuous-video focus is set only when the camera lists it as supported; otherwise the
        // focus mode stays as it was.
        if (parameters.getSupportedFocusModes().indexOf(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO) >= 0) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
        }

        camera.setParameters(parameters);

        // Any other SceneMode value leaves the scene mode unchanged.
        switch (params.SceneMode) {
            case CamSessionParams.SCENE_MODE_NORMAL:
                parameters.setSceneMode(Camera.Parameters.SCENE_MODE_AUTO);
                break;
            case CamSessionParams.SCENE_MODE_NIGHT:
                parameters.setSceneMode(Camera.Parameters.SCENE_MODE_NIGHT);
                break;
            case CamSessionParams.SCENE_MODE_SPORT:
                parameters.setSceneMode(Camera.Parameters.SCENE_MODE_SPORTS);
                break;
        }

        if (parameters.isZoomSupported()) {
            // Maps factors 1 to 4 linearly onto zoom steps 0 to getMaxZoom(); for example, factor
            // 2.0 with a max of 60 gives (1.0) * (60 / 3) = 20, and factor 4.0 gives 60.
            int zoom = (int) ((params.ZoomFactor - 1.0f) * ((float) parameters.getMaxZoom() / 3.0f));
            parameters.setZoom(zoom);
        }

        try {
            camera.setParameters(parameters);
        } catch (Exception e) {
            // A rejected final push is only logged; the method still returns 0, so
            // startStreamCapture goes on to start the preview.
            DebugUtil.logE("Failed to apply camera parameters");
            try {
                camera.getParameters();
            } catch (Exception e2) {
            }
        }
        return 0;
    }

    @Override
    public synchronized boolean captureStillImage(CamSessionParams params, final CaptureStillImageListener callback) {
        // The JPEG callback is the only one passed, so the listener gets the compressed bytes
        // wrapped in a HighResImage; the method returns true before the picture arrives.
        camera.takePicture(null, null, new Camera.PictureCallback() {
                    @Override
                    public void onPictureTaken(byte[] data, Camera camera) {
                        if (null != callback) {
                            callback.onCaptureStillImage(new HighResImage(data));
                        }
                    }
                }
        );
        return true;
    }

    @Override
    public synchronized int getCameraRotation() {
        // Returns 0 if open has not found a camera. The info stays set after release, so the last
        // orientation is still returned then.
        if (null == cameraInfo) {
            return 0;
        }
        return cameraInfo.orientation;
    }

    private Camera.AutoFocusMoveCallback autoFocusMoveCallback = new Camera.AutoFocusMoveCallback() {
        @Override
        public void onAutoFocusMoving(boolean start, Camera camera) {
            // The flag is true once focus movement stops; that does not show whether focus
            // succeeded.
            focused = !start;
        }
    };

    @Override
    public synchronized int open(CamType type, CamDeviceListener listener) {
        try {
            setState(CamState.OPENING);

            // A single CameraInfo instance is filled on each pass. The break after a match is
            // needed: without it, later iterations would overwrite the info stored in
            // this.cameraInfo.
            Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
            cameraId = -1;
            this.cameraInfo = null;
            this.camType = CamType.UNDEFINED;

            int numberOfCameras = Camera.getNumberOfCameras();
            for (int cameraIndex = 0; cameraIndex < numberOfCameras; cameraIndex++) {
                try {
                    // If one camera's info can't be read, that index is skipped and the search
                    // goes on.
                    Camera.getCameraInfo(cameraIndex, cameraInfo);
                } catch (RuntimeException e) {
                    continue;
                }
                // Only BACK and FRONT can match; any other type ends with NO_CAMERA_DEVICE.
                if ((cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_BACK && type == CamType.BACK) ||
                        cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT && type == CamType.FRONT) {
                    cameraId = cameraIndex;
                    this.cameraInfo = cameraInfo;
                    this.camType = type;
                    break;
                }
            }
            if (cameraId == -1) {
                setState(CamState.CLOSED);
                return CamErrors.NO_CAMERA_DEVICE;
            }
            camera = Camera.open(cameraId);

            Camera.Parameters parameters = camera.getParameters();
            if (null == parameters) {
                setState(CamState.CLOSED);
                return CamErrors.FAILED_TO_OPEN_CAMERA;
            }

            cameraFeatures = new CameraFeatures(parameters);
            Log.d("Camera parameters", parameters.flatten());

            this.parameters = parameters;
        } catch (RuntimeException e) {
            DebugUtil.logE("Unable to open camera: " + e.getMessage());
            setState(CamState.CLOSED);
            return CamErrors.FAILED_TO_OPEN_CAMERA;
        }
        setState(CamState.OPENED);
        return 0;
    }

    @Override
    public synchronized void release() {
        // The state passes through CLOSING to CLOSED even when no camera was open.
        setState(CamState.CLOSING);
        if (null != camera) {
            camera.release();
            camera = null;
            parameters = null;
            cameraFeatures = null;
        }
        setState(CamState.CLOSED);
    }

    @Override
    public synchronized boolean releaseAutoFocusLock(final AutoFocusReleaseListener callback) {
        // The listener is called at once with true, and the method returns true whether or not a
        // listener is given.
        camera.cancelAutoFocus();
        focused = false;
        if (null != callback) {
            callback.onAutoFocusReleased(true);
            return true;
        }
        return true;
    }

    @Override
    public synchronized boolean runPreCaptureStillImage(PreCaptureStillImageListener listener) {
        // Reports false; this device runs no pre-capture sequence.
        return false;
    }

    @Override
    public synchronized boolean setAutoFocusAreaPos(float x, float y) {
        // Reports false; focus areas are not set by this device.
        return false;
    }

    @Override
    public synchronized boolean setDigitalZoomFactor(float factor) {
        if (null == parameters) {
            return false;
        }
        // Uses the same factor-to-step mapping as applySessionParams.
        int zoom = (int) ((factor - 1.0f) * ((float) parameters.getMaxZoom() / 3.0f));
        parameters.setZoom(zoom);
        try {
            camera.setParameters(parameters);
        } catch (Exception e) {
            // If the push fails, the cached parameters keep the new zoom, so it is sent again with
            // the next setParameters call.
            e.printStackTrace();
            return false;
        }
        return true;
    }

    @Override
    public synchronized boolean setFlashOff(FlashOffListener listener) {
        if (null == parameters) {
            return false;
        }
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        try {
            camera.setParameters(parameters);
        } catch (Exception e) {
            // A failed push is only printed; the method still returns true.
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public synchronized boolean setFlashOn(FlashOnListener listener) {
        // Like setFlashOff, this returns true even if the camera rejects the mode.
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_ON);
        try {
            camera.setParameters(parameters);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    @Override
    public synchronized int startStreamCapture(SurfaceTexture surface, CamSessionParams params) {
        if (state != CamState.OPENED) {
            DebugUtil.logE("Unable to set preview surface. Invalid state: " + state);
            return CamErrors.INVALID_STATE;
        }

        if (null == camera) {
            return CamErrors.NO_CAMERA_DEVICE;
        }

        try {
            // The preview target must be bound before startPreview.
            camera.setPreviewTexture(surface);
        } catch (IOException e) {
            DebugUtil.logE("Unable to set preview surface. " + e.getMessage());
            e.printStackTrace();
            return CamErrors.FAILED_TO_SET_INPUT_TEXTURE;
        }

        // Any failure code from applySessionParams is reported as FAILED_TO_SET_PARAMS.
        if (0 != applySessionParams(params)) {
            return CamErrors.FAILED_TO_SET_PARAMS;
        }

        sessionParams = params;
        try {
            camera.startPreview();
        } catch (Exception e) {
            DebugUtil.logW("Failed to start preview. " + e.getMessage());
            e.printStackTrace();
            return CamErrors.FAILED_TO_OPEN_CAMERA;
        }
        try {
            // Registered only after the preview has started. A failure here is logged and does not
            // fail the call.
            camera.setAutoFocusMoveCallback(autoFocusMoveCallback);
        } catch (Exception e) {
            DebugUtil.logW("Failed to register autofocus. " + e.getMessage());
            e.printStackTrace();
        }
        return 0;
    }

    @Override
    public synchronized int stopStreamCapture() {
        // Leaves the camera open and the state OPENED, so startStreamCapture can be called again.
        camera.stopPreview();
        return 0;
    }

    @Override
    public synchronized boolean trigerAutoFocusLock(final AutoFocusLockListener lockListener) {
        // focused stays false until the autofocus callback reports its result; the listener gets
        // that success value.
        focused = false;
        camera.autoFocus(new Camera.AutoFocusCallback() {
            @Override
            public void onAutoFocus(boolean success, Camera camera) {
                focused = success;
                if (null != lockListener) {
                    lockListener.onAutoFocusLocked(success, true);
                }
            }
        });
        return true;
    }

    @Override
    public synchronized void updateDeviceRotationAngle(int displayAngle) {
        if (null == cameraInfo) {
            return;
        }
        if (null == sessionParams) {
            return;
        }
        // Example: a back camera with orientation 90 and displayAngle 270 gives (90 - 270 + 360) %
        // 360 = 180, and a front camera with orientation 270 and displayAngle 90 gives 360 % 360 =
        // 0.
        deviceRotation = displayAngle;

        if (sessionParams.Type == CamType.BACK) {
            outputRotation = (cameraInfo.orientation - displayAngle + 360) % 360;
        } else {
            outputRotation = (cameraInfo.orientation + displayAngle) % 360;
        }
        if (null != parameters) {
            // Only the cached parameters change here; the rotation reaches the camera with the
            // next setParameters call, such as a zoom or flash change.
            parameters.setRotation(outputRotation);
        }
    }

    private void setState(CamState st) {
        state = st;
    }

    @Override
    protected void finalize() throws Throwable {
        release();
    }

    @Override
    public CamSize getPictureSize() {
        // null until applySessionParams has run.
        return pictureSize;
    }

    @Override
    public CamSize getPreviewSize() {
        return previewSize;
    }

    @Override
    public synchronized boolean isFocused() {
        return focused;
    }

    @Override
    public synchronized CameraFeatures getCameraFeatures() {
        return cameraFeatures;
    }

    @Override
    public synchronized int getFocusState() {
        // Returns -1; this device reports no focus state.
        return -1;
    }

    @Override
    public ICamDeviceDirectControl getDirectControl() {
        return null;
    }

    @Override
    public synchronized HighResCaptureDevice getHighResCaptureDevice() {
        return null;
    }
}
