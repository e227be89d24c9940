/*
 * Demuxes a stream file through StreamFileReader into per-track sample queues that a background
 * ReaderThread keeps filled, so decoders can pull samples with readSample. setup creates one
 * TrackQueue per track id and can start the reader; seekToTimeUs stops the reader, empties the
 * queues, moves the start time and starts a new reader. Each reader first finds every track's file
 * position for the start time, then refills whichever track a TrackSignal names, where -1 means
 * all tracks. readSample pops a sample, waits briefly when the queue is empty, and signals that
 * track for refill. The listener hears onDemuxerSetupComplete at most once: after a first fill, at
 * the end of the file or, with zeros, when the reader stops first.
 */
package com.peltatro.camera.recording;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Build;
import android.util.Log;

import androidx.annotation.Nullable;

import com.peltatro.camera.util.MediaUtils;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;

public class StreamFileDemuxer implements ITracksDemuxer {
    private static final String TAG = "StreamFileDemuxer";

    private final StreamFileReader reader;
    /**
     * Absolute sample time in the file where reading starts. It is -1 until computeSeekPositions
     * sets it or a seek sets it to base plus offset. readSample subtracts it, so decoders see
     * times counted from the seek point.
     */
    private volatile long startTimeUs = -1; // seek position
    /**
     * Set only on the first reader run, from the latest first-sample time over all tracks; later
     * seeks keep it.
     */
    private volatile long baseTimeUs = -1; // first sample's time

    /**
     * Time of the last sample handed out, relative to baseTimeUs, or -1 right after a seek. It is
     * written in readSample and read by callers on other threads.
     */
    private volatile long currentTimeUs = -1;
    private HashMap<Integer, TrackQueue> trackQueues = new HashMap<>();
    private ITracksDemuxerListener listener;
    private ReaderThread readerThread;
    /**
     * The trim threshold defaults to 5 s and the target queue length to 20 s; setQueueLengthUs
     * never lowers them below these values.
     */
    private long trimThresholdUs = 5000000L;
    private long queueLengthUs = 20000000L;
    private final Date startDate;
    private final Date endDate;

    // This class keeps track of buffered samples for a track
    private class TrackQueue {
        /**
         * The next read for this track starts here; each stored sample moves it to that sample's
         * NextChunkPosInFile.
         */
        public long filePosition = 0;
        public final Vector<BufferedSample> samples = new Vector<>();

        public void reset() {
            samples.clear();
            filePosition = 0;
        }

        /**
         * Span between the oldest and newest queued sample: for example, samples at 2,000,000 and
         * 7,500,000 us give 5,500,000. With zero or one sample the span is 0, so the reader keeps
         * filling.
         */
        public long bufferedDurationUs() {
            if ( samples.size() < 2 ) {
                return 0;
            }

            return samples.get(samples.size() - 1).presentationTimeUs -
                    samples.get(0).presentationTimeUs;
        }
    }

    // Wraps local buffer for track sample
    private class BufferedSample {
        public final long presentationTimeUs;
        public final int size;
        public final int offset;
        public final int flags;
        public final ByteBuffer data;

        private BufferedSample(long presentationTimeUs, int size, int offset, int flags, ByteBuffer data) {
            this.presentationTimeUs = presentationTimeUs;
            this.size = size;
            this.offset = offset;
            this.flags = flags;
            this.data = data;
        }
    }

    // Used to signal the readerThread that a specific track should read samples into its queue
    private static class TrackSignal {
        /**
         * -1 asks for every track, -2 means nothing is pending, and any other value is one track
         * id.
         */
        private int pendingTrack = -1;
        public TrackSignal() {
        }

        /**
         * A newer post replaces one the reader has not taken yet, so only the latest request
         * survives; notifyAll wakes a reader waiting in awaitTrack.
         */
        synchronized public void postTrack(int track) {
            pendingTrack = track;
            this.notifyAll();
        }

