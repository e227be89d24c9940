/*
 * Requests the runtime permissions listed in the launching intent's "PERMISSIONS_LIST" extra, then
 * opens an ANPR engine session and closes itself. When the system reports the result for this
 * activity's own request code, it shows a toast if any permission was refused, creates an engine
 * through the factory and opens it with the listener below. The listener copies the session's
 * device and recognition parameters into this activity's fields and, while recognition is idle,
 * sends the device parameters back through setup. The engine reference is released in onDestroy.
 */
package com.peltatro.anpr.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.peltatro.anpr.api.AnprEngineFactory;
import com.peltatro.anpr.api.AnprResult;
import com.peltatro.anpr.api.DeviceParams;
import com.peltatro.anpr.api.IAnprEngine;
import com.peltatro.anpr.api.IAnprEngineListener;
import com.peltatro.anpr.api.RecognitionParams;
import com.peltatro.anprservice.oem.R;

// Activity used only to handle the permissions request
public class PermissionsRequestActivity extends AppCompatActivity {
	
	/**
	 * Must hold the same value as the case label in onRequestPermissionsResult, or the result is
	 * ignored.
	 */
	private final int requestCode = 0x4562;
	private IAnprEngine engine;
	private DeviceParams deviceParams = new DeviceParams();
	private RecognitionParams recognitionParams = new RecognitionParams();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_permissions);
		
		// Get the Intent that started this activity and extract the permissions list
		Intent intent = getIntent();
		if (intent == null) {
			finish();
		}
		// When the extra is absent or empty, no request is made, so onRequestPermissionsResult
		// never runs and no engine is created.
		String[] permissionsList = intent.getStringArrayExtra("PERMISSIONS_LIST");
		
		// Check the permissions array list
		if (permissionsList != null && permissionsList.length > 0) {
			ActivityCompat.requestPermissions(this, permissionsList, requestCode);
		}
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// Closes the engine only if one was created, and clears the field so the listener's null
		// check in onAnprOpened finds no engine afterwards.
		if (engine != null) {
			engine.close();
			engine = null;
		}
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		
		switch (requestCode) {
			case 0x4562: {
				
				// Warn the user if any of the permissions has been denied.
				for (int i = 0; i < grantResults.length; i++) {
					if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
						Toast.makeText(this, "Not all permissions has been granted.", Toast.LENGTH_LONG).show();
						// Stops at the first denial so only one toast is shown.
						break;
					}
				}
				
				engine = AnprEngineFactory.createAnprEngine(this);
				int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
				Intent intent = new Intent(this, AnprMainActivity.class);
				intent.setFlags(flags);

				//create a session
				engine.open(engineListener, null);

				finish();
				break;
			}
		}
		
	}
	
	private IAnprEngineListener engineListener = new IAnprEngineListener() {
		@Override
		public void onAnprOpened(int sessId, DeviceParams devParams, RecognitionParams recParams) {
			// Copies into parameter objects owned by this activity instead of keeping the
			// callback's references.
			deviceParams.copyFrom(devParams);
			recognitionParams.copyFrom(recParams);
			// Setup is sent only when an engine exists and recognition is not running.
			if (engine != null && !engine.isRecognitionRunning()) {
				engine.setup(deviceParams);
			}
		}

		@Override
		public void onAnprClosed(int sessId) {

		}

		@Override
		public void onAnprSetupComplete(int sessId, DeviceParams devParams) {
			// Finishes the activity once setup has completed.
			finish();
		}

		@Override
		public void onAnprSettingsChanged(DeviceParams devParams, RecognitionParams recParams) {
			deviceParams.copyFrom(devParams);
			recognitionParams.copyFrom(recParams);
		}
		
		@Override
		public void onAnprResult(int sessId, AnprResult[] results, Bitmap frame) {

		}

		@Override
		public void onAnprStarted(int sessId) {

		}

		@Override
		public void onAnprStopped(int sessId) {

		}
		
	};
}
