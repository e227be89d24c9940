/*
 * Runs a recording session. start checks the target size and creates a video encoder with an input
 * surface. When an audio profile is given, start also creates an audio encoder that an
 * AudioRecordWrapper feeds, and then hands both encoders and their formats to a MuxerTracksHandler
 * that writes through the given ITracksMuxer. Callbacks from the muxer handler and the audio
 * wrapper are passed on to registered VARecorderListeners, and the audio recorder is started only
 * from onMuxerStarted. After each encoded buffer, an optional file-size or duration limit is
 * checked, and the recorder can stop itself. start, pause, resume and stopSync share one
 * ReentrantLock, stop runs stopSync on a new thread, and switchToMuxer redirects output and
 * restarts the limit clock.
 */
package com.peltatro.camera.recording;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.peltatro.camera.common.CamErrors;
import com.peltatro.camera.util.DebugUtil;
import com.peltatro.camera.util.VideoUtils;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Class used for recording video and optional audio simultaneously.
 *
 */

public class VARecorder implements MuxerTracksHandler.MediaEventsListener, AudioRecordWrapper.AudioRecordWrapperListener {
	
	public static final int ERR_SUCCESS = 0;

	/**
	 * Error codes are offsets from 3000; the declaration order differs from the numbers, so init
	 * video is 3003 and configure video is 3005.
	 */
	public static final int ERR_GENERIC_ERROR = 3000;
	public static final int ERR_CANT_INIT_VIRTUAL_DISPLAY = ERR_GENERIC_ERROR + 1;
	public static final int ERR_CANT_SETUP_VIRTUAL_DISPLAY = ERR_GENERIC_ERROR + 2;
	public static final int ERR_CANT_INIT_VIDEO_CODEC = ERR_GENERIC_ERROR + 3;
	public static final int ERR_CANT_CONFIGURE_VIDEO_CODEC = ERR_GENERIC_ERROR + 5;
	public static final int ERR_CANT_INIT_AUDIO_CODEC = ERR_GENERIC_ERROR + 4;
	public static final int ERR_CANT_CONFIGURE_AUDIO_CODEC = ERR_GENERIC_ERROR + 6;
	public static final long MAX_VIDEO_FILE_SIZE_BYTES = -1;
	//smallest accepted output file size limit (10 MB)
	public static final long MIN_VIDEO_FILE_SIZE_BYTES = 10*1024*1024;
	/**
	 * Passed to setMaxOutputFileSize or setMaxRecordingTimeMs, it clears only that one limit.
	 */
	public static final long INFINITE_VIDEO_FILE_SIZE = -1;

	public interface VARecorderListener {
		//Called once recorder is started with success
		void onRecordingStarted(Surface videoSurface);

		//called once recorder is stopped as user can't use surface anymore
		void onRecordingStopped(int success, Bitmap lastFrame);

		/**
		 * Receives the non-success codes from the audio wrapper and the muxer handler unchanged.
		 */
		void onRecordingError(int errorCode);
		//called if recording should be paused due to internal recorder reasons (EG: overflow)
		void onRecordingPleasedToPause(boolean video);

		/**
		 * Counterpart of onRecordingPleasedToPause; video tells which stream was affected by the
		 * overflow.
		 */
		void onRecordingPleasedToResume(boolean video);

		//called when recorder is able to render next frame on surface
		void onVideoEncoderSurfaceReady(Surface surface);

		//called when maximum output file size reached
		void onRecordSizeLimitReached(long fileSize);

		//called when maximum time recording reached
		void onRecordTimeLimitReached(long timeMS);
	}

    private int videoWidth;
    private int videoHeight;
    private int bitrate;
    private int minBitrate;
    private int maxBitrate;
    
	private final Context context;
    private MediaCodec videoEncoder;
	private MediaCodec audioEncoder;
	private Surface videoSurface;
    private MuxerTracksHandler muxerHandler;
    private AudioRecordWrapper audioRecorder;
    /**
     * Reentrant because start holds it while a failure calls stopWithError, and stopWithError
     * calls stopSync, which locks it again on the same thread.
     */
    private ReentrantLock lock = new ReentrantLock();
	//indicates consistency of recording process
    private volatile boolean recording = false;
    /**
     * A set, so adding the same listener twice registers it once; every notification loop iterates
     * it under listenerLock.
     */
    private Set<VARecorderListener> listeners = new CopyOnWriteArraySet<VARecorderListener>();
    private Object listenerLock = new Object();
    /**
     * Kept here so that an audio recorder created later in start picks up the current state.
     */
    private boolean muted = false;
    /**
     * A value of -1 means the limit is off. startTimeMs is in milliseconds derived from
     * System.nanoTime, so it shares a monotonic base with checkTimeLimit.
     */
    private long maxFileSizeBytes = -1, maxDurationMs = -1, startTimeMs = 0;
    /**
     * Decides whether the recorder stops after either a size limit or a time limit fires; when
     * false, listeners are only notified.
     */
    private boolean stopOnSizeLimit = true;
    /**
     * Set when a limit fires, so each limit is reported once; the limit setters and switchToMuxer
     * clear it.
     */
    private volatile boolean limitReached = false;

