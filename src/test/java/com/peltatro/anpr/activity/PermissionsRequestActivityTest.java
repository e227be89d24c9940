package com.peltatro.anpr.activity;

import static com.peltatro.anpr.view.LiveTestSupport.startServiceWithCamera;
import static com.peltatro.anpr.view.LiveTestSupport.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.peltatro.anpr.api.DeviceParams;
import com.peltatro.anpr.service.BnAnprService;
import com.peltatro.anpr.servicecommon.RemoteAnprState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PermissionsRequestActivityTest {

    /** The screen asks for the listed permissions, warns about a refusal and reopens the engine. */
    @Test
    public void requestsGivenPermissionsAndReopensEngine() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The service runs the demo camera and is idle before this screen opens, so a later
        // PREVIEW state can only come from the reopen.
        BnAnprService service = startServiceWithCamera(DeviceParams.DEMO_CAMERA);
        assertEquals(RemoteAnprState.IDLE, service.getServiceState());

        String[] asked = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION};
        // The permissions to ask for arrive as a string array in the "PERMISSIONS_LIST" extra.
        PermissionsRequestActivity activity = Robolectric.buildActivity(PermissionsRequestActivity.class,
                new Intent(app, PermissionsRequestActivity.class).putExtra("PERMISSIONS_LIST", asked)).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(asked, request.requestedPermissions);
        assertEquals(0x4562, request.requestCode);

        // The user allows the camera and refuses the location.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // One denied entry is enough for the warning toast and for the screen to finish.
        activity.onRequestPermissionsResult(request.requestCode, asked,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("Not all permissions has been granted.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // The reopened engine sets the service up again: the camera preview runs.
        waitUntil(() -> service.getServiceState() == RemoteAnprState.PREVIEW);
    }
}
