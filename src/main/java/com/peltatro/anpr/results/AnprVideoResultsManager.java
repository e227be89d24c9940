/*
 * Collects recognition results and captured frames per frame id and waits until each frame's
 * result is complete. It then saves the result, pushes it to registered remote listeners and as
 * system broadcasts, and hands the frame back to its provider. Camera code registers a frame
 * through keepFrameInfo or keepHighResPacketInfo. Results, images and listener changes arrive
 * through public methods that post onto one private handler thread, so they run in posting order.
 * The pending-result map, listener list and per-plate times are each guarded by their own lock.
 * License state from asynchronous checks decides whether flagged listeners trigger a license
 * alert.
 */
package com.peltatro.anpr.results;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.RemoteCallbackList;

import com.peltatro.anpr.activity.LicenseStatusActivity;
import com.peltatro.anpr.api.AnprResult;
import com.peltatro.anpr.api.DeviceParams;
import com.peltatro.anpr.api.RecognitionParams;
import com.peltatro.anpr.api.types.Container;
import com.peltatro.anpr.cache.BitmapReuseCache;
import com.peltatro.anpr.service.AnprNotifyService;
import com.peltatro.anpr.service.AnprParams;
import com.peltatro.anpr.servicecommon.IRemoteAnprResultListener;
import com.peltatro.anpr.servicecommon.RemoteAnprState;
import com.peltatro.anpr.storage.AnprContentEntry;
import com.peltatro.anpr.view.onscreen.AlertView;
import com.peltatro.camera.capture.HighResImage;
import com.peltatro.camera.session.frame.CamCaptureFrame;
import com.peltatro.camera.session.frame.CamCaptureFramesProvider;
import com.peltatro.camera.util.DebugUtil;
import com.peltatro.license.LicenseChecker;
import com.peltatro.license.LicenseInfo;
import com.peltatro.license.LicenseResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

public class AnprVideoResultsManager {

	/**
	 * Pending results keyed by frame id, guarded by synchronizing on the map itself. Entries are
	 * added by keepFrameInfo or keepHighResPacketInfo and removed by destroyFrameInfo or
	 * destroyAllFrames, which also hand the frame back.
	 */
	private HashMap<Integer, StatedResult> resultsById=new HashMap<Integer,StatedResult>();
	
	/**
	 * Exposed through getBitmapCache; finishResult takes a frame bitmap from it and parks it back
	 * after notifying.
	 */
	private BitmapReuseCache bitmapCache = new BitmapReuseCache();

	private ResultsStorage resultsStorage;

	private final RemoteCallbackList<IRemoteAnprResultListener> listeners = new RemoteCallbackList<IRemoteAnprResultListener>();
	
	private final Object listenersLock = new Object();
	
	private final Random random = new Random(System.currentTimeMillis());
	
	private Location lastKnownLocation;
	
	private Context context;

	/**
	 * Flag stored per listener binder at registration and read by broadcastResults; guarded by
	 * listenersLock.
	 */
	private final HashMap<IBinder, Boolean> listenerFlags = new HashMap<IBinder, Boolean>();
	
	private LicenseChecker licenseChecker;
	
	/**
	 * Written only by the checkLicenseAsync callback; false until a check reports an activated
	 * license.
	 */
	private boolean licensed;
	
	/**
	 * Milliseconds from System.nanoTime of the last license check started from broadcastResults.
	 */
	private long lastAlertTime=0;
	
	/**
	 * Results below this confidence are dropped; 0 disables the filter.
	 */
	private float minConfidence=0;
	
	/**
	 * Minimum gap in ms before the same plate string is accepted again; zero or negative disables
	 * the check.
	 */
	private int duplicateLockMs=-1; // no lock, disabled
	
	/**
	 * Plate string mapped to the ms time it was last accepted, consulted only while
	 * duplicateLockMs is positive.
	 */
	private final HashMap<String, Long> lastPlateTimes = new HashMap<String, Long>();
	