    /**
     * Only stores the context and logs the names of the system's encoders; no codec is created
     * here.
     */
    public VARecorder(Context context){
        this.context = context;

        //logs the encoders supported by the system
        int numCodecs = MediaCodecList.getCodecCount();
        for (int i = 0; i < numCodecs; i++) {
            MediaCodecInfo codecInfo = MediaCodecList.getCodecInfoAt(i);

            // only encoders are listed
            if (!codecInfo.isEncoder()) {
                continue;
            }
            String[] types = codecInfo.getSupportedTypes();
            DebugUtil.logD(String.format("Codec: %s", codecInfo.getName()));
            for (int j = 0; j < types.length; j++) {

                MediaCodecInfo.CodecCapabilities capabilities = codecInfo.getCapabilitiesForType(types[j]);
                if (capabilities == null)
                    continue;
                DebugUtil.logD(String.format("(%d) System supported Codec %s", Thread.currentThread().getId(), codecInfo.getName()));
            }
        }
    }

    public void addListener(VARecorderListener listener){
    	synchronized(listenerLock){
    		listeners.add(listener);
    	}
    }
    
    public void removeListener(VARecorderListener listener){
    	synchronized(listenerLock){
    		listeners.remove(listener);
    	}
    }
    
    /**
     * Stores the flag and applies it to the current audio recorder, if one exists.
     */
    public void mute(boolean mute){
    	muted = mute;
    	if (audioRecorder != null){
    		audioRecorder.mute(muted);
    	}
    }
    
    private void notifySurfaceReady(Surface surface){
		synchronized(listenerLock) {
			for (VARecorderListener listener : listeners) {
				listener.onVideoEncoderSurfaceReady(surface);
			}
		}
    }
    
    /**
     * Carries the error code that start returns and passes to stopWithError.
     */
    private class RecorderException extends Exception{
		private int errorCode;

		public RecorderException(String message, int errorCode) {
	    	super(message);
	    	this.errorCode = errorCode;
	    }

		public RecorderException(String message, int errorCode, Throwable cause) {
			super(message, cause);
			this.errorCode = errorCode;
		}

		public int getErrorCode() {
	    	return errorCode;
	    }
    }

	@Override
	public void onAudioStarted() {
	}

	/**
	 * A stop with ERR_SUCCESS is not reported; any other code reaches listeners as a recording
	 * error.
	 */
	@Override
	public void onAudioStopped(int errorCode){
		if (errorCode != ERR_SUCCESS) {
			synchronized(listenerLock) {
				for (VARecorderListener listener : listeners) {
					listener.onRecordingError(errorCode);
				}
			}
		}
	}

	@Override
	public void onAudioError(int errorCode) {
		synchronized(listenerLock) {
			for (VARecorderListener listener : listeners) {
				listener.onRecordingError(errorCode);
			}
		}
	}

	@Override
	public void onMuxerError(int errorCode) {
		if (errorCode != ERR_SUCCESS) {
			synchronized(listenerLock) {
				for (VARecorderListener listener : listeners) {
					listener.onRecordingError(errorCode);
				}
			}
		}
	}

	/**
	 * Only audio is paused here, through the audio recorder; video is paused only by listeners
	 * reacting to onRecordingPleasedToPause(true).
	 */
	@Override
	public void onMuxerOverflowDetected(boolean video){
		Log.d("VARecorder", String.format("Muxer overflow detected. pausing %s now...", video ? "video" : "audio"));
		if (!video && audioRecorder != null) audioRecorder.pause();
		synchronized(listenerLock) {
			for (VARecorderListener listener : listeners) {
				listener.onRecordingPleasedToPause(video);
			}
		}
	}

