package com.peltatro.anpr.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.os.Looper;

import com.peltatro.anpr.api.DeviceParams;
import com.peltatro.anpr.host.AnprHost;
import com.peltatro.anpr.service.AnprService;
import com.peltatro.anpr.service.BnAnprService;
import com.peltatro.anpr.servicecommon.RemoteAnprState;
import com.peltatro.anpr.settings.AnprSettings;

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

    /** J11: the screen asks for the listed permissions, warns about a refusal and reopens the engine. */
    @Test
    public void requestsGivenPermissionsAndReopensEngine() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AnprSettings stored = new AnprSettings(app, null);
        stored.getDeviceParams().propCameraType().set(DeviceParams.DEMO_CAMERA);
        stored.save();
        AnprHost.start();
        final BnAnprService[] service = new BnAnprService[1];
        app.bindService(new Intent().setClassName(app, AnprService.class.getName()).setAction("com.peltatro.anpr.READ"),
                new ServiceConnection() {
                    @Override public void onServiceConnected(ComponentName name, IBinder binder) { service[0] = (BnAnprService) binder; }
                    @Override public void onServiceDisconnected(ComponentName name) { }
                }, Context.BIND_AUTO_CREATE);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(RemoteAnprState.IDLE, service[0].getServiceState());

        String[] asked = {Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION};
        PermissionsRequestActivity activity = Robolectric.buildActivity(PermissionsRequestActivity.class,
                new Intent(app, PermissionsRequestActivity.class).putExtra("PERMISSIONS_LIST", asked)).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(asked, request.requestedPermissions);
        assertEquals(0x4562, request.requestCode);

        // The user allows the camera and refuses the location.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        activity.onRequestPermissionsResult(request.requestCode, asked,
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("Not all permissions has been granted.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // The reopened engine sets the service up again: the camera preview runs.
        for (int i = 0; i < 250 && service[0].getServiceState() != RemoteAnprState.PREVIEW; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(RemoteAnprState.PREVIEW, service[0].getServiceState());
    }
}
