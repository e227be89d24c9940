/*
 * A runnable task that asks the remote ANPR service to begin recognition with the given
 * parameters. It reports the service's result code to the engine listener. If the call throws, it
 * reports 30001 instead.
 */
package com.peltatro.anprimpl.servicecommon;

import android.util.Log;

import com.peltatro.anpr.api.IAnprEngineListener;
import com.peltatro.anpr.api.RecognitionParams;
import com.peltatro.anpr.servicecommon.IAnprService;

public class RemoteBeginRecognitionAnprTask extends AbstractRemoteTask {
	private RecognitionParams			recognitionParams;
	private IAnprEngineListener	engineListener;

	public RemoteBeginRecognitionAnprTask(IAnprService service,
					RecognitionParams recognitionParams,
					IAnprEngineListener engineListener) {
		super(service);
		this.recognitionParams = recognitionParams;
		this.engineListener = engineListener;
	}

	public interface OnStartAnprTaskCompleteListener {
		public void OnStartTaskComplete(boolean success);
	}

	@Override
	public void run() {
		Log.d("RemoteStartAnprTask", "setup call to remote anpr service. " + this.recognitionParams);

		int errorCode;
		try {
			// Any exception from the remote call, including a null service, is caught here.
			errorCode = getService().beginRecognition(this.recognitionParams);
		} catch (Exception e) {
			Log.e("RemoteStartAnprTask", "Failed to setup Anpr. Exception: " + e);
			e.printStackTrace();
			errorCode = 30001;
		}
		// The listener hears the outcome on both paths, with the service's code or 30001.
		if (this.engineListener != null)
			this.engineListener.onAnprStarted(errorCode);
	}
}