	private HandlerThread handlerThread;
	private Handler handler;
	
	public AnprVideoResultsManager(Context ctx){
		
		resultsStorage = new ResultsStorage(ctx);
		context = ctx;
		
		// All posted work runs on this single thread, in the order it was posted.
		handlerThread = new HandlerThread( this.getClass().getSimpleName()); 
		handlerThread.start();
		
		handler = new Handler(handlerThread.getLooper());
	}
	
	// ------------------------------------------------------------------------
	private void finishResult(StatedResult statedResult){
		// Both deliverResults and attachHighResImage call this after adding their part; it does
		// nothing until statedResult reports ready.
		if(!statedResult.isReady())
			return;

		AnprContentEntry[] entries=resultsStorage.saveResultInfo(statedResult, bitmapCache, lastKnownLocation);

		// Listeners and broadcasts are notified only when storage returned at least one entry.
		if((entries!=null) && (entries.length>0)){
			// The bitmap comes from the reuse cache and is parked back only after both
			// notifications finish.
			Bitmap btm=statedResult.getFrameBitmap(bitmapCache);
			broadcastResults(statedResult.getAnprResults(), btm);
			broadcastEntries(entries);
			bitmapCache.park(btm);
		}
		// A ready frame is always removed and handed back, even when nothing was saved.
		destroyFrameInfo(statedResult.getFrameId());
	}
	
	/**
	 * Returns null for null or empty input, the same array when filtering is off, and otherwise a
	 * new, possibly empty, array of results at or above minConfidence. With 0.8, confidences 0.95
	 * and 0.6 keep only the first.
	 */
	private AnprResult[] filterByConfidence(AnprResult[] results) {
		//compare to confidence here
		if(results==null || results.length<=0){
			return null;
		}

		if(minConfidence<=0){
			return results; //no sense to proceeed
		}

		ArrayList<AnprResult> adjusted = new ArrayList<AnprResult>();

		for(AnprResult r: results){
			float conf=r.getConfidence();
			if(conf<minConfidence){
				continue;
			}
			adjusted.add(r);
		}
		return (adjusted.toArray(new AnprResult [ adjusted.size() ]));
	}
	
	/**
	 * Negative ids are ignored; only the lookup is locked, and the result is updated outside the
	 * lock on the handler thread.
	 */
	private void attachHighResImage(HighResImage himg, int frameId){
		if(frameId<0)
			return;
		StatedResult statedResult=null;
		synchronized(resultsById){
			statedResult=resultsById.get(new Integer(frameId));
		}

		if(statedResult!=null){
			statedResult.setHighResImageReady(himg);
			finishResult(statedResult);
		}
	}

	/**
	 * A null or empty list becomes one placeholder result, so the frame's results part is still
	 * marked ready. Listeners then receive a PREVIEW state with no settings.
	 */
	private void handlePreviewResults(int frameId, AnprResult[] results) {
		if(results==null || results.length==0){
			results=new AnprResult[]{new AnprResult("?")};
		}

		deliverResults(frameId, results);

		notifyStateToRemoteListeners(RemoteAnprState.PREVIEW,0, null, null);
	}

