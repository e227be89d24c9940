/*
 * A runnable task that ends recognition on the remote ANPR service and reports the returned code,
 * or 30001 on an exception, to the engine listener.
 */
package com.peltatro.anprimpl.servicecommon;

import android.util.Log;

import com.peltatro.anpr.api.IAnprEngineListener;
import com.peltatro.anpr.servicecommon.IAnprService;

public class RemoteTerminateAndCloseAnprTask extends AbstractRemoteTask {
	private IAnprEngineListener engineListener;

	public RemoteTerminateAndCloseAnprTask(IAnprService service,
					IAnprEngineListener engineListener) {
		super(service);
		this.engineListener = engineListener;
	}

	@Override
	public void run() {
		Log.d("RemoteStopAnprTask", "setup call to remote anpr service. ");
		// With no service bound, the task returns without notifying the listener at all.
		if (this.getService() == null)
			return;

		int errorCode;
		try {
			errorCode = getService().endRecognition();
		} catch (Exception e) {
			Log.e("RemoteStopAnprTask", "Failed to Stop Anpr. Exception: " + e);
			errorCode = 30001;
		}
		// The stop callback receives either the service's code or 30001.
		if (this.engineListener != null)
			this.engineListener.onAnprStopped(errorCode);
	}
}
