package com.peltatro.anpr.host;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.peltatro.anpr.service.AnprNotifyService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, not the app's: on a device the system creates a bound Service when the app
 * binds to it, but Robolectric creates no Service on bind. This builds the app's services with
 * Robolectric.buildService and hands each one's onBind binder to Robolectric for exactly the
 * intent the app binds with, so the app's own bindService calls reach the real services.
 */
public final class AnprHost {

    private AnprHost() {
    }

    /**
     * Builds the app's services in the current Robolectric application and registers their
     * binders for the app's bind intents.
     */
    public static void start() {
        final Application app = RuntimeEnvironment.getApplication();
        final ShadowApplication shadowApp = shadowOf(app);

        // LicenseChecker: explicit class in the app's own package, no action.
        final Intent licIntent = new Intent().setClassName(app.getPackageName(), AnprNotifyService.class.getName());
        handOver(shadowApp, licIntent, Robolectric.buildService(AnprNotifyService.class, licIntent).create().get());
    }

    private static void handOver(ShadowApplication shadowApp, Intent bindIntent, Service service) {
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(bindIntent,
                new ComponentName(service, service.getClass()), service.onBind(bindIntent));
    }
}
