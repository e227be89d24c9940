/*
 * Writes encoded audio and video samples to an MP4 file through Android's MediaMuxer on a separate
 * background thread. writeSample copies each sample into a pooled BufferedSample, adds it to a
 * shared queue and wakes the worker. The worker drains the queue, adjusts video timestamps, writes
 * each sample to the muxer and returns the holder to its audio or video pool. queueLock guards the
 * queue and both pools, while writeLock is used only for wake-ups. Calls go in this order: setup,
 * addTrack for each track, start, writeSample, then stop, which drains the queue and waits for the
 * worker before stopping and releasing the muxer.
 */
package com.peltatro.camera.recording;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import com.peltatro.camera.common.CamErrors;
import com.peltatro.camera.util.DebugUtil;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Vector;

public class Mp4FileMuxer implements ITracksMuxer {

    private static final String TAG = "Mp4FileMuxer";
    /**
     * Longest time, in milliseconds, that stop waits for the worker thread to end after the queue
     * drains.
     */
    public static final long TRACK_STOP_TIMEOUT_MS = 500L;
    private String outputPath = "";
    private MediaMuxer muxer = null;
    /**
     * Running total of the sample sizes the worker has passed to the muxer; it is updated only on
     * the worker thread.
     */
    private long bytesWritten = 0;
    private final int outputFormat;
    /**
     * Guards pendingSamples and both pools; writeLock is used only to wait and notify, never to
     * guard data.
     */
    private Object queueLock = new Object();
    /**
     * Passed to TrackWriteWorker when setup starts it; a value of zero turns off timestamp
     * adjustment.
     */
    private int frameRate = 0;
    private Thread writeThread = null;
    private Object writeLock = new Object();
    private Vector<BufferedSample> pendingSamples = new Vector<BufferedSample>();
    private Vector<BufferedSample> videoBufferPool = new Vector<BufferedSample>();
    private Vector<BufferedSample> audioBufferPool = new Vector<BufferedSample>();
    /**
     * Loop run on writeThread that drains pendingSamples into the muxer and recycles each holder.
     */
    private class TrackWriteWorker implements Runnable {
        private long frameIntervalUs = 0;
        private long leadToleranceUs = 0;
        private long maxDelayUs = 0;
        private long driftUs = 0;
        private long lastPtsUs = 0;

        /**
         * For fps 30, the interval is 1000000/30 = 33333 us, the lead tolerance is 4*33333/5 =
         * 26666 us and the max delay is 66666 us. Zero or negative fps leaves all three at zero,
         * so adjustTimestamp passes timestamps through unchanged.
         */
        public TrackWriteWorker(int fps) {
            if(fps > 0) {
                frameIntervalUs = 1000000 / fps;
                leadToleranceUs = 4 * frameIntervalUs / 5;
                maxDelayUs = 2 * frameIntervalUs;
            }
        }

        /*
         * Adjust the timestamp based on the expected frame rate and track the
         * accumulated drift. This may cause the muxed file to have a higher
         * frame rate than expected.
         */
        private void adjustTimestamp(MediaCodec.BufferInfo bufferInfo){

            // While lastPtsUs is zero, which includes the first sample, the timestamp is only
            // recorded.
            if(frameIntervalUs > 0 && lastPtsUs > 0) {
                long tsDelta = bufferInfo.presentationTimeUs - lastPtsUs;
                if(tsDelta > 0) {
                    // Snaps the timestamp to exactly one interval after the last frame in three
                    // cases: the gap is well short; the gap is short while drift is already ahead;
                    // or the gap is long but under max delay while drift is behind. At 30 fps, a
                    // last timestamp of 100000 and a new one of 120000 give a gap of 20000, which
                    // is under 26666, so the new timestamp becomes 133333.
                    if( (tsDelta < leadToleranceUs) ||
                        (tsDelta < frameIntervalUs && driftUs > 0) ||
                        (tsDelta > frameIntervalUs && tsDelta < maxDelayUs && driftUs < 0) ) {
                        bufferInfo.presentationTimeUs = lastPtsUs + frameIntervalUs;
                    }
                    // Gaps of max delay or more count as real pauses and add no drift; in the
                    // example above, drift moves by 20000 - 33333 = -13333.
                    if(tsDelta < maxDelayUs) {
                        driftUs += (tsDelta - frameIntervalUs);
                    }
                }
                else {
                    // Non-increasing timestamp: push it ahead by the lead tolerance
                    bufferInfo.presentationTimeUs = lastPtsUs + leadToleranceUs;
                    if( (lastPtsUs - bufferInfo.presentationTimeUs < maxDelayUs - leadToleranceUs) ) {
                        driftUs += (tsDelta - frameIntervalUs);
                    }
                }
            }
            // Stores the adjusted value, so later gaps are measured from the rewritten timestamp.
            lastPtsUs = bufferInfo.presentationTimeUs;
        }

