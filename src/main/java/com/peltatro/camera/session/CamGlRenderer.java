/*
 * Renders the camera preview with OpenGL through external textures. onInit stores the EGL manager,
 * sets up the view matrices, creates the mesh programs and two external textures, and starts a
 * handler thread. It then wraps each texture in a SurfaceTexture for the cameras to write into.
 * Frames arriving on the first SurfaceTexture call eglManager.invalidate on that thread. This
 * leads to onDrawFrame, which latches the newest frames and runs an optional grab task.
 * drawViewFinder draws the first view and, when second-device capture is on, the second. onRelease
 * stops the thread and frees every GL object; setCaptureGrabTask needs onInit to have run first,
 * because it uses the stored EGL manager.
 */
package com.peltatro.camera.session;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.opengl.Matrix;
import android.os.Handler;
import android.os.HandlerThread;

import com.peltatro.camera.gl.EglContextManager;
import com.peltatro.camera.gl.ErrorCode;
import com.peltatro.camera.gl.Renderer;
import com.peltatro.camera.glscene.core.GlOperationException;
import com.peltatro.camera.glscene.core.SceneMeshProgramBase;
import com.peltatro.camera.glscene.core.SceneMeshProgramCamDistFactor;
import com.peltatro.camera.glscene.core.SceneMeshProgramCamDistFactorExt;
import com.peltatro.camera.glscene.core.SceneTexture;
import com.peltatro.camera.glscene.core.ViewParams;
import com.peltatro.camera.session.glscene.CameraViewFinder;
import com.peltatro.camera.session.glscene.SecondCameraViewFinder;
import com.peltatro.camera.session.tasks.CamBaseGrabInitHelperTask;
import com.peltatro.camera.session.tasks.CamBaseGrabTask;
import com.peltatro.camera.util.CamSize;
import com.peltatro.camera.util.DebugUtil;

public class CamGlRenderer implements Renderer {
    private CamType cameraType;
    private Context context;
    private SurfaceTexture cameraInputTexture;
    private SceneTexture cameraTexture;

    private SurfaceTexture secondCameraInputTexture;
    private SceneTexture secondCameraTexture;

    /**
     * Width divided by height of the preview, or 0 when either dimension is 0.
     */
    private float cameraAspectRatio;
    private Object lock = new Object();
    private EglContextManager eglManager;

    /**
     * Stored as given. getCameraRotation negates it for any camera that is not FRONT.
     */
    private int cameraRotation = 0;
    private Handler glHandler;
    private HandlerThread glThread;
    private CamBaseGrabTask captureGrabTask;
    private boolean secondDeviceCapture;
    private final ViewParams viewParams;
    private final ViewParams secondViewParams;
    private final CameraViewFinder viewFinder;
    private final SecondCameraViewFinder secondViewFinder;
    /**
     * Based on System.nanoTime, so it counts from an arbitrary point rather than the wall clock;
     * for example, 5,000,000,000 ns gives 5000 ms.
     */
    private long lastFrameTimeMs;

    /**
     * Only the first camera texture gets this listener; the second texture is latched whenever the
     * first one triggers a redraw.
     */
    private SurfaceTexture.OnFrameAvailableListener frameListener = new SurfaceTexture.OnFrameAvailableListener() {
        @Override
        public void onFrameAvailable(SurfaceTexture surfaceTexture) {
            if (null != eglManager) {
                eglManager.invalidate();
            }
        }
    };
    private SceneMeshProgramCamDistFactorExt meshProgramExt;
    private SceneMeshProgramCamDistFactor meshProgram;

    public CamGlRenderer(Context context) {
        this.context = context;
        viewParams = new ViewParams();
        secondViewParams = new ViewParams();
        meshProgramExt = new SceneMeshProgramCamDistFactorExt();
        meshProgram = new SceneMeshProgramCamDistFactor();
        viewFinder = new CameraViewFinder();
        secondViewFinder = new SecondCameraViewFinder();
    }