	/**
	 * Drops plates seen within the duplicate lock, then splits the survivors into consecutive runs
	 * sharing a frame id and delivers each run to that frame. A frame with no surviving results is
	 * destroyed.
	 */
	private void handleDetectedResults(int frameId, AnprResult[] results) {
		if(results==null || results.length<=0){
			destroyFrameInfo(frameId);
			return; // nothing
		}

		ArrayList<AnprResult> nonDuplicates = new ArrayList<AnprResult>();
		for(int i=0; i<results.length;i++){
			AnprResult r=results[i]; //get them one by one
			// Milliseconds from a monotonic clock, so lock intervals ignore wall-clock changes.
			Long now = (System.nanoTime()/1000000);
			Long lastTime=0L;

			synchronized(lastPlateTimes){
				lastTime=lastPlateTimes.get(r.getPlate());
			}

			if(duplicateLockMs<=0){
				nonDuplicates.add(r);
			}else 
			{	
				// A plate passes when unseen or when its last accepted time is more than the lock
				// old: with a 5000 ms lock and last time 1000, now 6001 passes and 6000 does not.
				// Only passing plates refresh their time, so repeats inside the window do not
				// extend it.
				if((lastTime==null) || (lastTime+(duplicateLockMs)<now)){
					synchronized(lastPlateTimes){
						lastPlateTimes.put(r.getPlate(),now);
					}
					nonDuplicates.add(r);
				}					
			}
		}
		if(nonDuplicates.size()<=0){
			// all results appeared to be duplicated, drop processing and release
			destroyFrameInfo(frameId);
			return;
		}

		// otherwise proceed with processing. Pack results by DOIs (frames)

		ArrayList<AnprResult> transactional=new ArrayList<AnprResult>();

		// Only consecutive results are grouped: frameId -1 with results from frames 7, 7, 9
		// delivers two results to frame 7, then one to frame 9.
		for(AnprResult r:nonDuplicates)
		{
			if((frameId==-1) || (frameId==r.getFrameId())){
				if(frameId==-1) frameId=r.getFrameId(); // all means only the first one

				transactional.add(r);
				continue;
			}
			deliverResults(frameId, transactional.toArray(new AnprResult [ transactional.size() ]));
			frameId=r.getFrameId(); // the next batch belongs to this result's frame
			transactional.clear();
			transactional.add(r);
		}

		if(transactional.size()>=0){
			deliverResults(frameId, transactional.toArray(new AnprResult [ transactional.size() ]));
		}
	}

	/**
	 * Ids with no pending entry, never kept or already destroyed, are silently ignored.
	 */
	private void deliverResults(int frameId, AnprResult[] results){

		StatedResult statedResult=null;	
		synchronized(resultsById){
			statedResult=resultsById.get(new Integer(frameId));
		}

		if(statedResult!=null){
			statedResult.setResultsReady(results);
			finishResult(statedResult);
		}

	}


	/**
	 * Storage is initialised first. The confidence floor is 0 when low-confidence results are
	 * accepted and 0.8 otherwise. The duplicate lock comes from the settings in seconds.
	 */
	private void applySettings(DeviceParams dp, RecognitionParams rp) {
		resultsStorage.init(dp,rp);
		boolean lowconf_ok=rp.propAcceptLowConfidenceResults().value();
		if(!lowconf_ok){
			this.minConfidence=0.8F;
		}else {
			this.minConfidence=0;
		}
		setDuplicateLockTime(rp.propDuplicateResultsLockTimeSec().value());
	}
	
	/**
	 * Runs on the handler thread from finishResult; every listener is called while listenersLock
	 * is held, and a listener's exception is logged without stopping the loop.
	 */
	private void broadcastResults(AnprResult[] results, Bitmap btm){
		synchronized(listenersLock) {
			int len = listeners.beginBroadcast();
			
			for (int i = 0; i < len; i++) {
				
				IRemoteAnprResultListener listener = listeners.getBroadcastItem(i);
				
				// An alert applies only while unlicensed and only to listeners registered with the
				// flag true; a missing or null flag counts as false.
				Boolean nag = !this.isLicensed() && listenerFlags.containsKey(listener.asBinder()) && listenerFlags.get(listener.asBinder()) !=null && listenerFlags.get(listener.asBinder()).booleanValue();
				
				if(nag) {
					long nowms = System.nanoTime()/1000000;
					// Throttled across all listeners to once per 27112 ms: after a check at 100000
					// ms, the next can start only after 127112 ms. verifyLicense can block this
					// thread for up to 10 s before the listener is called.
					if(lastAlertTime<nowms - 27112L) {
						lastAlertTime = nowms; //do not do too often;
						verifyLicense();
					}
				}
				
				try {
					listener.onAnprResult(results, btm);
				}
				catch(Exception e) {
					DebugUtil.logE("Failed to notify reader ");
					e.printStackTrace();
				}
			}
			
			listeners.finishBroadcast();
		}
	}
	
