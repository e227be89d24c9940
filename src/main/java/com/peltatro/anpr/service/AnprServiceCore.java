package com.peltatro.anpr.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Foreground service hosting the BnAnprServiceCore binder for still-image recognition.
 */
public class AnprServiceCore extends Service {

    private BnAnprServiceCore coreBinder;

    private BnAnprStateNotifier stateNotifier;

    @Override
    public void onCreate() {
        super.onCreate();

        stateNotifier = new BnAnprStateNotifier(this);
        coreBinder = new BnAnprServiceCore(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        coreBinder.releaseInstance();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return coreBinder;
    }

    /**
     * Clients start this service with startForegroundService, so it must enter the foreground.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start request, not only the first, because each startForegroundService
        // call has to be answered with startForeground.
        startForeground(stateNotifier.getNotifyId(), stateNotifier.buildStatusBarNotification());
        // The system does not restart it after a kill; clients have to start it again.
        return START_NOT_STICKY;
    }
}