        @Override
        public void run() {
            // Exits once stop sets writeThread to null; the timed wait rechecks this every second
            // even without a notify.
            while (Thread.currentThread() == writeThread){

                synchronized (writeLock) {
                    try {
                        writeLock.wait(1000);
                    } catch (InterruptedException ignore) { }
                }

                // Drains everything queued before waiting again, so one notify covers a burst of
                // samples.
                while(!pendingSamples.isEmpty()) {
                    BufferedSample sample = null;
                    synchronized (queueLock) {
                        sample = pendingSamples.remove(0);
                    }
                    if (sample != null) {
                        try {
                            if(sample.isVideo()) {
                                adjustTimestamp(sample.bufferInfo);
                            }
                            // A failed write is logged and that sample is dropped; the loop goes
                            // on with the next one.
                            muxer.writeSampleData(sample.trackIndex, sample.buffer, sample.bufferInfo);
                            bytesWritten += sample.bufferInfo.size;
                        } catch (Exception e) {
                            Log.e(TAG, String.format("Failed to write sample to muxer. TrackId = %d Exception: %s", sample.trackIndex, e.getMessage()));
                        }
                        // Samples go back to the pool of their kind, so writeSample can
                        // refill them without allocating.
                        synchronized (queueLock) {
                            // Return buffer to pool
                            if(sample.isVideo()) {
                                videoBufferPool.add(sample);
                            }
                            else {
                                audioBufferPool.add(sample);
                            }
                        }
                    }
                }
            }
        }
    }

    private class BufferedSample{

        public int trackIndex;
        public ByteBuffer buffer = null;
        public MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
        private boolean video;

        public BufferedSample(int trackIndex, ByteBuffer buf, MediaCodec.BufferInfo info, boolean isVideo){
            // Sized from the source capacity, so any content the source can hold fits.
            this.buffer = ByteBuffer.allocate(buf.capacity());
            refill(trackIndex, buf, info, isVideo);
        }

        public void refill(int trackId, ByteBuffer buf, MediaCodec.BufferInfo info, boolean isVideo){
            trackIndex = trackId;
            // Reallocates only when the source is larger, so a pooled buffer never shrinks.
            if(this.buffer == null || this.buffer.capacity() < buf.capacity()){
                this.buffer = ByteBuffer.allocate(buf.capacity());
            }
            ((Buffer) this.buffer).position(0);
            // Copies the source bytes from its position to its limit and advances the source
            // position; the offset and size in bufferInfo are copied unchanged from info.
            this.buffer.put(buf);
            bufferInfo.set(info.offset, info.size, info.presentationTimeUs, info.flags);
            video = isVideo;
        }

        public boolean isVideo() {
            return video;
        }
    }

    public Mp4FileMuxer(String filePath, int format){
        outputPath = filePath;
        outputFormat = format;
    }

    private void startTrackWriteThread() {
        writeThread = new Thread(new TrackWriteWorker(frameRate), "TrackWriteWorkerThread");
        writeThread.start();
    }

