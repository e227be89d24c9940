/*
 * A runnable task that sends one bitmap with its recognition parameters to the remote service core
 * for still-image recognition. It then delivers the results and the original bitmap to the engine
 * listener, with code 0. If the call throws, it delivers code 30004 with null results.
 */
package com.peltatro.anprimpl.servicecommon;

import android.graphics.Bitmap;
import android.util.Log;

import com.peltatro.anpr.api.AnprResult;
import com.peltatro.anpr.api.IAnprEngineListener;
import com.peltatro.anpr.api.RecognitionParams;
import com.peltatro.anpr.servicecommon.IAnprServiceCore;

public class RemoteRecognizeStillTask extends AbstractRemoteCoreTask {
	private RecognitionParams			recognitionParams;
	private IAnprEngineListener	engineListener;
	private Bitmap bitmap;

	public RemoteRecognizeStillTask(IAnprServiceCore service,
					RecognitionParams recognitionParams,
					Bitmap bitmap,
					IAnprEngineListener engineListener) {
		super(service);
		this.recognitionParams = recognitionParams;
		this.bitmap = bitmap;
		this.engineListener = engineListener;
	}

	@Override
	public void run() {
		Log.d("RemoteStartAnprTask", "setup call to remote anpr service. " + this.recognitionParams);

		AnprResult [] results = null;
		try {
			 results = getService().recognizeStillImage(this.recognitionParams, this.bitmap);
		} catch (Exception e) {
			Log.e("RemoteStartAnprTask", "Failed recognize still image. Exception: " + e);
			e.printStackTrace();
			// The failure path reports once and returns early, so the success callback below never
			// also fires.
			if (this.engineListener != null)
				this.engineListener.onAnprResult(30004, null, this.bitmap);
			return;
		}
		// Code 0 is sent whenever the call returns normally, even if the service returned null
		// results.
		if (this.engineListener != null)
			this.engineListener.onAnprResult(0, results, this.bitmap);
	}
}