        /**
         * Returns a pending request at once, or otherwise waits up to waitMS and may still return
         * -2 on timeout. Either way the request is consumed by setting -2. A post made before the
         * reader first calls this stays in the field, so it is not lost.
         */
        synchronized public int awaitTrack(long waitMS) {
            int ret = pendingTrack;
            if ( ret == -2 ) {
                try {
                    this.wait(waitMS);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                ret = pendingTrack;
            }

            pendingTrack = -2;

            return ret;
        }
    }

    // This class provides the thread used for reading samples into track queues
    private class ReaderThread extends Thread {
        private final TrackSignal signal = new TrackSignal();

        public void signalTrack(int track) {
            signal.postTrack(track);
        }

        /**
         * Clearing the listener after the call makes the callback fire at most once per setup.
         */
        private void notifySetupComplete(int trackCount, long durationUs) {
            if ( listener != null ) {
                listener.onDemuxerSetupComplete(trackCount, durationUs);
                listener = null;
            }
        }

        @Override
        public void run() {
            // Runs once per reader thread, before any filling, so the queues are reset and
            // positioned at the current start time.
            computeSeekPositions();
            while ( true ) {
                // stopReaderThread clears readerThread; the thread then reports zero tracks and
                // zero duration, which reaches the listener only if no earlier report cleared it.
                if ( readerThread != Thread.currentThread() ) {
                    notifySetupComplete(0,0);
                    break;
                }

                // Waking at least every second lets the stop check above run even when no request
                // arrives.
                int track = signal.awaitTrack(1000);
                if ( track == -2 ) {
                    continue;
                }

                try {
                    ArrayList<Integer> tracksToRead = new ArrayList<Integer>();
                    // -1 comes from startReaderThread and fills every track in turn.
                    if ( track == -1 ) {
                        tracksToRead.addAll(reader.getTrackIds());
                    } else {
                        tracksToRead.add(track);
                    }

                    for ( int t:tracksToRead ) {
                        if (readerThread != Thread.currentThread()) {
                            break;
                        }

                        TrackQueue queue = trackQueues.get(t);
                        if (queue == null) {
                            continue;
                        }

                        synchronized (queue) {
                            // The queue lock is held for the whole fill, so a readSample on this
                            // track blocks until the fill stops.
                            while ( queue.bufferedDurationUs() < queueLengthUs ) {
                                if ( readerThread != Thread.currentThread() ) {
                                    break;
                                }
                                StreamFileReader.TrackSample sample = reader.readSampleAt(t, queue.filePosition);
                                // Reaching the end of the file ends this track's filling; the
                                // other tracks are still read.
                                if (sample == null) {
                                    notifySetupComplete(getTracksCount(), getDurationUs());
                                    // We've reached the end, stop reading this track
                                    break;
                                }

                                // Span from the oldest queued sample to the new one; it is 0 when
                                // the queue is empty.
                                long durationUs = 0;
                                if (queue.samples.size() > 0) {
                                    long startTimeUs = queue.samples.elementAt(0).presentationTimeUs;
                                    durationUs = sample.PresentationTimeUs - startTimeUs;
                                }

                                // Above queueLengthUs, old samples are dropped from the head
                                // before the new one is added.
                                if (durationUs > queueLengthUs) {
                                    if (MediaUtils.isVideo(getTrackFormat(t))) {
                                        // Remove all samples until the next keyframe after we're below the threshold
                                        while (queue.samples.size() > 1) {
                                            if ( (queue.samples.get(0).flags & MediaCodec.BUFFER_FLAG_KEY_FRAME) != 0 ) {
                                                durationUs = sample.PresentationTimeUs -
                                                        queue.samples.elementAt(0).presentationTimeUs;
                                                if ( durationUs < trimThresholdUs) {
                                                    break;
                                                }
                                            }
                                            queue.samples.remove(0);
                                        }
                                    } else {
                                        // Remove all samples until we're below the threshold
                                        while ( durationUs > trimThresholdUs && queue.samples.size() > 1) {
                                            queue.samples.remove(0);
                                            durationUs = sample.PresentationTimeUs -
                                                    queue.samples.elementAt(0).presentationTimeUs;
                                        }
                                    }
                                }

                                // The sample that crosses the threshold is not added and
                                // filePosition does not move, so the next request reads it again.
                                // With a 5 s threshold, a queue starting at 0 stops before a
                                // sample at 5.1 s. A single-track request also reports setup
                                // complete, while -1 moves on to the next track.
                                if (durationUs > trimThresholdUs) {
                                    // Since the queue is over the trim threshold, we'll let
                                    // playback begin
                                    if (track == t) {
                                        notifySetupComplete(getTracksCount(), getDurationUs());
                                        break;
                                    } else if ( track == -1 ) {
                                        break;
                                    }
                                }

                                int sampleSize;
                                // From Android P the sample's own size sets the buffer size;
                                // before that, the format's KEY_MAX_INPUT_SIZE is used when
                                // present.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                                    sampleSize = sample.Size;
                                } else {
                                    if (!reader.getTrackFormat(t).containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                                        sampleSize = sample.Size;
                                    } else {
                                        sampleSize = reader.getTrackFormat(t).getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
                                    }
                                }
                                // A negative size ends the whole reader thread, not just this
                                // track.
                                if (sampleSize < 0) {
                                    notifySetupComplete(getTracksCount(), getDurationUs());
                                    // We've reached the end, stop reading
                                    return;
                                }

                                // Each queued sample owns a new direct buffer, with offset 0 and
                                // the bytes actually read as its size.
                                ByteBuffer buffer = ByteBuffer.allocateDirect(sampleSize);
                                int bytesRead = sample.readSampleData(buffer, 0);
                                int flags = sample.getSampleFlags();

                                queue.samples.add(new BufferedSample(sample.PresentationTimeUs,
                                        bytesRead, 0, flags, buffer));

                                queue.filePosition = sample.NextChunkPosInFile;
                                // Wakes a readSample that is waiting on this queue for a sample.
                                queue.notifyAll(); // Signal we've added a new sample
                            }
                        }
                    }

                    // After a full pass over all tracks, the listener hears of setup if nothing
                    // has reported it yet.
                    if ( track == -1 ) {
                        notifySetupComplete(getTracksCount(), getDurationUs());
                    }
                } catch (Exception ex) {
                    // Errors are logged and the loop goes back to waiting, so one failed read does
                    // not end the thread.
                    Log.e(TAG, "Exception reading source: "+ex.getMessage());
                }
            }
        }
    }