	@Override
	public void onMuxerOverflowRecovered(boolean video){
		if (!video && audioRecorder != null) audioRecorder.resume();
		Log.d("VARecorder", String.format("Muxer overflow recovered. Resuming %s now...", video ? "video" : "audio"));
		synchronized(listenerLock) {
			for (VARecorderListener listener : listeners) {
				listener.onRecordingPleasedToResume(video);
			}
		}
	}

	/**
	 * The microphone starts only now, so audio capture begins once the muxer can accept data;
	 * listeners then get the encoder's input surface.
	 */
	@Override
	public void onMuxerStarted() {
		if (audioRecorder != null) {
			audioRecorder.start();
		}
		synchronized(listenerLock) {
			for (VARecorderListener listener : listeners) {
				listener.onRecordingStarted(videoSurface);
			}
		}
	}

	/**
	 * The muxer's code is passed as the success argument, and no last frame is ever supplied.
	 */
	@Override
	public void onMuxerStopped(int errorCode) {
		synchronized(listenerLock) {
			for (VARecorderListener listener : listeners) {
				listener.onRecordingStopped(errorCode, null);
			}
		}
	}

	@Override
	public void onBufferEncodingComplete(long bytesProcessed, long bytesWritten) {
		// The size limit is checked first; the time limit is checked only when the size check
		// returned false. The local variable hides the field of the same name.
		boolean limitReached = checkSizeLimit(bytesWritten);
		if (!limitReached){
			limitReached = checkTimeLimit();
		}
		// stop is asynchronous, so more buffers may arrive afterwards; the limitReached field
		// makes further checks return false, so stop is not repeated.
		if (limitReached){
			if (stopOnSizeLimit) {
				//just stop
				stop();
			}
		}
	}

