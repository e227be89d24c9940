/*
 * Takes encoded samples on the caller's thread and writes them to a StreamFileWriter on a separate
 * worker thread. setup creates the writer, clears writeError and starts the worker, and start
 * starts the writer. writeSample puts each sample on pendingBuffers and wakes the worker, reusing
 * StreamBufferRef objects that the worker hands back to a video or audio free list. stop joins the
 * worker and then releases the writer. Video samples pass through adjustTimestamp before writing,
 * and a write failure is kept in writeError so the caller gets it from its next writeSample.
 */
package com.peltatro.camera.recording;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import com.peltatro.camera.common.CamErrors;
import com.peltatro.camera.util.DebugUtil;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Vector;

public class StreamFileMuxer implements ITracksMuxer {
    private String                  filePath = "";
    private StreamFileWriter           muxer = null;
    private long                   bytesWritten = 0;

    /**
     * Held around every move of a StreamBufferRef between pendingBuffers and the free lists, so a
     * check-and-remove step is not split by the other thread.
     */
    private Object                  bufferLock = new Object();
    public static final long        TRACK_STOP_TIMEOUT_MS = 500;

    private int                     frameRate = 0;

    private Thread                  writerThread = null;
    /**
     * Set by the worker on a failed write and read by writeSample on the caller's thread. It is
     * reset to 0 only in setup.
     */
    private volatile int            writeError = 0;
    private Object                  notifyLock = new Object();

    private Vector<StreamBufferRef> pendingBuffers = new Vector<>();
    /**
     * Refs the worker has finished with, kept per kind so writeSample can refill one instead of
     * allocating.
     */
    private Vector<StreamBufferRef> videoFreeBuffers = new Vector<>();
    private Vector<StreamBufferRef> audioFreeBuffers = new Vector<>();

    //--------------------------------------------------------------------------------------------------
    private class WriteWorker implements Runnable {
        private long frameDuration = 0;
        private long jitterThreshold = 0;
        private long maxGap = 0;
        /**
         * Sum of measured gap minus frameDuration. Negative means frames came faster than the rate
         * and positive means slower, and the sign decides which in-between gaps are snapped.
         */
        private long accumulatedError = 0;
        private long lastPresentationUs = 0;

        WriteWorker(int frameRate) {

            // For 30 fps this gives frameDuration 33333 µs, jitterThreshold (33333*4)/5 = 26666 µs
            // and maxGap 66666 µs, all by integer division; a rate of 0 leaves all three at 0 and
            // adjustTimestamp then only records times.
            if (frameRate > 0) {
                frameDuration = 1000000 / frameRate; // 33333 usec per frame for 30 fps

                jitterThreshold = (frameDuration * 4) / 5; // Allow 20% jitter reduction
                maxGap = frameDuration * 2;                // Allow up to two frame durations
            }

            return;
        }

        /**
         * Moves a video time onto a regular grid when its gap from the last written time is near
         * one frame. At 30 fps, last 1000000 and next 1020000 give gap 20000, below 26666, so the
         * time becomes 1033333 and the error -13333. A next time of 1070000 gives gap 36667,
         * between one and two frames with a negative error, so it becomes 1066666 and the error
         * -9999.
         */
        private void adjustTimestamp(MediaCodec.BufferInfo info) {
            if (frameDuration > 0 && lastPresentationUs > 0) {
                long actualGap = info.presentationTimeUs - lastPresentationUs;

                if (actualGap > 0) {
                    if (actualGap < jitterThreshold ||
                            (actualGap < frameDuration && accumulatedError > 0) ) {
                        info.presentationTimeUs = lastPresentationUs + frameDuration;
                    } else if (actualGap > frameDuration && actualGap < maxGap && accumulatedError < 0){
                        info.presentationTimeUs = lastPresentationUs + frameDuration;
                    }

                    // Gaps of two frames or more are not added, so a pause in input does not push
                    // later gaps toward snapping.
                    if (actualGap < maxGap) {
                        accumulatedError += actualGap - frameDuration;
                    }
                } else {
                    // A repeated or earlier time is pushed jitterThreshold past the last written
                    // time.
                    info.presentationTimeUs = lastPresentationUs + jitterThreshold;

                    // The time was just set above the last, so the left side is -jitterThreshold
                    // and the error is added, using the original non-positive gap.
                    if (lastPresentationUs - info.presentationTimeUs < maxGap - jitterThreshold) {
                        accumulatedError += actualGap - frameDuration;
                    }
                }
            }

            lastPresentationUs = info.presentationTimeUs;
        }

        @Override
        public void run() {
            StreamBufferRef ref;

            // The condition is checked only between passes, so a pass under way finishes draining
            // the queue before the worker ends.
            while(Thread.currentThread() == writerThread) {
                synchronized (notifyLock) {
                    try {
                        // Woken by writeSample; the 100 ms timeout also picks up a sample queued
                        // between the last empty check and this wait.
                        notifyLock.wait(100);
                    } catch (InterruptedException ie) {}
                }

                // get muxer reference in case shutdown is happening
                StreamFileWriter mux = muxer;
                if (mux == null) return;

                while(!pendingBuffers.isEmpty()) {
                    ref = null;
                    synchronized (bufferLock) {
                        ref = pendingBuffers.remove(0);
                    }

                    if (ref == null) continue;

                    try {
                        if (ref.isVideo()) {
                            adjustTimestamp(ref.mInfo);
                        }
                        mux.writeSample(ref.mTrackID, ref.mData, ref.mInfo);
                        bytesWritten += (long) ref.mInfo.size;
                    } catch (Exception e) {
                        Log.e("StreamFileMuxer", String.format("Failed to write sample to muxer. TrackId = %d Exception: %s",ref.mTrackID, e.getMessage()));
                        // Reported by the next writeSample, so recording does not go on losing samples.
                        writeError = CamErrors.ERR_MUXER_GENERIC_ERROR;
                    }

                    // Whether or not the write succeeded, the ref goes back to its kind's free
                    // list.
                    synchronized (bufferLock) {
                        if (ref.isVideo()){
                            videoFreeBuffers.add(ref);
                        } else {
                            audioFreeBuffers.add(ref);
                        }
                    }
                }
            }
        }
    }


