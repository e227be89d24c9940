/*
 * Checks that IAnprService calls made through the Binder proxy carry data both ways: values the
 * service writes into the DeviceParams and RecognitionParams it receives come back into the
 * caller's objects, the int result returns, and the listener and session arrive on the service
 * side. FillingService hides its local interface so asInterface builds a proxy and every call is
 * marshalled through a Parcel instead of being a direct method call.
 */
package com.peltatro.anpr.servicecommon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.IInterface;

import com.peltatro.anpr.api.DeviceParams;
import com.peltatro.anpr.api.RecognitionParams;
import com.peltatro.anpr.api.SessionParams;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class IAnprServiceTest {

    /** Service side that fills the out parameters; it hides its local interface so the proxy marshals. */
    private static class FillingService extends IAnprService.Stub {
        /**
         * Set by open so the test can inspect, after the call, what crossed to the service side.
         */
        IRemoteAnprResultListener seenListener;
        SessionParams seenSession;

        @Override
        public IInterface queryLocalInterface(String descriptor) {
            // Returning null makes Stub.asInterface wrap this binder in a proxy; otherwise the
            // test would get this stub itself and nothing would be parcelled.
            return null;
        }

        @Override
        public int open(IRemoteAnprResultListener listener, SessionParams s, DeviceParams d, RecognitionParams r) {
            seenListener = listener;
            seenSession = s;
            // These writes land on objects read from the request parcel, so the caller sees them
            // only if they are written into the reply and read back into its own objects.
            d.propCameraType().set(DeviceParams.INPUT_EXT_CAMERA);
            d.propVideoResolution().set(DeviceParams.VIDEO_RES_FULLHD);
            d.propFlashMode().set(DeviceParams.FLASH_MODE_ON);
            r.propCountryCode().set("DE,AT");
            // A value other than 0 shows that the int result itself crosses back.
            return 7;
        }

        /**
         * The remaining methods are stubs; only isRecognitionRunning and getExternalCameraNames
         * are checked, through their fixed answers true and two names.
         */
        @Override public int close(IRemoteAnprResultListener l) { return 0; }
        @Override public int setup(DeviceParams d) { return 0; }
        @Override public int beginRecognition(RecognitionParams r) { return 0; }
        @Override public int endRecognition() { return 0; }
        @Override public boolean isRecognitionRunning() { return true; }
        @Override public void addPreviewSurface(android.view.Surface s, int w, int h, int r) { }
        @Override public void updatePreviewSurface(android.view.Surface s, int w, int h, int r) { }
        @Override public void removePreviewSurface(android.view.Surface s) { }
        @Override public void setFocusPosOnSurface(android.view.Surface s, float x, float y) { }
        @Override public boolean setZoomFactor(float f) { return false; }
        @Override public String[] getExternalCameraNames() { return new String[]{"cam A", "cam B"}; }
        @Override public int activateLicenseKey(String key) { return 0; }
        @Override public boolean isLicensed() { return false; }
        @Override public IAnprServiceDeviceDirectControl getDirectDeviceControl() { return null; }
        @Override public void postBugreport() { }
    }

    @Test
    public void openFillsOutParamsThroughParcel() throws Exception {
        FillingService service = new FillingService();
        IAnprService proxy = IAnprService.Stub.asInterface(service);
        assertFalse("must go through the proxy", proxy instanceof FillingService);

        // Only this object's identity as a binder matters here, so null is passed to its
        // constructor.
        RemoteAnprResultsListenerBinder listener = new RemoteAnprResultsListenerBinder(null);
        SessionParams session = new SessionParams();
        DeviceParams device = new DeviceParams();
        RecognitionParams recognition = new RecognitionParams();

        assertEquals(7, proxy.open(listener, session, device, recognition));

        // The cast unboxes the property value so assertEquals compares two numbers.
        assertEquals(DeviceParams.INPUT_EXT_CAMERA, (int) device.propCameraType().value());
        assertEquals(DeviceParams.VIDEO_RES_FULLHD, device.propVideoResolution().value());
        assertEquals(DeviceParams.FLASH_MODE_ON, (int) device.propFlashMode().value());
        assertEquals("DE,AT", recognition.propCountryCode().value());
        // The in-parameters reached the service: the listener as its own binder, the session as a copy
        // (its notify intent stays null here: SessionParams reads it with the system class loader).
        assertSame(listener, service.seenListener);
        assertNotNull(service.seenSession);
        assertTrue(proxy.isRecognitionRunning());
        assertEquals(2, proxy.getExternalCameraNames().length);
    }
}
