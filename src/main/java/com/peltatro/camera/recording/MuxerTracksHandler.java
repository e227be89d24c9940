/*
 * Drains one or more MediaCodec encoders, each on its own thread, and writes their encoded output
 * to a replaceable ITracksMuxer, reporting progress and errors to a MediaEventsListener. start
 * sets up the muxer and launches the thread of the first audio track, or of the first track if
 * there is no audio track. Each track's output-format change registers it with the muxer and
 * launches the thread of the next track still without an index, and the muxer starts once every
 * track has one. While the muxer runs, non-audio tracks do not drain until an audio sample has
 * been handled. One lock serializes muxer calls, codec config storage and muxer swaps, and pause,
 * resume and stop set volatile flags that the threads poll.
 */
package com.peltatro.camera.recording;

import android.media.MediaCodec;
import android.media.MediaCodec.BufferInfo;
import android.media.MediaFormat;
import android.util.Log;

import com.peltatro.camera.common.CamErrors;
import com.peltatro.camera.util.MediaUtils;
import com.peltatro.camera.util.TriggerableBoolean;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Set;
import java.util.Vector;

/**
 * Handles muxer tracks: drains encoder codecs and writes their output to an ITracksMuxer.
 * 
 */
public class MuxerTracksHandler {
    public static final int OUTPUT_FORMAT = 0;
    public static final String VIDEO_MIME_TYPE = "video/avc";
    public static final String AUDIO_MIME_TYPE = "audio/mp4a-latm";
    /**
     * Upper bound for each track's join in stopEncodingThread; the joins run one after another, so
     * with two tracks a stop can wait up to 1000 ms.
     */
    public static final long TRACK_STOP_TIMEOUT_MS = 500;
    
    public static final int PAUSE_TEXT_OVERLAY_SIZE = 400;
    
    private static final String TAG_INTERNAL = "MuxerTracksHandler";
    /**
     * How long each dequeueOutputBuffer call waits for output (17 ms), so an idle drain returns
     * and the loop rechecks its stop and pause flags at least that often.
     */
    private static final long CODEC_OUTPUT_MUXER_TIMEOUT_US = 17000L;
    
    /**
     * Result codes compared against ITracksMuxer return values; only the success, sample-too-large
     * and sample-too-old codes change control flow here, and start returns the no-tracks code when
     * the track list is empty.
     */
    private static final int ERROR_OK = 0;
    private static final int MUXER_ERROR_NO_TRACKS = 131078;
    private static final int ERROR_MUXER_SAMPLE_TOO_LARGE = 131079;
    private static final int ERROR_MUXER_SAMPLE_TOO_OLD = 131080;
    
    /**
     * Current output target; set by setTracksMuxer, or swapped under lock by switchMuxer.
     */
    private ITracksMuxer muxer = null;
    /**
     * Running byte total passed to the listener; it grows only for samples written while a
     * listener is set, and start and switchMuxer reset it.
     */
    private long totalBytesWritten = 0;
    
    /**
     * Serializes muxer writes, track registration, the stored codec config arrays and the muxer
     * swap across the encoding threads and the caller.
     */
    private Object lock = new Object();
    
    /**
     * Every callback except onMuxerStopped runs on an encoding thread; onMuxerStopped runs on the
     * thread that calls stop.
     */
    public interface MediaEventsListener {
        public void onBufferEncodingComplete(long bytesProcessed, long totalBytesWritten);
        public void onMuxerStarted();
        public void onMuxerStopped(int error);
        public void onMuxerError(int error);
        public void onMuxerOverflowDetected(boolean video);
        public void onMuxerOverflowRecovered(boolean video);
    }
    
    /**
     * Holds an encoding track
     * 
     */
    class CodecTrack {
        /**
         * Negative until the codec's first output-format change registers the track;
         * registerTrackFormat treats a negative index as a track still waiting to start.
         */
        public int trackIndex = -1;
        public MediaCodec codec = null;
        public MediaFormat format = null;
        
