/*
 * Reads a media file with MediaExtractor on a background thread and splits its samples into one
 * queue per track, from which readSample hands them out. Each readSample call pops the oldest
 * sample, waiting briefly if the queue is empty, and posts a refill request. The thread then reads
 * ahead until that track's queue spans more than trimTargetUs, trimming any queue that grows past
 * maxQueueUs. seekToTimeUs stops the thread, empties every queue, repositions the extractor and
 * restarts the thread. The listener is told once that setup is complete: the first time the thread
 * stops reading, reaches the end, or exits.
 */
package com.peltatro.camera.recording;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Vector;

public class Mp4FileDemuxer implements ITracksDemuxer {

    private ITracksDemuxerListener listener;

    /**
     * One encoded sample in its own direct buffer; offset is always 0 as built here.
     */
    private class Sample {
        public final long timeUs;
        public final int size;
        public final int offset;
        public final int flags;
        public final ByteBuffer data;

        private Sample(
                long timeUs,
                int size,
                int offset,
                int flags,
                ByteBuffer data
        ) {
            this.timeUs = timeUs;
            this.size = size;
            this.offset = offset;
            this.flags = flags;
            this.data = data;
        }
    }

    private MediaExtractor extractor = new MediaExtractor();
    private String sourcePath;
    private DemuxThread demuxThread;
    /**
     * Volatile because readSample's thread and the demux thread both read it while seekToTimeUs
     * writes it.
     */
    private volatile long seekTimeUs = 0;
    /**
     * -1 means no sample has been read since the last seek; otherwise it holds the absolute time
     * of the last sample handed out.
     */
    private volatile long playbackTimeUs = -1;
    /**
     * Keyed by track index. The map is locked for lookups, and each Vector is also the monitor
     * that the reader waits on and the demux thread notifies.
     */
    private HashMap<Integer, Vector<Sample>> sampleQueues = new HashMap<>();
    /**
     * The defaults match setQueueLengthUs's floors: reading stops once a queue spans more than 1
     * s, and trimming starts above 2 s.
     */
    private long trimTargetUs = 1000000;
    private long maxQueueUs = 2000000;

    /**
     * Mailbox that carries one track index to the demux thread: -1 means any track, -2 means
     * nothing is pending, and a newer post replaces one not yet taken.
     */
    private static class Signal {

        private int pendingTrack = -1;

        public synchronized void post(int trackIndex) {
            pendingTrack = trackIndex;
            notifyAll();
        }

        /**
         * Returns the pending index and clears it to -2. It waits up to timeoutMs only if nothing
         * is pending, so it can return -2 on timeout. The initial -1 makes the first call return
         * at once.
         */
        public synchronized int takePending(long timeoutMs) {
            int result = pendingTrack;
            if (result == -2) {
                try {
                    wait(timeoutMs);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }

                result = pendingTrack;
            }

            pendingTrack = -2;
            return result;
        }
    }

    private class DemuxThread extends Thread {

        private final Signal signal = new Signal();

        /**
         * Single-shot: clearing listener makes every later call do nothing.
         */
        private void notifySetupComplete(int tracksFound, long durationUs) {
            if (listener != null) {
                listener.onDemuxerSetupComplete(tracksFound, durationUs);
                listener = null;
            }
        }