    public StreamFileDemuxer (String filePath, final Date startTime,
                              final Date endTime) throws IOException {
        // Only opens the reader; tracks and queues come from setup. The two dates serve
        // getDurationUs when the format has no duration.
        reader = new StreamFileReader(filePath);
        this.startDate = startTime;
        this.endDate = endTime;
    }

    // Duration stored in the first track's format, or 0 if not available
    private long readFormatDurationUs() {
        if ( reader.getTrackCount() <= 0 ) {
            return 0;
        }

        if (reader.getTrackFormat(0) == null) {
            return 0;
        }

        if (!reader.getTrackFormat(0).containsKey(MediaFormat.KEY_DURATION)) {
            return 0L;
        }

        return reader.getTrackFormat(0).getLong(MediaFormat.KEY_DURATION);
    }

    class SampleCounter {
        private int count;
        public SampleCounter(int initialCount) {
            count = initialCount;
        }
        public int getCount() {
            return count;
        }

        public int increment() {
            return ++this.count;
        }
    }

    /**
     * Seek callbacks for seekTrackToTime: each returns true from its eleventh call on, counting
     * with the SampleCounter made for that track.
     */
    private static boolean isSeekCandidateBefore(SampleCounter counter, long timeUs) {
        return counter.increment() > 10;
    }

    private static boolean isSeekCandidateAfter(SampleCounter counter, long timeUs) {
        return counter.increment() > 10;
    }

