/*
 * Runs CameraViewImpl end to end with the external camera. For these tests, SurfaceView.getHolder
 * is replaced by a TextureHolder that owns a Surface over a SurfaceTexture. When create() is
 * called, the holder tells its callbacks the surface was created and then changed to 640×480. The
 * test builds a plain activity, sets the view as its content and creates the surface, then taps
 * once early. It waits for the service's direct control and turns auto focus off, then taps until
 * the camera reports auto focus on again.
 */
package com.peltatro.anprimpl.view;

import static com.peltatro.anpr.view.LiveTestSupport.startServiceWithCamera;
import static com.peltatro.anpr.view.LiveTestSupport.waitUntil;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.peltatro.anpr.api.DeviceParams;
import com.peltatro.anpr.service.BnAnprService;
import com.peltatro.anpr.servicecommon.IAnprServiceDeviceDirectControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers the replacement for SurfaceView, so every SurfaceView created in these tests gets a
 * TextureHolder.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraViewImplTest.ShadowSurfaceViewWithSurface.class)
public class CameraViewImplTest {

    /**
     * The host's part: Robolectric's SurfaceView holder has no Surface, a device's has one. This
     * holder gives a real Surface (over a SurfaceTexture) and tells its callbacks when it appears.
     */
    static class TextureHolder implements SurfaceHolder {
        /**
         * Callbacks are kept in the order they were added and are told in that order.
         */
        final List<Callback> callbacks = new ArrayList<>();
        /**
         * Null until create() runs, so getSurface returns null before that.
         */
        Surface surface;
        /**
         * 640×480 is both the frame reported by getSurfaceFrame and the size passed to
         * surfaceChanged.
         */
        final Rect frame = new Rect(0, 0, 640, 480);

        void create() {
            // Each call makes a new Surface, replacing the one before.
            surface = new Surface(new SurfaceTexture(0));
            for (Callback c : callbacks) {
                c.surfaceCreated(this);
                // surfaceChanged follows surfaceCreated for each callback, as a device's holder
                // reports them, with RGBA_8888 and the frame's size.
                c.surfaceChanged(this, PixelFormat.RGBA_8888, frame.width(), frame.height());
            }
        }

        @Override public void addCallback(Callback callback) { callbacks.add(callback); }
        @Override public void removeCallback(Callback callback) { callbacks.remove(callback); }
        @Override public boolean isCreating() { return false; }
        @Override public void setType(int type) { }
        @Override public void setFixedSize(int width, int height) { }
        @Override public void setSizeFromLayout() { }
        @Override public void setFormat(int format) { }
        @Override public void setKeepScreenOn(boolean screenOn) { }
        /**
         * Returns no canvas, so nothing can draw through this holder directly.
         */
        @Override public Canvas lockCanvas() { return null; }
        @Override public Canvas lockCanvas(Rect dirty) { return null; }
        @Override public void unlockCanvasAndPost(Canvas canvas) { }
        @Override public Rect getSurfaceFrame() { return frame; }
        @Override public Surface getSurface() { return surface; }
    }

    @Implements(SurfaceView.class)
    public static class ShadowSurfaceViewWithSurface extends ShadowSurfaceView {
        /**
         * One holder for each shadowed view, so the test reaches its view's own holder through
         * Shadow.extract.
         */
        final TextureHolder holder = new TextureHolder();

        @Implementation
        @Override
        protected SurfaceHolder getHolder() {
            return holder;
        }
    }

    private static void tap(CameraViewImpl view) {
        // Both events share this down time, so together they form one tap.
        long down = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // Touches at 320,240, the centre of the 640×480 frame, with no meta state.
            MotionEvent event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 320, 240, 0);
            view.dispatchTouchEvent(event);
            // Returns the event to the pool once the view has handled it.
            event.recycle();
        }
    }

    /** The view opens its own engine, shows its surface and a tap focuses the camera there. */
    @Test
    public void opensEngineAndTapFocusesCamera() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        BnAnprService service = startServiceWithCamera(DeviceParams.INPUT_EXT_CAMERA);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The view is built with no engine passed in; the test expects it to open and set up its
        // own.
        CameraViewImpl view = new CameraViewImpl(activity);
        activity.setContentView(view);
        ((ShadowSurfaceViewWithSurface) org.robolectric.shadow.api.Shadow.extract(view)).holder.create();
        // A tap while the engine is still opening goes nowhere and must not cost the preview.
        tap(view);

        // Opened and set up by the view itself: the external camera runs and has a control.
        waitUntil(() -> service.getDirectDeviceControl() != null);
        IAnprServiceDeviceDirectControl camera = service.getDirectDeviceControl();
        // Turning auto focus off first means that reading it back as on shows a tap's focus
        // reached the camera.
        camera.setAutoFocus(false);

        // Once the view's surface shows the preview, a tap on it focuses the camera.
        waitUntil(() -> {
            // Tapped again on each poll, because a tap focuses only once the view's surface shows
            // the preview.
            tap(view);
            try {
                return camera.getAutoFocus();
            } catch (android.os.RemoteException e) {
                throw new AssertionError(e);
            }
        });
    }
}