        @Override
        public void run() {

            // stopDemuxThread clears demuxThread, which ends this loop; the 1000 ms wait limits
            // how long the thread takes to notice.
            while (demuxThread == Thread.currentThread()) {

                int pendingTrack = signal.takePending(1000);
                // Timed out with no request, so only the exit condition is checked again.
                if (pendingTrack == -2) {
                    continue;
                }

                try {
                    while (demuxThread == Thread.currentThread()) {
                        long presentationTimeUs = extractor.getSampleTime();
                        int trackIndex = extractor.getSampleTrackIndex();

                        // -1 means the extractor has no more samples; the thread goes back to
                        // waiting for a request.
                        if (trackIndex == -1) {
                            Log.d("Mp4FileDemuxer", "Playback reach the end");
                            notifySetupComplete(getTracksCount(), getDurationUs());
                            break;
                        }

                        // Samples earlier than seekTimeUs are skipped, advancing the extractor.
                        if (presentationTimeUs < seekTimeUs) {
                            extractor.advance();
                            continue;
                        }

                        Vector<Sample> queue;
                        synchronized (sampleQueues) {
                            queue = sampleQueues.get(trackIndex);
                        }

                        // Samples of a track without a queue are dropped.
                        if (queue == null) {
                            extractor.advance();
                            continue;
                        }

                        synchronized (queue) {

                            // The span runs from the oldest queued sample to the sample about to
                            // be read.
                            if (queue.size() > 1) {
                                long currentQueueLengthUs = presentationTimeUs - queue.elementAt(0).timeUs;

                                // Example with the default limits: a head at 0 and a next sample
                                // at 2100000 exceed 2000000, so samples are removed until the head
                                // is at 1100000 or later. The loop always keeps at least one
                                // sample.
                                if (currentQueueLengthUs > maxQueueUs) {
                                    /* Do track trimming */
                                    while (currentQueueLengthUs > trimTargetUs) {
                                        if (queue.size() <= 1) {
                                            break;
                                        }

                                        queue.remove(0);
                                        currentQueueLengthUs = presentationTimeUs - queue.elementAt(0).timeUs;
                                    }
                                }

                                /* Should we continue reading at the moment? */
                                if (pendingTrack == trackIndex || pendingTrack == -1) {
                                    if (currentQueueLengthUs > trimTargetUs) {
                                        notifySetupComplete(getTracksCount(), getDurationUs());
                                        break;
                                    }
                                }
                            }

                            // From API 28 the exact sample size is used; on earlier versions the
                            // track's maximum input size serves as the upper bound.
                            int size =
                                    Build.VERSION.SDK_INT >= 28
                                            ? (int) extractor.getSampleSize()
                                            : extractor.getTrackFormat(trackIndex).getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)
                                    ;

                            ByteBuffer byteBuffer = ByteBuffer.allocateDirect(size);
                            int readSize = extractor.readSampleData(byteBuffer, 0);
                            int flags = extractor.getSampleFlags();

                            queue.add(new Sample(
                                    presentationTimeUs,
                                    readSize,
                                    0,
                                    flags,
                                    byteBuffer
                            ));

                            // Wakes a readSample that is waiting on this queue while it is empty.
                            queue.notifyAll();
                        }

                        // advance returning false also counts as the end of the source.
                        if (!extractor.advance()) {
                            notifySetupComplete(getTracksCount(), getDurationUs());
                            break;
                        }
                    }
                } catch (Exception ex) {
                    // Any failure is only logged; the thread then returns to waiting for the next
                    // request.
                    Log.e("Mp4FileDemuxer", "Exception reading source");
                }

            }

            // Reached only after a stop; a listener that was never notified is told of 0 tracks
            // and 0 duration.
            notifySetupComplete(0, 0);
        }