	/**
	 * Converts seconds to ms: 3 becomes 3000. A negative value gives -1, and 0 gives 0, which
	 * handleDetectedResults also treats as no lock.
	 */
	private void setDuplicateLockTime(Integer filter_ts_sec) {
		if(filter_ts_sec<0){
			duplicateLockMs=-1; //no lock
		}else {
			duplicateLockMs=filter_ts_sec*1000;
		}
	}
	
	/**
	 * Starts an asynchronous license check and waits up to 10 s for its outcome. The container
	 * starts false and becomes true when the license is valid, when the alert cannot be shown, or
	 * when the user presses OK, which also opens the license status screen. Cancel sets it false.
	 */
	private boolean verifyLicense(){
		final Container<Boolean> result = new Container<Boolean>(new Boolean(false));
		synchronized(result){
			checkLicenseAsync(new OnLicenseCheckCompleteListener() {
				@Override
				public void onLicenseCheckComplete(boolean licensed, boolean newLicense) {
					synchronized(result){
						if(licensed || !AlertView.showAlertEnc(context, "Tm8gdmFsaWQgU0QtVE9PTEtJVCBBTlBSIGxpY2Vuc2U", "U0QtPN1SPSnPSQYSBcUEQTC1dyQxpNXaZNteBV7oUSVyqyFtKEA0sBLvXSAim8NbsBixxuLtuTQfWXMoe45", 
									  android.R.drawable.ic_dialog_alert,AlertView.AlertType.TYPE_LICENSE, 
									  new AlertView.AlertViewListener() {
					@Override
					public void onAlertCancel() {
												synchronized (result) {
													result.set(false);
													result.notify();
												}
											}
					
					@Override
					public void onAlertOK() {
												synchronized (result) {
													result.set(true);
													result.notify();

													Intent p = new Intent(context,LicenseStatusActivity.class);
													p.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
													context.getApplicationContext().startActivity(p);
												}
					}
				})) {
								 result.set(true);
								 result.notify();
						}
					}

				}
			});
			// wait releases the lock on result, letting the callback threads enter their
			// synchronized blocks and notify.
			try {
				result.wait(10000); //10sec max
			} catch (InterruptedException e) {                            				
				e.printStackTrace();
			}
		}
		// Stays false on timeout or interruption unless a callback already set true.
		return result.value();
	}
	
	/**
	 * Creates the checker on first use and reports whether the activation result carries an
	 * activated license; a null result or null license info reports false. A null listener is
	 * allowed.
	 */
	public void activateLicenseAsync(String licensekey, final OnLicenseActivateCompleteListener listener) {
		if(licenseChecker==null){
			licenseChecker = new LicenseChecker(context, AnprNotifyService.class.getName());
		}
		licenseChecker.activateLicense("SDTANPR",  licensekey, 
			new LicenseChecker.ActivationListener() {
				@Override
				public void onActivationComplete(LicenseResult res) {
					if(listener != null) {
						if(res!=null && res.getLicenseInfo()!=null)
							listener.onLicenseActivateComplete(res.getLicenseInfo().isActivated());
						else 
							listener.onLicenseActivateComplete(false);
						
					}				
				}
			});	
	}
	
	/**
	 * Creates the checker on first use, like activateLicenseAsync. The callback updates the
	 * licensed field before the listener runs. A new license is flagged when days left is negative
	 * or the status code is 3.
	 */
	public void checkLicenseAsync(final OnLicenseCheckCompleteListener completeListener) {
		if(licenseChecker==null) {
			licenseChecker = new LicenseChecker(context, AnprNotifyService.class.getName());
		}
		
		licenseChecker.getLicenseInfo("SDTANPR", new LicenseChecker.GetLicenseInfoListener() {			
			@Override
			public void onLicenseInfo(LicenseInfo info) {
				boolean isNewLicense = false;
				licensed=false;
				if(info!=null && info.isActivated()) {
					licensed=true;
				}
				if(info.getDaysLeft()<0 || info.getLicenseStatus()==3) isNewLicense=true;

				if(completeListener != null) completeListener.onLicenseCheckComplete(licensed, isNewLicense);
			}
		});
	}
	
