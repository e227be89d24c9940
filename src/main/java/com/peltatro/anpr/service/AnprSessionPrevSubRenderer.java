/*
 * Draws ANPR overlays on top of the camera preview: an orientation indicator, a translucent mask
 * outside the scan area, and a watermark while no valid license is confirmed. Overlay GL resources
 * are built when the sub-surface is initialised and released with it, after the base class has
 * done its own work in each case. The license check reports through a listener that sets the
 * licensed flag, which every frame draw reads. Scan-area changes are painted into the overlay
 * canvas by an off-screen task posted to the GL context manager, and updateWorldAngles turns
 * device angles into the matrix that places the orientation indicator.
 */
package com.peltatro.anpr.service;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.opengl.Matrix;
import android.util.Base64;
import android.util.Log;

import com.peltatro.anpr.glscene.OrientationIndicatorGliew;
import com.peltatro.anpr.glscene.OverlayCanvasGlew;
import com.peltatro.anpr.glscene.PreviewTextGlew;
import com.peltatro.anpr.utils.RectUtils;
import com.peltatro.anprservice.oem.R;
import com.peltatro.camera.gl.EglContextManager;
import com.peltatro.camera.gl.EglSurfaceWrp;
import com.peltatro.camera.gl.OffScreenTask;
import com.peltatro.camera.glscene.core.GlOperationException;
import com.peltatro.camera.glscene.core.SceneMeshProgramCamDistFactor;
import com.peltatro.camera.session.CamGLSessionPrevRenderer;
import com.peltatro.camera.session.CamSession;
import com.peltatro.license.LicenseChecker;
import com.peltatro.license.LicenseInfo;

public class AnprSessionPrevSubRenderer extends CamGLSessionPrevRenderer
{
    /**
     * Both watermark lines are decoded once in the static block from Base64 with flag 0
     * (Base64.DEFAULT), using the platform default charset.
     */
    private static final String overlayMessageLine1;
    private static final String overlayMessageLine2;

    static {
        overlayMessageLine1 = new String(Base64.decode("QU5QUiBOT1QgTElDRU5TRUQ=",0));
        overlayMessageLine2 = new String(Base64.decode("REVNTyBQVVJQT1NFIE9OTFk=",0));
    }

    private PreviewTextGlew watermarkText;
    private PreviewTextGlew previewTextAlt;
    private OrientationIndicatorGliew orientationIndicator;
    private OverlayCanvasGlew overlayCanvas;
    private SceneMeshProgramCamDistFactor sceneProgram;
    private EglContextManager glContextManager;
    private LicenseChecker licenseChecker;

    private AnprService anprService;

    /**
     * Starts false and is only ever set to true, by the license listener; while it stays false,
     * onDrawSubFrame draws the watermark on every frame.
     */
    private boolean licensed;

    private final CamSession camSession;

    /**
     * Column-major 4x4 matrices as used by android.opengl.Matrix; viewMatrix is rewritten only
     * when a nonzero vertical field of view is known, so otherwise the indicator gets whatever it
     * held after the last update.
     */
    private float[] viewMatrix = new float[16];
    private float[] worldMatrix = new float[16];

    private float worldYaw;
    private float worldPitch;
    private float worldRoll;
    /**
     * Cached from the camera features; keeps its last value when the features are unavailable.
     */
    private float vfovTanBy2;

    /**
     * Fractions of the canvas size from 0 to 1, not pixels, because fillOutsideRect scales each
     * edge by the canvas width or height; set() copies the values, so callers keep their own
     * rectangle.
     */
    private RectF scanArea;

    public AnprSessionPrevSubRenderer(CamSession camSession, AnprService anprService) {
        super(camSession.getCamGLRenderer());
        licensed = false;
        this.camSession = camSession;
        this.anprService = anprService;
        sceneProgram = new SceneMeshProgramCamDistFactor();
        orientationIndicator = new OrientationIndicatorGliew();
        overlayCanvas = new OverlayCanvasGlew();
        // Gray clear colour (0.3 on the red, green and blue channels) for the base renderer.
        mClearColor[0] = 0.3f;
        mClearColor[1] = 0.3f;
        mClearColor[2] = 0.3f;
        licenseChecker = new LicenseChecker(anprService, AnprNotifyService.class.getName());
        // Starts empty, so the scan-area task masks nothing until setRelScanArea gives it a
        // non-empty rectangle.
        scanArea = new RectF();
    }

