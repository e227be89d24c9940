package com.peltatro.anpr.results;

import com.peltatro.camera.session.frame.CamCaptureFrame;
import com.peltatro.camera.session.frame.CamCaptureFramesProvider;

public class FrameReleaseInfo{
	
	public CamCaptureFrame Frame; //keep ref to prevent release
	public CamCaptureFramesProvider Utiliza; //frame provider
	public int FrameId;
	
	public FrameReleaseInfo(CamCaptureFrame sf, int frameId, CamCaptureFramesProvider utiliza){
		this.Frame=sf;
		this.Utiliza=utiliza;
		this.FrameId=frameId;
	}
	
	public void utilizeMe(){
		if((Utiliza!=null) && (Frame!=null)){ 
			Utiliza.utilize(Frame);
		}
	}

	@Override
	public void finalize(){
		Frame=null;
	}
}