	public interface OnLicenseActivateCompleteListener {
		void onLicenseActivateComplete(boolean g);
	}
	
	public interface OnLicenseCheckCompleteListener {
		void onLicenseCheckComplete(boolean g, boolean newLicense);
	}
	
	/**
	 * Hands every pending frame back to its provider and empties the map, all under the map lock.
	 */
	public void destroyAllFrames(){
		synchronized(resultsById){
			if(resultsById.size()>0){
				for(StatedResult r: resultsById.values()){
					final FrameReleaseInfo freeme = r.getFrameReleaseInfo();
					if( freeme != null ){
						freeme.utilizeMe();
					}
				}
			}
			resultsById.clear();
		}
	}

	/**
	 * Unknown ids are ignored; the entry is removed under the lock, but the frame is handed back
	 * after the lock is released.
	 */
	public void destroyFrameInfo(int frameId){
		FrameReleaseInfo freeme=null;
		synchronized(resultsById){

			StatedResult si = resultsById.get(new Integer(frameId));
			if(si==null) return;

			freeme = si.getFrameReleaseInfo();
			resultsById.remove(new Integer(frameId));
		}
		if( freeme != null ){
			freeme.utilizeMe();
		}

	}

	/**
	 * Stops the handler thread's looper when the object is finalized.
	 */
	@Override
	public void finalize(){
		if(handlerThread!=null)
			handlerThread.quit();
		
		handlerThread=null;
		handler=null;
	}

	public boolean haveListeners(){
		synchronized(listenersLock) {
			return (listeners.getRegisteredCallbackCount() > 0);
		}
	}

	/**
	 * Must come before the frame's results or image, since deliverResults and attachHighResImage
	 * ignore ids with no entry. A repeated id replaces the earlier map entry.
	 */
	public void keepFrameInfo(CamCaptureFrame frame, int frameId, int readyMask, CamCaptureFramesProvider framesProvider, AnprParams params){
		// save frame id and provider, perform action depending on recognition results
		synchronized(resultsById){
			FrameReleaseInfo freeme = new FrameReleaseInfo(frame, frameId, framesProvider);
			resultsById.put(new Integer(frameId), new StatedResult(freeme, frameId, readyMask, params));
		}
	}