    /**
     * Paints four non-overlapping bands around the scan rectangle so the translucent colour is
     * never applied twice at the corners; e.g. a 1000x500 canvas with rect (0.1, 0.2, 0.9, 0.8)
     * gives cuts 100, 900, 100, 400: top band y 0-100, bottom y 400-500, and side strips x 0-100
     * and 900-1000 between y 100 and 400.
     */
    private void fillOutsideRect(RectF newScanRect, Canvas canvas, int bkColor) {

        // The int casts truncate, so fractional pixel edges round toward zero.
        final int cut_left = (int)(newScanRect.left * (float)canvas.getWidth());
        final int cut_right =  (int)(newScanRect.right * (float)canvas.getWidth());
        final int cut_top =  (int)(newScanRect.top * (float)canvas.getHeight());
        final int cut_bottom =  (int)(newScanRect.bottom * (float)canvas.getHeight());

        Paint bkPaint = new Paint();
        bkPaint.setColor(bkColor);
        bkPaint.setStyle(Paint.Style.FILL);
        bkPaint.setStrokeWidth(2);

        Rect bkTopScanRect = new Rect(0, 0, canvas.getWidth(), cut_top);
        Rect bkBottomScanRect = new Rect(0, cut_bottom,  canvas.getWidth(), canvas.getHeight());
        Rect bkLeftScanRect = new Rect(0, cut_top,  cut_left, cut_bottom);
        Rect bkRightScanRect = new Rect(cut_right, cut_top,  canvas.getWidth(), cut_bottom);

        canvas.drawRect(bkTopScanRect, bkPaint);
        canvas.drawRect(bkBottomScanRect, bkPaint);
        canvas.drawRect(bkLeftScanRect, bkPaint);
        canvas.drawRect(bkRightScanRect, bkPaint);
    }

