/*
 * A runnable task that sends device parameters to the remote ANPR service's setup call. It reduces
 * the outcome to a boolean for the completion listener: true only when setup returns 0.
 */
package com.peltatro.anprimpl.servicecommon;

import android.util.Log;

import com.peltatro.anpr.api.DeviceParams;
import com.peltatro.anpr.api.IAnprEngineListener;
import com.peltatro.anpr.servicecommon.IAnprService;

public class RemoteSetupAnprTask extends AbstractRemoteTask {
	private DeviceParams deviceParams;
	private IAnprEngineListener engineListener;
	private OnSetupAnprTaskCompleteListener completeListener;

	public RemoteSetupAnprTask(IAnprService service,
			DeviceParams deviceParams,
			IAnprEngineListener engineListener,
			OnSetupAnprTaskCompleteListener completeListener) {
		super(service);
		this.deviceParams = deviceParams;
		this.engineListener = engineListener;
		this.completeListener = completeListener;
	}

	public interface OnSetupAnprTaskCompleteListener {
		public void OnStartTaskComplete(boolean success);
	}

	@Override
	public void run() {
		Log.d("RemoteStartAnprTask", "setup call to remote anpr service. " + this.deviceParams);

		int errorCode;
		try {
			// A thrown exception, including from a null service, is mapped to 30001 below.
			errorCode = getService().setup(this.deviceParams);
		} catch (Exception e) {
			Log.e("RemoteStartAnprTask", "Failed to setup Anpr. Exception: " + e);
			e.printStackTrace();
			errorCode = 30001;
		}
		// A success flag of errorCode == 0 means the exception path, with code 30001, always
		// reports false.
		if (this.completeListener != null)
			this.completeListener.OnStartTaskComplete(errorCode == 0);
	}

}