    //--------------------------------------------------------------------------------------------------
    public StreamFileMuxer(String filePath) {
        this.filePath = filePath;
    }

    private void startWriterThread() {
        writerThread = new Thread(new WriteWorker(frameRate), "TrackWriteWorkerThread");
        writerThread.start();
    }

    /**
     * Clearing writerThread before the join is what ends the worker's loop. The join has no
     * timeout, and an interrupt is rethrown as RuntimeException.
     */
    private void joinWriterThread() {
        Thread t = writerThread;
        if (t == null) return;
        writerThread = null;
        try {
            t.join();
        } catch (InterruptedException ie) {
            throw new RuntimeException(ie);
        }
    }

    //--------------------------------------------------------------------------------------------------
    @Override
    public int addTrack(MediaFormat format, boolean isVideo) {
        // Returns 0 when setup has not created a writer, and otherwise the writer's id for the new
        // track.
        StreamFileWriter mux = muxer;

        if (null == mux) {
            return 0;
        }

        return mux.addTrack(format, isVideo);
    }

    @Override
    public int setup() {
        int error = 0;

        Log.d("StreamFileMuxer", "setup >>");
        try {
            muxer = new StreamFileWriter(filePath);
            writeError = 0;
            startWriterThread();
        } catch(IOException ioe) {
            muxer = null;
            error = CamErrors.ERR_MUXER_RESOURCE_BUSY;
            Log.e("StreamFileMuxer", "failed to create MediaMuxer instance", ioe);
        }

        Log.d("StreamFileMuxer", "setup <<" + error);
        return error;
    }

    @Override
    public int start() {
        // Stays ERR_MUXER_NOT_STARTED when the writer's start throws, since the exception is
        // caught with no other change.
        int error = CamErrors.ERR_MUXER_NOT_STARTED;

        Log.d("StreamFileMuxer", "start >>");
        try {
            StreamFileWriter mux = muxer;
            if(null != mux) {
                mux.start();
                error = 0;
            } else {
                error = CamErrors.ERR_MUXER_GENERIC_ERROR;
            }
        } catch(Exception e) {

        }

        Log.d("StreamFileMuxer", "start <<" + error);
        return error;
    }

    @Override
    public int stop() {
        int error = 0;

        Log.d("StreamFileMuxer", "stop >>");

        // Joined first, so no write is under way when the writer is released.
        joinWriterThread();

        StreamFileWriter mux = muxer;
        if(null != mux) {
            try {
                mux.release();
            } catch(IllegalStateException ise) {
                Log.e("StreamFileMuxer", "Exception during Muxer stop", ise);
                error = CamErrors.ERR_MUXER_GENERIC_ERROR;
            }
            muxer = null;
        }
        pendingBuffers.clear();
        audioFreeBuffers.clear();

        Log.d("StreamFileMuxer", "stop <<" + error);
        return error;
    }

    @Override
    public int writeSample(int trackIndex, ByteBuffer byteBuf,
                           MediaCodec.BufferInfo bufferInfo, boolean isVideo) {

        // The test is for flags equal to the config flag alone, so a config flag combined with
        // another flag is queued like any sample.
        if (bufferInfo.flags == MediaCodec.BUFFER_FLAG_CODEC_CONFIG) {
            return 0;
        }
        // A failure from an earlier background write is returned here, and this sample is not
        // queued.
        if (writeError != 0) {
            return writeError;
        }

        int retCode = CamErrors.ERR_MUXER_FAILED_TO_WRITE_SAMPLE;

        if (writerThread != null) {
            StreamBufferRef bufRef = null;

            synchronized (bufferLock) {
                if (isVideo) {
                    if (videoFreeBuffers.size() > 0) bufRef = videoFreeBuffers.remove(0);
                } else {
                    if (audioFreeBuffers.size() > 0) bufRef = audioFreeBuffers.remove(0);
                }
            }
            if (bufRef != null) {
                bufRef.set(trackIndex, byteBuf, bufferInfo, isVideo );
            } else {
                bufRef = new StreamBufferRef(trackIndex, byteBuf, bufferInfo, isVideo);
            }
            synchronized (bufferLock) {
                pendingBuffers.add(bufRef);
            }
            synchronized (notifyLock) {
                notifyLock.notifyAll();
                retCode = 0;
            }
        }

        // Checked after queuing, so the sample stays queued. The error comes back once more than
        // 20 refs are waiting, for example at 21 after this add.
        if (pendingBuffers.size() > 20) {
            DebugUtil.logE(String.format("StreamMuxer buffers limit %d reached.", 20));
            return  CamErrors.ERR_MUXER_BUFFERS_LIMIT_REACHED;
        }

        return retCode;
    }


    @Override
    public void setEncoderConfigData(byte[] videoConfig, byte[] audioConfig) {
        Log.d("StreamFileMuxer", "Setting codecConfig...");
    }

}
