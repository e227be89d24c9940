/*
 * Tests the engine client from AnprEngineFactory against the running service. The first test adds
 * a preview surface before open and uses focus-on-surface as its probe. It turns auto focus off
 * directly on the camera and then waits until a focus request on that surface turns it back on,
 * which can happen only once the service has the surface. The second test calls setup without open
 * and no listener, then endRecognition and close.
 */
package com.peltatro.anprimpl.servicecommon;

import static com.peltatro.anpr.view.LiveTestSupport.startServiceWithCamera;
import static com.peltatro.anpr.view.LiveTestSupport.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.RemoteException;
import android.view.Surface;

import com.peltatro.anpr.api.AnprEngineFactory;
import com.peltatro.anpr.api.AnprResult;
import com.peltatro.anpr.api.DeviceParams;
import com.peltatro.anpr.api.IAnprEngine;
import com.peltatro.anpr.api.IAnprEngineListener;
import com.peltatro.anpr.api.RecognitionParams;
import com.peltatro.anpr.service.BnAnprService;
import com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;


@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnprServiceClientImplTest {

    /** A preview surface added before the engine is bound reaches the service once it is. */
    @Test
    public void surfaceAddedWhileUnboundReachesService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        BnAnprService service = startServiceWithCamera(DeviceParams.INPUT_EXT_CAMERA);

        final IAnprEngine engine = AnprEngineFactory.createAnprEngine(app);
        // A Surface over a SurfaceTexture is real enough for the service to draw on, without any
        // view.
        Surface surface = new Surface(new SurfaceTexture(0));
        // Added before open, while the client has no service, which is the case under test.
        engine.addPreviewSurface(surface, 640, 480, 0);
        engine.open(new IAnprEngineListener() {
            // Runs setup with the device parameters the service reports, so the external camera
            // starts.
            @Override public void onAnprOpened(int errorCode, DeviceParams d, RecognitionParams r) { engine.setup(d); }
            @Override public void onAnprSetupComplete(int errorCode, DeviceParams d) { }
            @Override public void onAnprStarted(int errorCode) { }
            @Override public void onAnprStopped(int errorCode) { }
            @Override public void onAnprSettingsChanged(DeviceParams d, RecognitionParams r) { }
            @Override public void onAnprClosed(int errorCode) { }
            @Override public void onAnprResult(int errorCode, AnprResult[] result, Bitmap image) { }
        }, null);

        waitUntil(() -> service.getDirectDeviceControl() != null);
        IAnprServiceDeviceDirectControl camera = service.getDirectDeviceControl();
        // Turning auto focus off first means that reading it back as on shows a focus request got
        // through.
        camera.setAutoFocus(false);
        // Focusing on a surface works only on one the service shows the preview on.
        waitUntil(() -> {
            // Repeated on each poll because it has an effect only after the service has taken the
            // surface on.
            engine.setFocusPosOnSurface(surface, 320, 240);
            try {
                return camera.getAutoFocus();
            } catch (RemoteException e) {
                throw new AssertionError(e);
            }
        });
        // Closes the engine so its binding and threads do not carry on into later tests.
        engine.close();
    }

    /** An engine opened by setup() alone, with no listener, ends recognition without a crash. */
    @Test
    public void endRecognitionAfterSetupWithoutOpen() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        startServiceWithCamera(DeviceParams.DEMO_CAMERA);

        IAnprEngine engine = AnprEngineFactory.createAnprEngine(app);
        // No open call and no listener are involved; setup alone has to get the client to the
        // service.
        engine.setup(new DeviceParams());
        // The test waits for external camera names to be non-null before it calls endRecognition.
        waitUntil(() -> engine.getExternalCameraNames() != null);
        // Returns the service's status (nothing runs yet) instead of throwing.
        engine.endRecognition();
        engine.close();
    }
}