        /**
         * Fetched lazily on the first drain and refetched when the codec reports that its output
         * buffers changed.
         */
        public ByteBuffer[] outputBuffers;
        public BufferInfo bufferInfo = new BufferInfo();
        
        private Thread encodingThread = null;
        /**
         * Cleared by stopEncodingThread; the loop then keeps draining until a dequeue comes back
         * empty before it stops the codec.
         */
        private volatile boolean encodingActive = false;
        private int pendingCount = 0;
        
        private boolean isVideo = false;
        private boolean isAudio = false;
        /**
         * Set after the muxer rejects a video sample as too large, so the following frames, which
         * may depend on the dropped one, are skipped until the next key frame.
         */
        private boolean waitingForKeyFrame = false;
        /**
         * True when the last dequeue returned anything but try-again-later, meaning the codec may
         * still hold output.
         */
        private boolean outputPending = false;
        
        /**
         * Classifies the track by its mime type; each video track copies its frame rate into the
         * handler-wide frameRate field, overwriting any earlier value.
         */
        public CodecTrack(MediaCodec codec, MediaFormat format, int trackIndex) {
            this.codec = codec;
            this.format = format;
            this.trackIndex = trackIndex;
            if(isVideoMime()) {
                isVideo = true;
                frameRate = format.getInteger(MediaFormat.KEY_FRAME_RATE);
            }
            if(isAudioMime()) {
                isAudio = true;
            }
        }
        