    // Find the file positions from which the track queues are filled
    private void computeSeekPositions(){
        // The first pass seeks the file to startTimeUs and then positions each track from there;
        // on the very first run startTimeUs is still -1.
        long filePos = reader.seekToTime(startTimeUs);
        long latestFirstSampleTimeUs = 0;
        // Seek each track to the start time
        for (int track : reader.getTrackIds()) {
            SampleCounter counter = new SampleCounter(0);

            long trackPos = reader.seekTrackToTime(filePos, track, startTimeUs, (time) ->{
                return isSeekCandidateBefore(counter, time);
            });

            // Now record the track's start position
            TrackQueue queue = trackQueues.get(track);
            if ( queue == null ) {
                continue;
            }

            synchronized (queue) {
                // Reset discards samples queued for an earlier start time before the new position
                // is stored.
                queue.reset();
                queue.filePosition = trackPos;

                // Find latest time of the first sample for all tracks
                if ( baseTimeUs == -1 ) {
                    try {
                        StreamFileReader.TrackSample sample = reader.readSampleAt(track, trackPos);
                        if (sample != null) {
                            latestFirstSampleTimeUs = Math.max(sample.getSampleTime(),
                                    latestFirstSampleTimeUs);
                        }
                    } catch (IOException ex) {
                        Log.e(TAG , "Something went wrong", ex);
                    }
                }
            }
        }

        // That latest time becomes both base and start, and a second pass seeks every track to it
        // again with the after-style callback. Later runs skip this because baseTimeUs is then
        // set.
        if ( this.baseTimeUs == -1 ) {
            this.baseTimeUs = latestFirstSampleTimeUs;
            this.startTimeUs = this.baseTimeUs;

            long basePos = reader.seekToTime(startTimeUs);
            // Adjust seek position again
            for (int track : reader.getTrackIds()) {
                SampleCounter counter = new SampleCounter(0);

                long trackPos = reader.seekTrackToTime(basePos, track, startTimeUs, (time) -> {
                    return isSeekCandidateAfter(counter, time);
                });

                // Now record the track's start position
                TrackQueue queue = trackQueues.get(track);
                if (queue == null) {
                    continue;
                }

                synchronized (queue) {
                    queue.filePosition = trackPos;
                }
            }
        }
    }

    private void clearTrackQueues(){
        for ( TrackQueue queue : trackQueues.values()) {
            synchronized (queue) {
                queue.reset();
            }
        }
    }

    private void startReaderThread() {
        // The -1 request is stored even if the thread has not reached awaitTrack yet, so its first
        // wait returns it and every track is filled.
        readerThread = new ReaderThread();
        readerThread.start();
        readerThread.signalTrack(-1);
    }