    private void initGlResources(EglContextManager glManager, EglSurfaceWrp drawSurface) {

        if (licenseChecker != null) {
            // The result arrives through the listener, so licensed can turn true after drawing has
            // begun; until then the watermark is shown.
            licenseChecker.getLicenseInfo("SDTANPR",
                    new LicenseChecker.GetLicenseInfoListener() {
                        @Override
                        public void onLicenseInfo(LicenseInfo info)             {
                            if (info != null && info.isActivated()) {
                                // Two license rules: for type 181 the status must differ from 3
                                // and daysLeft must be zero or more; for any other type the status
                                // must equal 2.
                                if (info.getLicenseType() == 181) {
                                    long daysLeft = info.getDaysLeft();

                                    if (info.getLicenseStatus() != 3
                                            && daysLeft >= 0) {
                                        licensed = true;
                                    }
                                } else {
                                    if (info.getLicenseStatus() == 2) {
                                        licensed = true;
                                    }
                                }
                            }
                        }
                    });
        }

        // A GlOperationException from any step skips all later steps, e.g. if overlayCanvas.create
        // fails, sceneProgram is not created and no scan-area draw is posted.
        try {
            // Stored here so that setRelScanArea can post redraws from now on; before this it only
            // records the rectangle.
            glContextManager = glManager;
            orientationIndicator.create(glManager, anprService, R.drawable.navigation_indicator_ex);
            // The overlay canvas takes the current surface size, which fillOutsideRect later
            // scales the relative scan area against.
            overlayCanvas.create(glManager, getContext(), mWidth, mHeight);
            watermarkText = new PreviewTextGlew();
            watermarkText.create(glManager, getContext());

            // The two lines are joined with CRLF into one message in the ARGB colour 0xAFFF0000, a
            // partly transparent red.
            watermarkText.setMessage(glManager,
                    String.format(overlayMessageLine1+"\r\n"+overlayMessageLine2),
                    0xAFFF0000,16, true);

            // Integer halving: with mHeight 720, 360 > 256, so the text moves by -180; with
            // mHeight 480, 240 is not above 256 and it stays put.
            if((mHeight/2) > 256)
                watermarkText.moveBy(0f, -(float)((mHeight/2)/2), 0f);

            sceneProgram.create(glManager);
            // Paints any scan area set before the GL resources existed, with the same 100 argument
            // that setRelScanArea passes.
            glContextManager.postOffScreenTask(new ScanAreaDrawTask(), 100);
        } catch (GlOperationException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The null checks cover objects that may be missing; sceneProgram is always built in the
     * constructor, so it is released without a check.
     */
    private void releaseGlResources(EglContextManager glManager, EglSurfaceWrp drawSurface) {
        if(orientationIndicator != null)
            orientationIndicator.release();
        if(previewTextAlt != null)
            previewTextAlt.release();
        if(overlayCanvas != null)
            overlayCanvas.release();
        sceneProgram.release();
        if (licenseChecker != null) {
            licenseChecker.release();
        }
    }

    @Override
    public boolean onDrawSubFrame(EglContextManager glManager, int frameIndex,
                                  EglSurfaceWrp drawSurface) {

        // The base class draws the camera frame first; if it reports not handled, no overlays are
        // drawn and false is returned.
        boolean handled = super.onDrawSubFrame(glManager, frameIndex, drawSurface);
        if(!handled) {
            return false;
        }
        try {
            // Draw order sets stacking: the indicator uses normalized view params, then watermark
            // and overlay canvas use overlay params and land on top; a GL failure skips the
            // remaining overlays but the frame still reports true.
            orientationIndicator.draw(sceneProgram, mNormalizedViewParams);
            if(!licensed)
                watermarkText.draw(sceneProgram, mOverlayViewParams);
            overlayCanvas.draw(sceneProgram, mOverlayViewParams);
        } catch (GlOperationException ex) {
            ex.printStackTrace();
        }
        return true;
    }

    @Override
    public void onSubSurfaceInit(EglContextManager glManager, EglSurfaceWrp drawSurface) {
        // Base-class setup runs before the overlay resources are built on this surface.
        super.onSubSurfaceInit(glManager, drawSurface);
        initGlResources(glManager, drawSurface);
    }

    @Override
    public void onSubSurfaceRelease(EglContextManager glManager, EglSurfaceWrp drawSurface) {
        super.onSubSurfaceRelease(glManager, drawSurface);
        releaseGlResources(glManager, drawSurface);
    }

    /**
     * A null argument keeps the previous rectangle but still reposts a redraw of it.
     */
    public void setRelScanArea(RectF scanArea) {
        if(scanArea != null) {
            this.scanArea.set(scanArea);
        }
        if(glContextManager != null) {
            glContextManager.postOffScreenTask(new ScanAreaDrawTask(), 100);
        }
    }

    private class ScanAreaDrawTask implements OffScreenTask {
        @Override
        public synchronized void onExecute(EglContextManager context) {
            Canvas canvas = overlayCanvas.beginDraw(true);
            if(canvas != null) {
                // An empty scan area leaves the overlay without any mask drawn.
                if(!scanArea.isEmpty()) {
                    fillOutsideRect(scanArea, canvas,0x5F152D5F);
                    overlayCanvas.endDraw();
                }
            }
        }
    }

    public void updateWorldAngles(float yaw, float pitch, float roll) {
        worldYaw = yaw;
        worldPitch = pitch;
        worldRoll = roll;


        // Java % keeps the sign of the dividend: yaw 350 with rotation 90 gives 440 % 360 = 80,
        // while yaw -100 with rotation 0 stays -100, which rotateM accepts as well.
        float relYaw = (yaw + mDispRotation) % 360;

        Matrix.setIdentityM(worldMatrix, 0);

        // Rotation about the negative Z axis, so positive angles turn clockwise as seen on screen.
        Matrix.rotateM(worldMatrix, 0, relYaw, 0, 0, -1);

        // Without a picture size the method logs a warning and returns, leaving the indicator
        // where it was.
        if(getCamSession() != null && getCamSession().getPictureSize() != null) {

            if(getCamSession().getCameraFeatures() != null) {
                vfovTanBy2 = getCamSession().getCameraFeatures().getVFOVTanBy2();
            }

            if(vfovTanBy2 != 0.0f) {
                float vertMoveView = RectUtils.getVertMoveFromPitch(mHeight, vfovTanBy2, pitch);
                // Writes viewMatrix as worldMatrix followed by a vertical shift of -vertMoveView,
                // so pitch moves the indicator up or down after the yaw rotation.
                Matrix.translateM(viewMatrix, 0, worldMatrix, 0, 0, -vertMoveView,0);
            }

            orientationIndicator.move(glContextManager, viewMatrix);
        }
        else {
            Log.w("AnprSessionPrevSubRenderer", "Cannot get camera picture size");
            return;
        }
    }

    private CamSession getCamSession() {
        return camSession;
    }

    @Override
    public void onSubSurfaceUpdate(EglContextManager glManager, EglSurfaceWrp drawSurface) {
        super.onSubSurfaceUpdate(glManager, drawSurface);
    }
}