	/**
	 * Fires when bytesWritten reaches the limit; for example, with a 10485760-byte limit, 10485760
	 * written bytes fire it. Once any limit has fired, it returns false until limitReached is
	 * cleared.
	 */
	private boolean checkSizeLimit(long bytesWritten){
		if (limitReached == true){
			return false;
		}
		if (!limitReached &&
				maxFileSizeBytes != -1 &&
				bytesWritten >= maxFileSizeBytes
				){
			limitReached = true;
			//notify listeners
			synchronized(listenerLock) {
				for (VARecorderListener listener : listeners) {
					listener.onRecordSizeLimitReached(bytesWritten);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Fires only when elapsed time exceeds the limit. With a 60000 ms limit and a start at 1000
	 * ms, a check at 61000 does not fire, while a check at 61001 fires and reports 60001.
	 */
	private boolean checkTimeLimit(){
		if (limitReached == true){
			return false;
		}
		if (maxDurationMs != -1) {
			long currentTimestamp = System.nanoTime() / 1000000;
			if (!limitReached &&
					currentTimestamp - startTimeMs > maxDurationMs
					) {
				limitReached = true;
				//notify listeners
				synchronized (listenerLock) {
					for (VARecorderListener listener : listeners) {
						listener.onRecordTimeLimitReached(currentTimestamp - startTimeMs);
					}
				}
				return true;
			}
		}
		return false;
	}

    /**
     * Pauses the muxer handler and the audio recorder, each only when it exists, under the shared
     * lock.
     */
    public synchronized void pause(){
    	Log.d("VARecorder", "pause >>");
    	try{
	    	lock.lock();
	    	if (muxerHandler != null) {
				muxerHandler.pause();
	    	}
	    	if (audioRecorder != null){
	    		audioRecorder.pause();
	    	}
    	}finally{
    		lock.unlock();
    	}
    }
    
    public void resume(){
    	Log.d("VARecorder", "resume >>");
    	try{
	    	lock.lock();
			if (muxerHandler != null) {
				muxerHandler.resume();
			}
	    	if (audioRecorder != null){
	    		audioRecorder.resume();
	    	}
    	}finally{
    		lock.unlock();
    	}

    }
    
	/**
	 * Returns ERR_SUCCESS or an error code; on failure, everything already created is torn down
	 * and listeners get onRecordingStopped with that code. A null audioProfile records video only.
	 */
	public int start(ITracksMuxer muxer, AudioSettingsProfile audioProfile, VideoSettingsProfile videoProfile){
    	this.videoWidth = videoProfile.getDesiredVideoSize().x;
    	this.videoHeight = videoProfile.getDesiredVideoSize().y;
		int result = ERR_SUCCESS;
		// Accepts 1..1920 by 1..1080 as given in the profile, so a profile of 1080x1920 is
		// rejected because its height exceeds 1080.
		if (!(videoWidth > 0 && videoWidth <= 1920 &&
				videoHeight > 0 && videoHeight <= 1080)){
			//avoid running in case invalid values supplied
			Log.e("VARecorder", "Target video dimensions are out of valid diapason.");
			return CamErrors.INVALID_PARAMETERS;
		}
		boolean isLandscape = VideoUtils.isLandscape(context);
		if (isLandscape == false){
            // XOR swap of width and height; 1280x720 becomes 720x1280. The encoder format is built
            // by the profile, which does its own swap.
            videoWidth = videoWidth ^ videoHeight;
            videoHeight = videoWidth ^ videoHeight;
            videoWidth = videoWidth ^ videoHeight;
        }
    	try{
			lock.lock();
	    	muxerHandler = new MuxerTracksHandler();
	        
	        //configuring video encoder
			if ((videoEncoder = MediaCodec.createEncoderByType(videoProfile.getMime())) == null){
				throw new RecorderException("Can't init video codec", ERR_CANT_INIT_VIDEO_CODEC);
			}

			MediaFormat videoFormat = videoProfile.getMediaFormat(isLandscape);
	        DebugUtil.logD(String.format("(%d) Starting codec with format %s", Thread.currentThread().getId(), videoFormat.toString()));
			try {
				videoEncoder.configure(videoFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
				bitrate = videoProfile.getBitrate();
				// Bounds derived from the profile bitrate; for example, 4000000 gives a maximum of
				// 8000000 and a minimum of 2000000.
				maxBitrate = bitrate * 2;
				minBitrate = bitrate / 2;
			} catch (IllegalStateException e){
				throw new RecorderException("Can't configure video codec", ERR_CANT_CONFIGURE_VIDEO_CODEC, e);
			}
	
	        try{
				// MediaCodec requires createInputSurface after configure and before start;
				// listeners receive the surface before the encoder starts.
				videoSurface = videoEncoder.createInputSurface();
	    		if (videoSurface != null) notifySurfaceReady(videoSurface);
	 			videoEncoder.start();
	        }catch(IllegalStateException e){
			    throw new RecorderException("Can't setup virtual display", ERR_CANT_SETUP_VIRTUAL_DISPLAY, e);
	        }

			MediaFormat audioFormat = null;
			//configuring audio encoder (optional)
			if (audioProfile != null){
				if ((audioEncoder = MediaCodec.createEncoderByType(audioProfile.getMime())) == null){
					throw new RecorderException("Can't init audio codec", ERR_CANT_INIT_AUDIO_CODEC);
				}

				audioFormat = audioProfile.getMediaFormat();
				try{
					audioEncoder.configure(audioFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
				}catch (IllegalStateException e){
					throw new RecorderException("Can't configure audio codec", ERR_CANT_CONFIGURE_AUDIO_CODEC, e);
				}

				// The audio encoder is started before the wrapper is set up with it, so the
				// encoder can take input once capture begins.
				audioEncoder.start();


				audioRecorder = new AudioRecordWrapper(audioProfile.getSampleRate());
				audioRecorder.setListener(this);
				audioRecorder.setupRecordingMic(audioEncoder, audioProfile.isStereo());

				audioRecorder.mute(muted);
				//actual start will be performed from onMuxerStarted()
			}
			
			//configuring muxer
			muxerHandler.setTracksMuxer(muxer);
			muxerHandler.setListener(this);
	 		if (muxerHandler != null){
				// The video track is always added first, then the audio track when audio is
				// configured.
				muxerHandler.addTrack(videoEncoder, videoFormat);
				if (audioFormat != null){
					muxerHandler.addTrack(audioEncoder, audioFormat);
				}
				int muxerResult = muxerHandler.start();
	    		if (muxerResult != VARecorder.ERR_SUCCESS){
	    			//we are not able to initialize muxer so nothing to try to
	    			//do here actually
					throw new RecorderException("MediaMuxerWrapper.start() failed", muxerResult);
	    		}
				// The duration clock starts only after the muxer started successfully.
				startTimeMs = System.nanoTime() / 1000000;
	    	}
	        // Reached only when every step above succeeded.
	        recording = true;
		} catch (RecorderException e){
			Log.e("VARecorder", "VARecorder.start() failed with error code " + e.getErrorCode(), e);
			result = e.getErrorCode();
			//cleanup
			stopWithError(result);
	    }catch(Exception e){
			// Any other exception, including codec creation errors, maps to ERR_GENERIC_ERROR and
			// gets the same cleanup.
			result = ERR_GENERIC_ERROR;
			Log.e("VARecorder", "VARecorder.start() failed. ", e);
			//cleanup
			stopWithError(result);
	    }finally{
	    	lock.unlock();
	    }
		return result;
    }

	private void resetLimits(){
		maxDurationMs = -1;
		maxFileSizeBytes = -1;
	}

	/**
	 * Tears down what start created before listeners hear about the error.
	 */
	private void stopWithError(int errorCode){
		stopSync();
		synchronized(listenerLock) {
			for (VARecorderListener listener : listeners) {
				listener.onRecordingStopped(errorCode, null);
			}
		}
	}

	/**
	 * Size and time limits exclude each other: a valid size, at least 10 MB, turns the time limit
	 * off. For example, 5 MB is neither valid nor -1, so both limits are cleared and false is
	 * returned. -1 clears only the size limit and also returns false.
	 */
	public boolean setMaxOutputFileSize(long fileSize){
		boolean result = false;
		if (fileSize >= VARecorder.MIN_VIDEO_FILE_SIZE_BYTES){
			this.maxFileSizeBytes = fileSize;
			this.maxDurationMs = -1;
			result = true;
		} else if (fileSize == VARecorder.INFINITE_VIDEO_FILE_SIZE){
			this.maxFileSizeBytes = -1;
		}else{
			resetLimits();
		}
		limitReached = false;
		return result;
	}

	/**
	 * A positive time turns the size limit off and returns true; -1 clears only the time limit; 0
	 * and other negatives clear both limits.
	 */
	public boolean setMaxRecordingTimeMs(long timeMs){
		boolean result = false;
		if (timeMs > 0){
			this.maxDurationMs = timeMs;
			this.maxFileSizeBytes = -1;
			result = true;
		}else if (timeMs == INFINITE_VIDEO_FILE_SIZE){
			this.maxDurationMs = -1;
		}else{
			resetLimits();
		}
		limitReached = false;
		return result;
	}

	/**
	 * Returns at once; the teardown runs on a thread named VARecorderStopThread, so the
	 * synchronized modifier does not cover it.
	 */
	public synchronized void stop(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				stopSync();
			}
		}, "VARecorderStopThread").start();
	}

	public void stopSync(){
		// This check is outside the lock, so two threads calling at once are both kept apart only
		// by the lock that follows. A start that failed part way leaves its handler to release.
		if (recording == false && muxerHandler == null) return;
		try{
			lock.lock();
			// Teardown order: the audio recorder stops first, then the muxer handler is stopped
			// and released, then both encoders and finally the surface are released.
			recording = false;
	    	if (audioRecorder != null){
	    		audioRecorder.stop();
	    		audioRecorder = null;
	    	}else{
	    		// Also logged when audio was never set up, as in a video-only recording.
	    		Log.e("VARecorder", "Audio recorder already stopped");
	    	}
	     	if (muxerHandler != null){
				muxerHandler.stop();
	    		muxerHandler.release();
	    		muxerHandler = null;
	    	}
			if (audioEncoder != null){
				audioEncoder.release();
				audioEncoder = null;
			}
	        if (videoEncoder != null){
	            videoEncoder.release();
				videoEncoder = null;
	        }
	        if (videoSurface != null){
	        	videoSurface.release();
	        	videoSurface = null;
	        }
		}finally{
			lock.unlock();
		}
    }

	/**
	 * Hands the new muxer to the handler, which schedules the switch. It also resets limit state
	 * and restarts the clock, so size and time limits apply per output.
	 */
	public void switchToMuxer(ITracksMuxer muxer){
		if (muxerHandler != null){
			muxerHandler.sheduleMuxerSwitch(muxer);
		}
		limitReached = false;
		startTimeMs = System.nanoTime() / 1000000;
	}
	
	/**
	 * Null before start and after stopSync.
	 */
	public Surface getVideoCodecSurface() {
		return videoSurface;
	}

	public boolean isStopOnRecordingSizeLimit() {
		return stopOnSizeLimit;
	}

	/**
	 * Covers both the size and the time limit, because onBufferEncodingComplete tests this one
	 * flag for either.
	 */
	public void setStopOnRecordingSizeLimit(boolean stopOnSizeLimit) {
		this.stopOnSizeLimit = stopOnSizeLimit;
	}
}