    /**
     * Wakes the worker and clears writeThread so its loop ends after the current pass, then waits
     * for the queue to empty and for the thread to finish.
     */
    private void stopTrackWriteThread() {
        Log.d(TAG, "stopTrackWriteThread >>");
        synchronized (writeLock) {
            writeLock.notifyAll();
        }
        Thread worker = writeThread;
        writeThread = null;   // this will stop the running worker thread.

        // The wait gives up after 25 checks in a row, 60 ms apart and about 1.5 s in all, with no
        // change in queue size; any change resets the count.
        int maxWaitCount = 25;
        int curBuffSize = pendingSamples.size();
        Log.d(TAG, "stopTrackWriteThread. curBuffSize = " + curBuffSize);
        // Wait until the sample queue has been flushed
        while(curBuffSize > 0) {
            try {
                Log.d(TAG, "Waiting for write queue completes");
                Thread.sleep(60L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            if(curBuffSize == pendingSamples.size()) {
                --maxWaitCount;
            }
            else {
                curBuffSize = pendingSamples.size();
                maxWaitCount = 25;
            }
            if(maxWaitCount == 0){
                Log.e(TAG, "Cannot wait more for muxer stop");
                break;
            }
        }
        // An empty queue does not mean the last sample taken from it is written, so the worker
        // is given time to finish that write before the muxer stops.
        if (worker != null) {
            try {
                worker.join(TRACK_STOP_TIMEOUT_MS);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        Log.d(TAG, "stopTrackWriteThread << curBuffSize = " + curBuffSize);
    }

    @Override
    public int addTrack(MediaFormat format, boolean isVideo) {
        int trackIdx = 0;
        try {
            Method method = format.getClass().getDeclaredMethod("getMap");
            method.setAccessible(true);
            method.invoke(format);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        // Before setup, or after a failed setup, no track is added and 0 is returned.
        if(muxer != null) {
            trackIdx = muxer.addTrack(format);
        }
        return trackIdx;
    }

    @Override
    public int setup() {
        int ret = 0;
        try {
            // Creating the muxer opens the output file; on IOException the muxer stays null and
            // the worker is not started, so writeSample then refuses samples.
            muxer = new MediaMuxer(outputPath, outputFormat);
            startTrackWriteThread();
        } catch (IOException e) {
            muxer = null;
            ret = CamErrors.ERR_MUXER_RESOURCE_BUSY;
        }
        return ret;
    }

    @Override
    public int start() {
        // Exceptions from muxer.start are swallowed and leave this code as the result; a null
        // muxer gives the generic error instead.
        int ret = CamErrors.ERR_MUXER_NOT_STARTED;
        try {
            if(muxer != null) {
                muxer.start();
                ret = 0;
            }
            else{
                ret = CamErrors.ERR_MUXER_GENERIC_ERROR;
            }
        } catch (Exception e) {
        }
        return ret;
    }

    @Override
    public int stop(){
        Log.d(TAG, "stop >>");
        int ret = 0;
        // The worker is stopped first so queued samples reach the muxer before it is stopped and
        // released.
        stopTrackWriteThread();
        if(muxer != null) {
            try {
                muxer.stop();
                muxer.release();
            } catch (IllegalStateException e) {
                ret = CamErrors.ERR_MUXER_GENERIC_ERROR;
            }
            // Cleared even when stop throws, so a second stop call skips the muxer.
            muxer = null;
        }
        Log.d(TAG, "stop <<" + ret);
        return ret;
    }

    @Override
    public int writeSample(int trackId, ByteBuffer buffer, MediaCodec.BufferInfo info, boolean isVideo) {
        // Don't write codec config to muxer
        if (info.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
            // Returns success only for a buffer whose flags equal the codec config flag exactly;
            // flags that combine it with another bit fall through and are queued.
            return 0;
        }

        int waitCounter = 0;
        // Back-pressure: with more than 64 samples queued, this waits up to 10 times 60 ms, about
        // 600 ms in all, for the worker; an interrupt ends the wait early.
        while(pendingSamples.size() > 64 && waitCounter < 10) {
            try {
                Thread.sleep(60L);
                ++waitCounter;
            } catch (InterruptedException e) {
                break;
            }
        }
        if(pendingSamples.size() > 64) {
            DebugUtil.logE( "Mp4Muxer buffers limit reached.");
            return CamErrors.ERR_MUXER_BUFFERS_LIMIT_REACHED;
        }

        int ret = 0;
        // writeThread is set only between setup and stop, so samples outside that window are
        // refused.
        if(writeThread != null) {
            BufferedSample bufferedSample = null;
            synchronized (queueLock) {
                if (isVideo) {
                    if(videoBufferPool.size() > 0) {
                        bufferedSample = videoBufferPool.remove(0);
                    }
                }
                else{
                    if(audioBufferPool.size() > 0) {
                        bufferedSample = audioBufferPool.remove(0);
                    }
                }
            }
            // Reuses a pooled holder of the same kind or allocates a new one; either way it joins
            // its pool after the worker writes it.
            if(bufferedSample != null){
                bufferedSample.refill(trackId, buffer, info, isVideo);
            }
            else{
                bufferedSample = new
                        BufferedSample(trackId, buffer, info, isVideo);
            }
            synchronized (queueLock) {
                pendingSamples.add(bufferedSample);
            }
            synchronized (writeLock) {
                writeLock.notifyAll();
            }
        }
        else {
            ret = CamErrors.ERR_MUXER_FAILED_TO_WRITE_SAMPLE;
        }
        return ret;
    }

    @Override
    public void setEncoderConfigData(byte[] videoConfig, byte[] audioConfig){
        // Only logs; the config bytes are not kept, and writeSample likewise skips codec config
        // buffers.
        Log.d(TAG, "Setting codecConfig...");
    }
}