    private void stopReaderThread() {
        if ( readerThread == null ) {
            return;
        }

        // Clearing the field first is the stop signal the reader checks. join waits up to 2 s, and
        // a reader inside awaitTrack may take up to 1 s to notice.
        Thread oldReader = readerThread;
        readerThread = null;
        try {
            oldReader.join(2000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    // The position counts from the first sample, as seekToTimeUs takes it.
    @Override
    public long getCurrentPlaybackTimeUs(){
        // Right after a seek nothing has been read, so the requested offset, start minus base, is
        // returned; seeking to 10 s gives 10,000,000.
        if ( currentTimeUs < 0 ) {
            return startTimeUs - baseTimeUs;
        }

        return currentTimeUs;
    }

    @Override
    public long getDurationUs() {
        // Prefers the duration in the first track's format; otherwise it uses the span between the
        // constructor dates, so dates 90 s apart give 90,000,000 us.
        long fmtDurationUs = readFormatDurationUs();
        if ( fmtDurationUs > 0 ) {
            return fmtDurationUs;
        }

        long durationMS = endDate.getTime() - startDate.getTime();
        return durationMS * 1000;
    }


    // Reads the next sample from any track, without playback control or queuing
    @Nullable
    public StreamBufferRef readNextRawSample() {
        StreamFileReader.TrackSample sample;
        try {
            // Reads in file order through readNextSample, not through filePosition or the queues.
            sample = reader.readNextSample();
        } catch (IOException e) {
            Log.e(TAG, "failed to read next sample", e);
            return null;
        }

        if ( sample == null ) {
            return null;
        }

        int sampleSize = sample.getSampleSize();
        // An empty or negative size gives null, the same as the end of input.
        if ( sampleSize <= 0 ) {
            Log.e(TAG, "Sample data cannot be empty");
            return null;
        }

        ByteBuffer buffer = ByteBuffer.allocateDirect(sampleSize);
        int bytesRead = sample.readSampleData(buffer, 0);

        long pts = sample.getSampleTime();
        int track = sample.getSampleTrackId();
        int flags = sample.getSampleFlags();
        MediaFormat fmt = reader.getTrackFormat(track);
        boolean isVideo = MediaUtils.isVideo(fmt);
        // The bytes are copied once more into the StreamBufferRef's own heap buffer.
        return new StreamBufferRef(track, buffer, 0, bytesRead, pts, flags, isVideo);
    }

    @Override
    public boolean readSample(int t, MediaCodec.BufferInfo info, ByteBuffer buffer){
        TrackQueue queue;

        // Pop next queued buffer info and data
        synchronized (trackQueues) {
            queue = trackQueues.get(t);
        }

        if ( queue == null ) {
            return false;
        }

        BufferedSample sample;
        synchronized ( queue ) {
            // Wait for a sample if necessary
            if (queue.samples.size() == 0) {
                try {
                    queue.wait(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            if ( queue.samples.size() == 0 ) {
                return false;
            }

            sample = queue.samples.remove(0);
        }

        if ( sample == null ) {
            return false;
        }

        // Times are made relative to startTimeUs: with base 1.2 s and a seek to 10 s, start is
        // 11.2 s, so a sample at 11.25 s gets 50,000 us.
        info.set(sample.offset, sample.size, sample.presentationTimeUs-startTimeUs, sample.flags);
        // When the target is too small, put raises BufferOverflowException, which leaves here
        // wrapped in a RuntimeException.
        if ( buffer.remaining() < sample.data.remaining() ) {
            Log.e(TAG, "Input buffer is too small");
        }
        try {
            buffer.put(sample.data);
        } catch (Exception ex) {
            throw new RuntimeException(ex);
        }
        ((Buffer) buffer).flip();

        // The same sample reports 10.05 s here, because currentTimeUs counts from baseTimeUs.
        currentTimeUs = sample.presentationTimeUs - baseTimeUs;
        // Reading the field once into a local keeps the signal going to a single thread even if a
        // seek replaces the reader meanwhile; the signal asks for this track to be topped up.
        ReaderThread thread = readerThread;
        if ( thread != null ) {
            thread.signalTrack(t);
        }
        return true;
    }

    @Override
    synchronized public void release() {
        stopReaderThread();
        reader.release();
    }

    @Override
    public boolean seekToTimeUs(long timeUs){
        stopReaderThread();
        // Queues are emptied before the new start time is set, and they stay empty until the new
        // reader fills them from the new position.
        clearTrackQueues();
        // The requested time counts from baseTimeUs, matching getCurrentPlaybackTimeUs.
        startTimeUs = baseTimeUs + timeUs;
        currentTimeUs = -1;
        startReaderThread();
        return false;
    }

    @Override
    public void setQueueLengthUs(long lengthUs) {
        // For example, 10 s gives a 20 s queue and a 5 s threshold, and 50 s gives a 50 s queue
        // and a 10 s threshold.
        queueLengthUs = Math.max(lengthUs, 20000000); // 20s
        trimThresholdUs = Math.max(5000000, queueLengthUs/5); // 1/5 of queueLengthUs, at least 5s
    }

    @Override
    public boolean setup(boolean startImmediate, ITracksDemuxerListener listener) {
        // Any reader from an earlier setup is stopped before the queues are replaced.
        stopReaderThread();

        try {
            reader.startReading();
            Log.d(TAG,String.format("Playback source contains %d tracks", reader.getTrackCount()));
            for ( int track : reader.getTrackIds() ) {
                synchronized (trackQueues) {
                    trackQueues.put(track, new TrackQueue());
                }
            }
            this.listener = listener;
        } catch (Exception ex) {
            Log.e(TAG, "Failed to setup MP4 reader. "+ex);
            return false;
        }

        // Without startImmediate, the first seekToTimeUs starts the reader.
        if ( startImmediate ) {
            startReaderThread();
        }

        return true;
    }

    @Override
    public MediaFormat getTrackFormat(int t) {
        return reader.getTrackFormat(t);
    }

    @Override
    public int getTracksCount() {
        return reader.getTrackCount();
    }

}