        public void requestRefill(int trackIndex) {
            signal.post(trackIndex);
        }
    }

    public Mp4FileDemuxer(String sourcePath) {
        this.sourcePath = sourcePath;
    }

    private void startDemuxThread() {
        demuxThread = new DemuxThread();
        demuxThread.start();
        // The initial -1 request fills until any track's queue spans more than trimTargetUs.
        demuxThread.requestRefill(-1);
    }

    private void stopDemuxThread() {
        if (demuxThread == null) {
            return;
        }

        DemuxThread oldThread = demuxThread;
        // Clearing the field before join is what signals the old thread to leave its loops; join
        // waits at most 2000 ms.
        demuxThread = null;

        try {
            oldThread.join(2000);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public long getCurrentPlaybackTimeUs() {
        // Until the first sample after a seek is read, the seek target is reported instead.
        if (playbackTimeUs < 0) {
            return seekTimeUs;
        }

        return playbackTimeUs;
    }

    @Override
    public long getDurationUs() {
        // The duration is taken from the first track's format only.
        if (extractor.getTrackCount() <= 0) return 0;

        if (extractor.getTrackFormat(0) == null) return 0;

        return extractor.getTrackFormat(0).getLong(MediaFormat.KEY_DURATION);
    }

    @Override
    public boolean readSample(int trackIndex, MediaCodec.BufferInfo info, ByteBuffer buffer) {
        Vector<Sample> sampleQueue;
        Sample sample;

        synchronized (sampleQueues) {
            sampleQueue = sampleQueues.get(trackIndex);
        }

        if (sampleQueue == null) {
            return false;
        }

        synchronized (sampleQueue) {

            // Waits once, up to 1000 ms, for the demux thread to add a sample. false then means
            // the queue stayed empty, and it also means the track index is unknown.
            if (sampleQueue.size() == 0) {
                try {
                    sampleQueue.wait(1000);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }

            if (sampleQueue.size() == 0) return false;

            sample = sampleQueue.remove(0);
        }

        if (sample == null) {
            return false;
        }

        // Times given to callers are relative to the seek position, as the decoders pace from 0.
        info.set(sample.offset, sample.size, sample.timeUs - seekTimeUs, sample.flags);

        // flip limits the buffer to the bytes just written, so it holds exactly the sample only if
        // it was passed in at position 0.
        buffer.put(sample.data);
        buffer.flip();

        // Absolute time, not shifted by seekTimeUs as the time in info is.
        playbackTimeUs = sample.timeUs;

        // Read once into a local because a concurrent seek or release can clear the field.
        DemuxThread thread = demuxThread;
        if (thread != null) {
            thread.requestRefill(trackIndex);
        }

        return true;
    }

    @Override
    public synchronized void release() {
        // The demux thread is stopped before the extractor it reads is released.
        stopDemuxThread();
        extractor.release();
    }

    @Override
    public boolean seekToTimeUs(long timeUs) {
        // Set before the new thread starts, so that thread skips every sample earlier than the
        // target, including those between the previous sync sample and the target.
        seekTimeUs = timeUs;
        playbackTimeUs = -1;
        stopDemuxThread();

        // Queues are emptied only after the old thread has been stopped.
        synchronized (sampleQueues) {
            for (Vector<Sample> queue : sampleQueues.values()) {
                queue.clear();
            }
        }

        extractor.seekTo(seekTimeUs, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
        startDemuxThread();

        return false;
    }

    @Override
    public void setQueueLengthUs(long queueLengthUs) {
        // Floors: the maximum is at least 2000000 and the trim target at least 1000000. Example:
        // 10000000 gives a maximum of 10000000 and a trim target of 2000000; 500000 gives 2000000
        // and 1000000.
        maxQueueUs = Math.max(queueLengthUs, 2000000);
        trimTargetUs = Math.max(1000000, maxQueueUs / 5);
    }

    @Override
    public boolean setup(boolean startDemuxImmediately, ITracksDemuxerListener listener) {
        // Any earlier thread is stopped before the extractor is opened again.
        stopDemuxThread();

        try {

            extractor.setDataSource(sourcePath);

            int nTracks = extractor.getTrackCount();
            Log.d("Mp4FileDemuxer", String.format("Playback source contains %d tracks", nTracks));

            for (int k = 0; k < nTracks; ++k) {
                // Every track is selected and gets an empty queue, so readSample accepts indices
                // from 0 up to the track count minus one.
                extractor.selectTrack(k);

                synchronized (sampleQueues) {
                    sampleQueues.put(k, new Vector<Sample>());
                }
            }

            // The listener is stored only when the source opened.
            this.listener = listener;
        } catch (IOException ex) {
            Log.e("Mp4FileDemuxer", "Failed to setup MP4 reader. " + ex);
            return false;
        }

        // Without an immediate start, the thread first runs on seekToTimeUs.
        if (startDemuxImmediately) {
            startDemuxThread();
        }

        return true;
    }

    @Override
    public MediaFormat getTrackFormat(int trackIndex) {
        return extractor.getTrackFormat(trackIndex);
    }

    @Override
    public int getTracksCount() {
        return extractor.getTrackCount();
    }
}