	/**
	 * Registers a result with no frame to hand back, then queues the image; the put precedes the
	 * post, so attachHighResImage finds the entry.
	 */
	public void keepHighResPacketInfo(int frameId, int readyMask, HighResImage himg, AnprParams params){
		synchronized(resultsById){

			resultsById.put(new Integer(frameId), new StatedResult(null, frameId, readyMask, params));
		}
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				attachHighResImage(himg, frameId);				
			}
		});		
	}

	/**
	 * Settings apply at once on the caller's thread; only the listener notification is queued.
	 */
	public void notifySettingsChangeToRemoteListeners(final DeviceParams dp, final RecognitionParams rp) {
		
		applySettings(dp,rp);
		
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				
				synchronized(listenersLock) {
					int len = listeners.beginBroadcast();
					
					for (int i = 0; i < len; i++) {
						
						IRemoteAnprResultListener listener = listeners.getBroadcastItem(i);
						
						try {
							listener.onAnprSettingsChange(dp, rp);
						}
						catch(Exception e) {
							DebugUtil.logE("Failed to notify reader ");  
							e.printStackTrace();
						}
					}
					
					listeners.finishBroadcast();
				}				
			}
		});
	}

	/**
	 * Releases pending frames, cached bitmaps and the license checker; the handler thread keeps
	 * running.
	 */
	public synchronized void release(){
		destroyAllFrames();
		bitmapCache.clearAll();
		if(licenseChecker!=null) { 
			licenseChecker.release();
			licenseChecker=null;
		}
	}                                   

	private void broadcastEntries(AnprContentEntry[] entries) {			
		AnprBroadcaster.broadcastEntries(context, entries);
	}

	/**
	 * Registration is queued, so it takes effect only after work posted earlier; isNag is stored
	 * against the listener's binder for broadcastResults.
	 */
	public void addListener(final IRemoteAnprResultListener listener, final boolean isNag) {
		
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				synchronized(listenersLock) {
					listeners.register(listener);					
					listenerFlags.put(listener.asBinder(), isNag);
				}
			}
		});
		
	}

	public BitmapReuseCache getBitmapCache() {
		return bitmapCache;
	}
	
	public Location getLastKnownLocation() {
		return lastKnownLocation;
	}

	public void init(DeviceParams dp, RecognitionParams rp) {
		applySettings(dp,rp);
	}

	public boolean isLicensed() {
		return licensed;
	}

	/**
	 * Unlike the path through finishResult, sends results without storing them, broadcasting
	 * entries or checking license flags.
	 */
	public void notifyResultsToRemoteListeners(final AnprResult[] results,final Bitmap btm) {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				synchronized(listenersLock) {
					int len = listeners.beginBroadcast();
					
					for (int i = 0; i < len; i++) {
						
						IRemoteAnprResultListener listener = listeners.getBroadcastItem(i);
						
						try {
							listener.onAnprResult(results, btm);
						}
						catch(Exception e) {
							DebugUtil.logE("Failed to notify reader ");  
							e.printStackTrace();
						}
					}
					
					listeners.finishBroadcast();	
				}	
			}
		});
	}

	/**
	 * dp and rp may be null, as handlePreviewResults passes them.
	 */
	public void notifyStateToRemoteListeners(final RemoteAnprState state, final int stateDetail, final DeviceParams dp, final RecognitionParams rp) {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				synchronized(listenersLock) {
					int len = listeners.beginBroadcast();
					
					for (int i = 0; i < len; i++) {
						
						IRemoteAnprResultListener listener = listeners.getBroadcastItem(i);
						
						try {
							listener.onAnprStateChange(state, stateDetail, dp, rp);
						}
						catch(Exception e) {
							DebugUtil.logE("Failed to notify reader ");
							e.printStackTrace();
						}
					}
					
					listeners.finishBroadcast();	
				}	
			}
		});
	}

	/**
	 * Filtering runs on the handler thread; if every result is filtered out, handlePreviewResults
	 * still delivers a placeholder.
	 */
	public void onAnprPacketResults(final int frameId, final AnprResult[] results){
		
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				handlePreviewResults(frameId, filterByConfidence(results));
			}
		});
	}
					
	/**
	 * Confidence filtering and then duplicate filtering run on the handler thread, in order with
	 * other posted work.
	 */
	public void onAnprResults(final int frameId, final AnprResult[] results){

		handler.post(new Runnable() {
			
			@Override
			public void run() {
				handleDetectedResults(frameId, filterByConfidence(results));
				
			}
		});
	}

	public void onHighResImageReady(final HighResImage himg, final int frameId) {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				attachHighResImage(himg, frameId);				
			}
		});		
	}

	/**
	 * onRemoved runs on the handler thread after the listener and its flag are gone.
	 */
	public void removeListener(final IRemoteAnprResultListener listener, final Runnable onRemoved) {
		handler.post(new Runnable() {
			
			@Override
			public void run() {
				synchronized(listenersLock) {
					listeners.unregister(listener);
					listenerFlags.remove(listener.asBinder());
				}
				
				if(onRemoved!=null) onRemoved.run();
			}
		});		
	}
	
	/**
	 * Read by finishResult and passed to storage with each finished result.
	 */
	public void setLastKnownLocation(Location loc) {
		
		lastKnownLocation = loc;
		
	}
	
}
