/*
 * Keeps a captured camera frame together with the provider it came from, so the frame can be
 * handed back to that provider once its recognition result no longer needs it.
 */
package com.peltatro.anpr.results;

import com.peltatro.camera.session.frame.CamCaptureFrame;
import com.peltatro.camera.session.frame.CamCaptureFramesProvider;

public class FrameReleaseInfo{
	
	public CamCaptureFrame Frame; //keep ref to prevent release
	public CamCaptureFramesProvider Provider; //frame provider
	public int FrameId;
	
	public FrameReleaseInfo(CamCaptureFrame frame, int frameId, CamCaptureFramesProvider provider){
		this.Frame=frame;
		this.Provider=provider;
		this.FrameId=frameId;
	}
	
	public void utilizeMe(){
		// Does nothing when either the provider or the frame is missing.
		if((Provider!=null) && (Frame!=null)){ 
			Provider.utilize(Frame);
		}
	}

	@Override
	public void finalize(){
		Frame=null;
	}
}