        /**
         * Performs one dequeue-and-handle step and returns a result code: success, the
         * write-failure code when the codec throws IllegalStateException, or whatever writeSample
         * returned. A format change registers the track, which may start the muxer; a config
         * buffer is stored rather than written; a data buffer is written only while the muxer
         * runs, and each dequeued data buffer is released back to the codec.
         */
        private int drainEncoder(boolean endOfStream, Boolean paused) {
            final MediaCodec encoder = codec;
            // Starts as the write-failure code so that a codec refusing getOutputBuffers returns
            // that code without dequeuing.
            int error = CamErrors.ERR_MUXER_FAILED_TO_WRITE_SAMPLE;
            if(outputBuffers == null) {
                try {
                    outputBuffers = encoder.getOutputBuffers();
                    error = ERROR_OK;
                } catch(IllegalStateException ex) {
                }

            } else {
                error = ERROR_OK;
            }
            int encoderStatus = 0;
            if(outputBuffers != null) {
                try { encoderStatus = encoder.dequeueOutputBuffer(bufferInfo, CODEC_OUTPUT_MUXER_TIMEOUT_US); }
                catch(IllegalStateException ex) { return CamErrors.ERR_MUXER_FAILED_TO_WRITE_SAMPLE; }
                outputPending = encoderStatus != MediaCodec.INFO_TRY_AGAIN_LATER;
                if(encoderStatus == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    try { outputBuffers = encoder.getOutputBuffers(); }
                    catch(IllegalStateException ex) { return CamErrors.ERR_MUXER_FAILED_TO_WRITE_SAMPLE; }
                } else if(encoderStatus == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    boolean started = false;
                    
                    MediaFormat newFormat = encoder.getOutputFormat();
                    
                    // Sharing the lock with writeSample and switchMuxer means no sample is written
                    // while a track is being added or the muxer is being replaced.
                    synchronized (lock) {
                        newFormat = mergeFormats(newFormat, format);
                        started = registerTrackFormat(this, newFormat);
                    }
                    
                    // Fires on the thread of the track whose registration left no track without an
                    // index.
                    if(started && listener != null) {
                        listener.onMuxerStarted();
                    }
                } else if(encoderStatus >= 0) {
                    ByteBuffer encodedBuffer = outputBuffers[encoderStatus];
                    // Exact comparison: a buffer counts as codec config only when that is its sole
                    // flag. Its bytes go to storeCodecConfig, and the buffer is released without
                    // being written as a sample.
                    if (MediaCodec.BUFFER_FLAG_CODEC_CONFIG == bufferInfo.flags) {
                        storeCodecConfig(encodedBuffer, bufferInfo, isVideo);
                        try { encoder.releaseOutputBuffer(encoderStatus, false); }
                        catch(Exception ex) { Log.w(TAG_INTERNAL, "Failed to release output buffer. Error: "+ex.getMessage()); }
                        return ERROR_OK;
                    }
                    
                    // A scheduled switch is applied on the video thread at a buffer whose flags
                    // are exactly the key-frame flag; since it happens before this frame is
                    // written, the new muxer's first video sample is that key frame.
                    if(pendingMuxer != null && isVideo && bufferInfo.flags == MediaCodec.BUFFER_FLAG_KEY_FRAME) {
                        switchMuxer(pendingMuxer);
                        pendingMuxer = null;
                    }
                    
                    // Until every track is registered and the muxer has started, dequeued samples
                    // are dropped and only released back to the codec.
                    if(running) {
                        if(encodedBuffer == null) {
                            error = CamErrors.ERR_MUXER_CORRUPT_ENCODED_DATA;
                        }

                        // adjust the ByteBuffer values to match BufferInfo
                        if(bufferInfo.size != 0) {
                            // writeSample then sees only the valid bytes; offset 16 and size 4096
                            // give position 16 and limit 4112.
                            encodedBuffer.position(bufferInfo.offset);
                            encodedBuffer.limit(bufferInfo.offset + bufferInfo.size);

                            long timestamp = bufferInfo.presentationTimeUs;
                            
                            // Each track updates only its own timestamp; checkTimestampOverflow
                            // compares the two.
                            if(isVideo) {
                                lastVideoTimestampUs = timestamp;
                            }
                            else lastAudioTimestampUs = timestamp;
                            
                            // A sample is written when no key frame is awaited or when it is one;
                            // frames skipped while waiting count as success.
                            if(!waitingForKeyFrame || (bufferInfo.flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0) {
                                waitingForKeyFrame = false;
                                
                                synchronized (lock) {
                                    error = muxer.writeSample(trackIndex, encodedBuffer, bufferInfo, isVideo);
                                }
                            }
                            else {
                                error = ERROR_OK;
                            }
                            
                            // A too-large video sample starts key-frame waiting and is returned to
                            // the loop, which reports an overflow; a too-large audio sample is
                            // dropped by turning the result into success.
                            if(error == ERROR_MUXER_SAMPLE_TOO_LARGE) {
                                if(isVideo) {
                                    waitingForKeyFrame = true;
                                } else {
                                    error = ERROR_OK;
                                }
                            }
                            
                            if(error == ERROR_OK) {
                                if(listener != null) {
                                    totalBytesWritten += bufferInfo.size;
                                    listener.onBufferEncodingComplete(bufferInfo.size, totalBytesWritten);
                                }
                            }

                            // Set once any nonzero-size audio sample is handled while running,
                            // whether or not the write succeeded, which lets non-audio tracks
                            // start draining.
                            if(!firstSampleWritten && isAudio) {
                                firstSampleWritten = true;
                            }
                        }
                    }

                    // Released whether or not the muxer runs yet, so the codec gets every buffer back.
                    try { encoder.releaseOutputBuffer(encoderStatus, false); }
                    catch(Exception ex) { Log.w(TAG_INTERNAL, "Failed to release output buffer. Error: "+ex.getMessage()); }

                    if ((bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0)  {

                    }
                }
            }
            
            return error;
        }
        
        /**
         * Rewinds the ByteBuffer values in the track's format, such as codec-specific data, so a
         * new muxer reads them from the start, and returns the same format object.
         */
        public MediaFormat prepareFormat() {
            rewindBuffers(format);
            return format;
        }
        
        /**
         * Compares the mime type against a fixed list of platform audio constants; a null format
         * or an unlisted type gives false.
         */
        public boolean isAudioMime() {
            if(format != null) {
                String mime = format.getString(MediaFormat.KEY_MIME);
                return MediaFormat.MIMETYPE_AUDIO_AAC.equals(mime) || 
                        MediaFormat.MIMETYPE_AUDIO_AC3.equals(mime) || 
                        MediaFormat.MIMETYPE_AUDIO_AMR_NB.equals(mime) || 
                        MediaFormat.MIMETYPE_AUDIO_AMR_WB.equals(mime) || 
                        MediaFormat.MIMETYPE_AUDIO_EAC3.equals(mime) ||
                        MediaFormat.MIMETYPE_AUDIO_FLAC.equals(mime) ||
                        MediaFormat.MIMETYPE_AUDIO_G711_ALAW.equals(mime) ||
                        MediaFormat.MIMETYPE_AUDIO_G711_MLAW.equals(mime) ||
                        MediaFormat.MIMETYPE_AUDIO_VORBIS.equals(mime) ||
                        MediaFormat.MIMETYPE_AUDIO_MSGSM.equals(mime) ||
                        MediaFormat.MIMETYPE_AUDIO_OPUS.equals(mime) ||
                        MediaFormat.MIMETYPE_AUDIO_QCELP.equals(mime) ||
                        MediaFormat.MIMETYPE_AUDIO_SCRAMBLED.equals(mime) ||
                        MediaFormat.MIMETYPE_AUDIO_MPEG.equals(mime);
            }
            return false;
        }
        /**
         * Same test against the video constants; a track matching neither list is handled as a
         * non-audio, non-video track.
         */
        public boolean isVideoMime() {
            if(format != null) {
                String mime = format.getString(MediaFormat.KEY_MIME);
                return MediaFormat.MIMETYPE_VIDEO_AVC.equals(mime) || 
                        MediaFormat.MIMETYPE_VIDEO_DOLBY_VISION.equals(mime) || 
                        MediaFormat.MIMETYPE_VIDEO_H263.equals(mime) || 
                        MediaFormat.MIMETYPE_VIDEO_HEVC.equals(mime) || 
                        MediaFormat.MIMETYPE_VIDEO_MPEG2.equals(mime) || 
                        MediaFormat.MIMETYPE_VIDEO_MPEG4.equals(mime) || 
                        MediaFormat.MIMETYPE_VIDEO_VP8.equals(mime) || 
                        MediaFormat.MIMETYPE_VIDEO_VP9.equals(mime) || 
                        MediaFormat.MIMETYPE_VIDEO_RAW.equals(mime) || 
                        MediaFormat.MIMETYPE_VIDEO_SCRAMBLED.equals(mime);
            }
            return false;
        }
        
        /**
         * Runs this track's drain loop on a new thread. Each pass either drains one step, or,
         * while paused and not stopped, flushes the codec if needed and sleeps 200 ms. The loop
         * stops the codec and ends on any result other than success or the overflow codes, or once
         * a stop finds no pending output.
         */
        public void startEncodingThread() {
            encodingActive = true;
            final Thread thread = new Thread(new Runnable() {

                @Override
                public void run() {
                    int result = 0;
                    Boolean drainPaused = new Boolean(false);
                    while (true) {
                        // Read once per pass so the drain step and the exit test see the same
                        // value.
                        boolean stopped = !encodingActive;
                        // A stop overrides a pause, so a paused track still drains and exits when
                        // stopped.
                        if(stopped || !paused) {
                            // Non-audio tracks wait until the first audio sample has been written
                            if(!running || firstSampleWritten || isAudio) {
                                // Preset so that if drainEncoder throws IllegalStateException, the
                                // pass reports CamErrors.INVALID_STATE rather than the previous
                                // pass's result.
                                result = CamErrors.INVALID_STATE;
                                try { result = drainEncoder(stopped, drainPaused); }
                                catch(IllegalStateException ex) { }
                            }
                        } else {
                            try {
                                // flushResult is shared by all tracks: the first thread that sees
                                // it unsignaled flushes its codec and signals it, which ends the
                                // wait in pause, and it stays signaled until resume resets it.
                                if(!flushResult.isSignaled()) {
                                    codec.flush();
                                    flushResult.triggerWithResult(true);
                                }
                                Thread.sleep(200);
                                continue;
                            } catch(InterruptedException ex) {
                                ex.printStackTrace();
                                continue;
                            }
                        }
                        
                        // Overflow codes do not end the loop; detected and recovered are reported
                        // back to back and draining continues.
                        if(result == ERROR_MUXER_SAMPLE_TOO_LARGE || result == ERROR_MUXER_SAMPLE_TOO_OLD) {
                            Log.d(TAG_INTERNAL, "OVERFLOW Detected: "+isVideo);
                            if(listener != null) listener.onMuxerOverflowDetected(isVideo);
                            if(listener != null) listener.onMuxerOverflowRecovered(isVideo);
                        }
                        else {
                            if(result == ERROR_OK) {
                                checkTimestampOverflow();
                            }

                            // Any other nonzero result ends the thread and stops the codec; it is
                            // reported as an error only while the muxer runs and is not paused. A
                            // stop first drains the output the codec still has ready.
                            if((stopped && !outputPending) || result != ERROR_OK) {
                                if(result != ERROR_OK && listener != null && running && !paused) {
                                    listener.onMuxerError(result);
                                }
                                if(codec != null) {
                                    try { codec.stop(); }
                                    catch(IllegalStateException ex) { }
                                }
                                break;
                            }
                            Thread.yield();
                        }
                    }
                }
                
            }, "MuxerTracksHandlerEncodingThread");
            thread.start();
            this.encodingThread = thread;
        }
        
        /**
         * Clears the active flag and waits up to TRACK_STOP_TIMEOUT_MS for the loop to drain and
         * stop the codec; an interrupt ends the wait early.
         */
        public void stopEncodingThread() {
            encodingActive = false;
            try {
                Thread t = null;
                t = encodingThread;
                encodingThread = null;

                if(t != null) {
                    t.join(TRACK_STOP_TIMEOUT_MS);
                    encodingThread = null;
                }
            } catch (InterruptedException e) {
            }
        }
    }
    
    /**
     * Kept in the order added; that order decides which track starts first when there is no audio,
     * and lines each track up with its slot in switchMuxer's index array.
     */
    Vector<CodecTrack> tracks = new Vector<CodecTrack>();
    /**
     * True from a successful muxer start until stopTracks; it gates sample writing and error
     * reporting.
     */
    private volatile boolean running = false;
    /**
     * Set once an audio sample is handled, or by start when no audio track exists.
     */
    private volatile boolean firstSampleWritten = false;
    private int frameRate = 0;
    
    /**
     * Latest config bytes for each media type, kept so a muxer set or swapped in later receives
     * both parts.
     */
    private byte[] audioConfigData = null;
    private byte[] videoConfigData = null;
    
    private MediaEventsListener listener = null;
    private volatile boolean paused = false;
    
    /**
     * Signaled by the encoding thread that flushes its codec after a pause; pause waits on it and
     * resume resets it.
     */
    private TriggerableBoolean flushResult = new TriggerableBoolean();
    
    private long lastVideoTimestampUs = 0;
    private long lastAudioTimestampUs = 0;
    
    /**
     * Muxer to swap in at the next video key frame; set by sheduleMuxerSwitch and cleared by the
     * video thread once switchMuxer has been called.
     */
    private ITracksMuxer pendingMuxer;
    
    public MuxerTracksHandler() {
        
    }
    
    /**
     * The track gets no muxer index yet, so it joins the start-up chain and starts once an earlier
     * registration finds it; a null codec is ignored.
     */
    public void addTrack(MediaCodec codec, MediaFormat format) {
        if(codec != null) {
            int apiTrackIndex = -1;
            tracks.add(new CodecTrack(codec, format, apiTrackIndex));
        }
    }
    
    /**
     * With a nonnegative index the track already counts as registered, so registerTrackFormat
     * neither waits for it nor starts its thread.
     */
    public void addTrack(MediaCodec codec, MediaFormat format, int apiTrackIndex) {
        if(codec != null) {
            tracks.add(new CodecTrack(codec, format, apiTrackIndex));
        }
    }
    
    public void release() {
        
    }
    
    /**
     * Sets the flag the encoding threads poll, then waits on flushResult, passing 1000 as the
     * limit, for a thread to flush its codec.
     */
    public void pause() {
        paused = true;
        
        flushResult.waitForResult(1000);
    }
    
    /**
     * Resetting flushResult lets the next pause trigger a new flush.
     */
    public void resume() {
        paused = false;
        flushResult.reset();
    }
    
    /**
     * A muxer set after both config parts were captured receives them here; with only one part it
     * receives neither.
     */
    public void setTracksMuxer(ITracksMuxer muxer) {
        this.muxer = muxer;
        if(this.muxer != null) {
            synchronized (lock) {
                if(audioConfigData != null && videoConfigData != null) {
                    this.muxer.setEncoderConfigData(videoConfigData, audioConfigData);
                }
            }
        }
    }
    
    public void setListener(MediaEventsListener listener) {
        this.listener = listener;
    }
    
    /**
     * Runs under the lock on the draining thread. Gives the track its muxer index, then looks for
     * the first track still without one: if there is none the muxer starts, otherwise that track's
     * thread starts, so tracks start one after another. With audio and video, start runs the audio
     * thread, audio's format change adds audio and starts video, and video's format change starts
     * the muxer.
     */
    private boolean registerTrackFormat(CodecTrack t, MediaFormat f) {
        t.trackIndex = muxer.addTrack(f, t.isVideo);
        t.format = f;
        
        boolean started = true;
        CodecTrack notStarted = null; 
        for(int i = 0; i < tracks.size(); i++) {
            notStarted = tracks.get(i);
            if(notStarted != null && notStarted.trackIndex < 0) {
                started = false;
                break;
            }
        }
        if(started) {
            int result = muxer.start();
            if(ERROR_OK == result) {
                running = true;
            } else {
                if(listener != null) {
                    listener.onMuxerError(CamErrors.ERR_MUXER_NOT_STARTED);
                }
            }
        } else {
            if(notStarted != null) {
                notStarted.startEncodingThread();
            }
        }
        return started;
    }
    
    /**
     * Copies the config bytes into a new array for the buffer's media type, under the lock that
     * setTracksMuxer also takes, and hands both arrays to the muxer once both exist.
     */
    private void storeCodecConfig(ByteBuffer encodedBuffer, BufferInfo bufferInfo, boolean isVideo) {
        synchronized (lock) {
            try {
                if(isVideo) {
                    videoConfigData = new byte[bufferInfo.size];
                    encodedBuffer.get(videoConfigData);
                } else {
                    audioConfigData = new byte[bufferInfo.size];
                    encodedBuffer.get(audioConfigData);
                }
            } catch(IllegalStateException ex) {
                Log.w(TAG_INTERNAL, "We got ISE! reading codec config data");
            }
            if(muxer != null) {
                if(audioConfigData != null && videoConfigData != null) {
                    muxer.setEncoderConfigData(videoConfigData, audioConfigData);
                }
            }
        }
    }
    
    /**
     * Reports an overflow on video when the last video timestamp trails the last audio one by more
     * than 2,000,000 µs: video 1,000,000 and audio 3,500,000 give 3,000,000 < 3,500,000. Nothing
     * is reported before the first positive video timestamp.
     */
    private void checkTimestampOverflow() {
        if(lastVideoTimestampUs > 0) {
            if((lastVideoTimestampUs + 2*1000*1000) < lastAudioTimestampUs) {
                Log.d(TAG_INTERNAL, "Reset video timestamps");
                if(listener != null) {
                    listener.onMuxerOverflowDetected(true);
                    listener.onMuxerOverflowRecovered(true);
                }
            }
        }
    }
    
    /**
     * Ends each track's thread in turn, with bounded joins, before stopping the muxer and clearing
     * running; without a muxer it returns the generic error code.
     */
    private int stopTracks() {
        int muxerResult = ERROR_OK;

        for(int i = 0; i < tracks.size(); i++) {
            CodecTrack t = tracks.get(i);
            if(t != null) {
                t.stopEncodingThread();
            }
        }
        if(muxer != null) {
            muxerResult = muxer.stop();
            running = false;
        } else {
            muxerResult = CamErrors.ERR_MUXER_GENERIC_ERROR;
        }
        
        return muxerResult;
    }
    
    /**
     * Builds a new format with every key of the codec's output format plus the requested keys the
     * codec left out, so codec values win: codec width 1280 against requested width 1920 and frame
     * rate 30 gives width 1280 and frame rate 30. It reads and fills MediaFormat's private backing
     * maps through reflection.
     */
    @SuppressWarnings("unchecked")
    private MediaFormat mergeFormats(MediaFormat fromCodec, MediaFormat api) {
        MediaFormat merged = new MediaFormat();

        Map<String, Object> map = null, mapApi = null, mapCodec = null;
        try {
            Method getMap = merged.getClass().getDeclaredMethod("getMap");
            getMap.setAccessible(true);
            map = (Map<String, Object>) getMap.invoke(merged);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        
        try {
            Method getMap = api.getClass().getDeclaredMethod("getMap");
            getMap.setAccessible(true);
            mapApi = (Map<String, Object>) getMap.invoke(api);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        
        try {
            Method getMap = fromCodec.getClass().getDeclaredMethod("getMap");
            getMap.setAccessible(true);
            mapCodec = (Map<String, Object>) getMap.invoke(fromCodec);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        // Without access to the maps, the public API merges the same way.
        if (map == null || mapApi == null || mapCodec == null) {
            merged = new MediaFormat(fromCodec);
            for (Map.Entry<String, Object> entry : MediaUtils.getValues(api).entrySet()) {
                if (!merged.containsKey(entry.getKey())) MediaUtils.setValue(merged, entry.getKey(), entry.getValue());
            }
            return merged;
        }
        
        // Codec output values take precedence over the requested format
        Set<String> keys = mapCodec.keySet();
        for(String key : keys) {
            Object value = mapCodec.get(key);
            if(!map.containsKey(key)) {
                map.put(key, value);
            }
        }
        
        // Requested values only fill keys that are still missing.
        keys = mapApi.keySet();
        for(String key : keys) {
            Object value = mapApi.get(key);
            if(!map.containsKey(key)) {
                map.put(key, value);
            }
        }
        
        return merged;
    }
    
    /**
     * Sets each ByteBuffer value in the format back to position zero, leaving its limit, so its
     * bytes can be read again.
     */
    @SuppressWarnings("unchecked")
    private void rewindBuffers(MediaFormat api) {
        Map<String, Object> mapApi = null;
        try {
            Method getMap = api.getClass().getDeclaredMethod("getMap");
            getMap.setAccessible(true);
            mapApi = (Map<String, Object>) getMap.invoke(api);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        // Without access to the map, the buffers are found through the public API.
        if (mapApi == null) mapApi = MediaUtils.getValues(api);
        
        Set<String> keys = mapApi.keySet();
        for(String key : keys) {
            Object value = mapApi.get(key);
            if(value instanceof ByteBuffer) {
                final ByteBuffer buffer = (ByteBuffer)value;
                buffer.rewind();
            }
        }
    }
    
    /**
     * Sets up the muxer and starts a single encoding thread, the first audio track's or else the
     * first track's; the rest start through registerTrackFormat. Returns the setup result, the
     * no-tracks code for an empty list, or the busy code if anything throws. Without an audio
     * track, firstSampleWritten is set at once so other tracks are not held back.
     */
    public int start() {
        totalBytesWritten = 0;
        firstSampleWritten = false;
        boolean audioExists = false;
        int result = ERROR_OK;
        try {
            result = muxer != null ? muxer.setup() : CamErrors.ERR_MUXER_GENERIC_ERROR;
            if(result == ERROR_OK) {
                if(tracks.size() > 0) {
                    CodecTrack audioTrack = null;
                    for(int i = 0; i < tracks.size(); i++) {
                        CodecTrack t = tracks.get(i);
                        if(t != null && t.isAudio) {
                            audioTrack = t;
                            audioExists = true;
                            break;
                        }
                    }
                    CodecTrack notStarted = null;
                    if(audioTrack == null) {
                        notStarted = tracks.get(0);
                    }
                    else {
                        notStarted = audioTrack;
                    }
                    
                    if(notStarted != null) {
                        notStarted.startEncodingThread();
                    }
                } else {
                    result = MUXER_ERROR_NO_TRACKS;
                }
            } 
        } catch(Exception ex) {
            result = CamErrors.ERR_MUXER_RESOURCE_BUSY;
        }
        
        if(!audioExists) {
            firstSampleWritten = true;
        }
        return result;
    }
    
    public void stop() {
        int muxerResult = ERROR_OK;
        
        // Stopping before the muxer has run still stops the tracks and the muxer, and reports an
        // error code to the listener.
        if(running) {
            muxerResult = stopTracks();
        } else {
            stopTracks();
            muxerResult = CamErrors.ERR_MUXER_NOT_STARTED;
        }

        if(listener != null) {
            listener.onMuxerStopped(muxerResult);
        }
    }

    private static void stopMuxer(ITracksMuxer muxer) {
        muxer.stop();
    }

    /**
     * Moves recording to a new muxer without stopping the encoders: config data is copied over,
     * the new muxer is set up, given each track's rewound format and started, and only then are
     * the muxer and track indices swapped under the lock and the old muxer stopped on another
     * thread. A failure before the swap returns its code and leaves the current muxer in use.
     */
    public int switchMuxer(ITracksMuxer newMuxer) {
        if(newMuxer == null) {
            Log.e(TAG_INTERNAL, "Nullable muxer passed for switch");
            return CamErrors.INVALID_PARAMETERS;
        }
        ITracksMuxer tempMuxer = muxer;
        if(tempMuxer == null) {
            Log.e(TAG_INTERNAL, "Original muxer is not present");
            return CamErrors.ERR_MUXER_NOT_STARTED;
        }
        if(audioConfigData != null && videoConfigData != null) {
            newMuxer.setEncoderConfigData(videoConfigData, audioConfigData);
        }
        
        int result = newMuxer.setup();
        if(result != ERROR_OK) {
            Log.e(TAG_INTERNAL, "Failed to setup newmuxer. Error: "+result);
            return result;
        }
        
        // The new indices are kept apart until the new muxer has started, so the old muxer keeps
        // its own if the start fails.
        int[] newTrackIndices = new int[tracks.size()];
        for (int i = 0; i < newTrackIndices.length; i++) {
            newTrackIndices[i] = newMuxer.addTrack(tracks.get(i).prepareFormat(), tracks.get(i).isVideo);
        }
        result = newMuxer.start();
        if (result != ERROR_OK) {
            return result;
        }

        synchronized (lock) {
            muxer = newMuxer;
            for (int i = 0; i < newTrackIndices.length; i++) {
                tracks.get(i).trackIndex = newTrackIndices[i];
            }
            // The total restarts so the listener's count covers only the new muxer's output.
            totalBytesWritten = 0;
        }
        
        // Stop the previous muxer off the encoding thread
        new Thread(() -> stopMuxer(tempMuxer)).start();
        
        return ERROR_OK;
    }

    /**
     * Defers the switch to the video track's next buffer flagged only as a key frame; a later call
     * before then replaces the pending muxer, and with no video track the switch never happens.
     */
    public void sheduleMuxerSwitch(ITracksMuxer newMuxer) {
        this.pendingMuxer = newMuxer;
    }
}
