package com.peltatro.anpr.host;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;

import com.peltatro.anpr.service.AnprNotifyService;
import com.peltatro.anpr.service.AnprService;
import com.peltatro.anpr.service.AnprServiceCore;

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
        // This must run before the activity is built, so that binds made during its start find the
        // registered services.
        final Application app = RuntimeEnvironment.getApplication();
        final ShadowApplication shadowApp = shadowOf(app);

        // LicenseChecker: explicit class in the app's own package, no action.
        final Intent licIntent = new Intent().setClassName(app.getPackageName(), AnprNotifyService.class.getName());
        // This service is only created, not started, unlike the two below.
        handOver(shadowApp, licIntent, Robolectric.buildService(AnprNotifyService.class, licIntent).create().get());

        // Engine clients start these with startForegroundService, then bind: explicit class in the
        // service package, the live service with its READ action.
        final Intent anprIntent = new Intent().setClassName(app.getPackageName(), AnprService.class.getName())
                .setAction("com.peltatro.anpr.READ");
        // startCommand(0, 1) delivers a single start with no flags and start id 1, before the
        // bind.
        handOver(shadowApp, anprIntent, Robolectric.buildService(AnprService.class, anprIntent).create().startCommand(0, 1).get());

        final Intent coreIntent = new Intent().setClassName(app.getPackageName(), AnprServiceCore.class.getName());
        handOver(shadowApp, coreIntent, Robolectric.buildService(AnprServiceCore.class, coreIntent).create().startCommand(0, 1).get());
    }

    private static void handOver(ShadowApplication shadowApp, Intent bindIntent, Service service) {
        // onBind is called once here; every bind the app makes with an equal intent gets this same
        // binder.
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(bindIntent,
                new ComponentName(service, service.getClass()), service.onBind(bindIntent));
    }
}
