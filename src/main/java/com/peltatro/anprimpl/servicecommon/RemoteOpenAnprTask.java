/*
 * A runnable task that opens a session on the remote ANPR service. It passes the result listener,
 * session parameters built from the notify intent, and fresh device and recognition parameter
 * objects. On a zero return it tells the completion listener whether recognition is already
 * running. It then always reports the error code, with those same device and recognition objects,
 * to the engine listener.
 */
package com.peltatro.anprimpl.servicecommon;

import android.content.Intent;
import android.util.Log;

import com.peltatro.anpr.api.DeviceParams;
import com.peltatro.anpr.api.IAnprEngineListener;
import com.peltatro.anpr.api.RecognitionParams;
import com.peltatro.anpr.api.SessionParams;
import com.peltatro.anpr.servicecommon.IAnprService;
import com.peltatro.anpr.servicecommon.IRemoteAnprResultListener;

public class RemoteOpenAnprTask extends AbstractRemoteTask {
	private IAnprEngineListener engineListener;
	private IRemoteAnprResultListener resultListener;
	private OnOpenAnprTaskCompleteListener completeListener;
	private SessionParams sessionParams;

	public RemoteOpenAnprTask(IAnprService service,
			IAnprEngineListener engineListener,
			IRemoteAnprResultListener resultListener,
			Intent notifyIntent,
			OnOpenAnprTaskCompleteListener completeListener) {
		super(service);
		this.engineListener = engineListener;
		this.resultListener = resultListener;
		this.completeListener = completeListener;

		// Session parameters are built once in the constructor, carrying only the notify icon
		// intent.
		this.sessionParams = new SessionParams();
		this.sessionParams.setNotifyIconIntent(notifyIntent);
	}

	public interface OnOpenAnprTaskCompleteListener {
		public void onOpenTaskComplete(boolean success);
	}

	@Override
	public void run() {
		Log.d("RemoteStartAnprTask", "open call to remote anpr service.");

		// The same device and recognition objects passed to open are later handed to onAnprOpened.
		DeviceParams device = new DeviceParams();
		RecognitionParams recPar = new RecognitionParams();
		SessionParams sessionParams = new SessionParams();
		int errorCode;
		try {
			errorCode = getService().open(
												this.resultListener,
												this.sessionParams,
												device,
												recPar);
			// The completion listener fires only on a zero result, and its flag is the service's
			// isRecognitionRunning rather than the open result.
			if (errorCode == 0) {
				if (this.completeListener != null)
					this.completeListener.onOpenTaskComplete(getService().isRecognitionRunning());
			}
		} catch (Exception e) {
			Log.e("RemoteStartAnprTask", "Failed to setup Anpr. Exception: " + e);
			e.printStackTrace();
			// If open or isRecognitionRunning throws, the engine listener receives 30001.
			errorCode = 30001;
		}
		if (this.engineListener != null)
			this.engineListener.onAnprOpened(errorCode,device,recPar);

	}

}
