/*
 * Bound Android service that hosts the ANPR binder and keeps itself in the foreground. On creation
 * it asks the user, through PermissionsRequestActivity, for any manifest-requested permissions not
 * yet granted. It then builds the state notifier and the binder that uses it. onStartCommand
 * promotes the service with the notifier's notification, and onDestroy releases the binder's
 * instance.
 */
package com.peltatro.anpr.service;

import android.Manifest;
import android.app.Service;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.IBinder;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.peltatro.anpr.activity.PermissionsRequestActivity;

import java.util.ArrayList;

public class AnprService extends Service {
	/**
     * This parameter is used to pass info about
     * What is permissions to be processed by Activity
     * To request user to grant these permisssions
     * Types of this parameter is String[]
     */
	public static final String DATA_PERMISSIONS_LIST = "PERMISSIONS_LIST";

    private BnAnprService anprBinder;

    private BnAnprStateNotifier stateNotifier;

    /**
     * Inspects requested permissions and in case of any of them is not granted yet, create array of these permissions
     * @return String[] of permissions to be granted
     */
    private String[] getRequestedPermissionsNotGranted()
	{
		// Returns null when the manifest requests no permissions, and an empty array when all are
		// granted or the package lookup fails. FOREGROUND_SERVICE is never listed.
		ArrayList<String> permissionsToBeGranted = new ArrayList<String>();
		try {
			PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
			String[] permissions = info.requestedPermissions;

			if (permissions== null || permissions.length == 0) {
				return null;
			}

			for (String permission :  permissions)
			{
                if (permission.equals(Manifest.permission.FOREGROUND_SERVICE)) {
                    continue;
                }
				if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED)
					permissionsToBeGranted.add(permission);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return permissionsToBeGranted.toArray(new String[permissionsToBeGranted.size()]);
	}

    @Override
    public void onCreate() {
        super.onCreate();

        String[] permissionsToBeGranted = getRequestedPermissionsNotGranted();
        if (permissionsToBeGranted != null && permissionsToBeGranted.length > 0)
		{
			Intent intent = new Intent(this, PermissionsRequestActivity.class);
			// NEW_TASK is needed to start an activity from a service context, and SINGLE_TOP
			// reuses the permission activity if it is already on top.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			intent.putExtra(DATA_PERMISSIONS_LIST, permissionsToBeGranted);
			startActivity(intent);
		}

        // The notifier must exist before the binder, which receives it, and before onStartCommand
        // asks for its notification.
        stateNotifier = new BnAnprStateNotifier(this);

        Log.d("AnprService", String.format("Package %s has been loaded", getApplicationInfo() == null ? "?" : getApplicationInfo().packageName));

        anprBinder = new BnAnprService(this, stateNotifier);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Relies on onCreate having set anprBinder.
        anprBinder.releaseInstance();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return anprBinder;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForegroundImpl();
        // The system will not recreate the service after killing it unless a new start request
        // arrives.
        return START_NOT_STICKY;
    }

    public void startForegroundImpl() {
		startForeground(
			stateNotifier.getNotifyId(),
			stateNotifier.buildStatusBarNotification());
    }
}