    /**
     * The handler thread starts only after all programs and textures are created. On a
     * GlOperationException it does not start, and onInit returns false before any SurfaceTexture
     * exists.
     */
    private boolean initScene(EglContextManager eglManager) {
        boolean result = false;
        try {
            meshProgramExt.create(eglManager);
            meshProgram.create(eglManager);

            cameraTexture = new SceneTexture();
            cameraTexture.createExternal(eglManager);

            secondCameraTexture = new SceneTexture();
            secondCameraTexture.createExternal(eglManager);

            result = true;
            startGlThread();
        } catch (GlOperationException e) {
            DebugUtil.logD("Scene initialization error. " + e.toString());
            result = false;
        }
        return result;
    }

    private void startGlThread() {
        // Stops any earlier thread first, so a repeated init leaves only one thread running.
        stopGlThread();
        glThread = new HandlerThread("CamGlRenderer");
        glThread.start();
        glHandler = new Handler(glThread.getLooper());
    }

    private void stopGlThread() {
        if (null != glThread) {
            // quitSafely lets messages that are already due run, and join waits for the thread to
            // end. If the wait is interrupted, the fields keep the old thread.
            glThread.quitSafely();
            try {
                glThread.join();
                glThread = null;
                glHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Passes its second argument on as the rotation of the full overload, with mirroring on for
     * the front camera and no inversion.
     */
    public void drawViewFinder(EglContextManager eglManager, int pass) {
        boolean mirrored = cameraType == CamType.FRONT;
        drawViewFinder(eglManager, pass, viewParams, secondViewParams, mirrored, false);
    }

    public int getCameraRotation() {
        // Example: a stored rotation of 90 returns 90 for FRONT and -90 for any other type.
        if (cameraType == CamType.FRONT) {
            return cameraRotation;
        } else {
            return -cameraRotation;
        }
    }

    @Override
    public boolean onDrawFrame(EglContextManager eglManager, int pass) {
        try {
            lastFrameTimeMs = System.nanoTime() / ((long) 1000000);

            // updateTexImage latches the newest camera frame into the external texture bound to
            // the current GL context.
            cameraInputTexture.updateTexImage();
            if (secondDeviceCapture) {
                secondCameraInputTexture.updateTexImage();
            }
            syncTransformMatrix(eglManager);
            // The frames are latched on every pass, but the grab task runs only on pass 0.
            if (pass > 0) {
                return false;
            }
            if (null != captureGrabTask) {
                captureGrabTask.setCameraPreviewTex(eglManager, cameraTexture);
                // The SurfaceTexture timestamp is in nanoseconds.
                captureGrabTask.setTimestampNano(cameraInputTexture.getTimestamp());
                captureGrabTask.onExecute(eglManager);
            }
        } catch (RuntimeException e) {
        }
        return false;
    }

    public void syncTransformMatrix(EglContextManager eglManager) {
    }

    @Override
    public boolean onInit(EglContextManager eglManager, int width, int height) {
        DebugUtil.logD("Renderer.onInit(" + width + ", " + height + ");");
        this.eglManager = eglManager;
        // The view matrices are set before the scene objects exist, since they need only the
        // camera type.
        setupSceneViewParameters();

        if (!initScene(eglManager)) {
            return false;
        }
        // The SurfaceTexture wraps the GL handle of the external texture, and its frame callbacks
        // are delivered on the handler thread started by initScene.
        cameraInputTexture = new SurfaceTexture(cameraTexture.getGlHandle());
        cameraInputTexture.setOnFrameAvailableListener(frameListener, glHandler);

        secondCameraInputTexture = new SurfaceTexture(secondCameraTexture.getGlHandle());
        return true;
    }

    @Override
    public void onError(EglContextManager eglManager, ErrorCode err) {

    }

    @Override
    public void onPause(EglContextManager eglManager) {

    }

    /**
     * Stops the frame-callback thread before freeing the textures that its callbacks lead to.
     */
    @Override
    public void onRelease(EglContextManager eglManager) {
        stopGlThread();
        if (null != meshProgramExt) {
            meshProgramExt.release();
        }
        if (null != meshProgram) {
            meshProgram.release();
        }
        if (null != cameraTexture) {
            cameraTexture.release();
        }
        if (null != secondCameraTexture) {
            secondCameraTexture.release();
        }
        if (null != cameraInputTexture) {
            cameraInputTexture.release();
        }
        if (null != secondCameraInputTexture) {
            secondCameraInputTexture.release();
        }
        if (null != captureGrabTask) {
            captureGrabTask.release();
        }
    }

    @Override
    public void onResume(EglContextManager eglManager) {

    }

    @Override
    public void onSurfaceChanged(EglContextManager eglManager, int width, int height) {
        DebugUtil.logD("On Surface Change detected");
    }

    public void setCameraAspectRatio(CamSize previewSize) {
        // Example: a 1920x1080 preview gives 1920 / 1080 ≈ 1.78 and then recomputes the view
        // matrices, while a zero dimension sets 0 and leaves the matrices unchanged.
        if (previewSize.getHeight() == 0 || previewSize.getWidth() == 0) {
            cameraAspectRatio = 0.0f;
        } else {
            cameraAspectRatio = (float) previewSize.getWidth() / previewSize.getHeight();
            setupSceneViewParameters();
        }
    }

    public void setCameraRotation(int rotation) {
        cameraRotation = rotation;
    }

    public void setCameraType(CamType camType) {
        cameraType = camType;
        setupSceneViewParameters();
    }

    public synchronized void setCaptureGrabTask(CamBaseGrabTask captureGrabTask) {
        this.captureGrabTask = captureGrabTask;
        // Dereferences eglManager, so onInit must already have run; the task is wrapped in a
        // CamBaseGrabInitHelperTask and posted to the EGL manager.
        eglManager.postOffScreenTask(new CamBaseGrabInitHelperTask(captureGrabTask));
    }

    public synchronized void setupSceneViewParameters() {
        // Both branches look from z = -2 toward the origin with up along -y. The front-camera
        // frustum swaps bottom and top (1, -1), which flips the image vertically.
        boolean inverted = cameraType == CamType.FRONT;
        if (!inverted) {
            Matrix.frustumM(viewParams.getProjectionMatrix(), 0, -1.0f, 1.0f, -1.0f, 1.0f, 1.0f, 100.0f);
            Matrix.setLookAtM(viewParams.getViewMatrix(), 0, 0.0f, 0.0f, -2.0f, 0.0f, 0.0f, 0.0f,
                    0.0f, -1.0f, 0.0f);
        } else {
            Matrix.frustumM(viewParams.getProjectionMatrix(), 0, -1.0f, 1.0f, 1.0f, -1.0f, 1.0f, 100.0f);
            Matrix.setLookAtM(viewParams.getViewMatrix(), 0, 0.0f, 0.0f, -2.0f, 0.0f, 0.0f, 0.0f,
                    0.0f, -1.0f, 0.0f);

            // secondViewParams is set only for the front camera; for any other type it keeps its
            // earlier values.
            Matrix.frustumM(secondViewParams.getProjectionMatrix(), 0, -1.0f, 1.0f, 1.0f, -1.0f, 1.0f, 100.0f);
            Matrix.setLookAtM(secondViewParams.getViewMatrix(), 0, 0.0f, 0.0f, -2.0f, 0.0f, 0.0f, 0.0f,
                    0.0f, -1.0f, 0.0f);
        }
    }

    public void drawViewFinder(EglContextManager eglManager, int rotation, ViewParams viewParams, ViewParams secondViewParams, boolean mirrored, boolean inverted) {
        try {
            viewFinder.draw(meshProgramExt, cameraTexture, viewParams, rotation, mirrored, inverted);
            if (secondDeviceCapture) {
                // The second view finder uses the opposite mirroring from the first.
                secondViewFinder.draw(meshProgramExt, secondCameraTexture, secondViewParams, rotation, !mirrored, inverted);
            }
        } catch (GlOperationException e) {
            // A draw failure is logged and the frame goes on without the view finder.
            DebugUtil.logE("Failed to draw view finder");
        }
    }

    public void captureSecondDevice(boolean secondDeviceCapture) {
        // Read by onDrawFrame and drawViewFinder, which then also latch and draw the second
        // texture.
        this.secondDeviceCapture = secondDeviceCapture;
    }

    public float getCameraAspectRatio() {
        return cameraAspectRatio;
    }

    public SurfaceTexture getCameraInputTexture() {
        // null until onInit succeeds, and released by onRelease.
        return cameraInputTexture;
    }

    public CamType getCameraType() {
        return cameraType;
    }

    public Context getContext() {
        return context;
    }

    public SurfaceTexture getSecondCameraInputTexture() {
        return secondCameraInputTexture;
    }
}
