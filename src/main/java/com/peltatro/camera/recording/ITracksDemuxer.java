/*
 * Contract for a source split into tracks: setup opens it and reports through the listener, then
 * callers pull samples by track index with readSample, seek, and release the source when done.
 * Mp4FileDemuxer implements it with MediaExtractor.
 */
package com.peltatro.camera.recording;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

public interface ITracksDemuxer {

    public long getCurrentPlaybackTimeUs();
    public long getDurationUs();

    public boolean readSample(
            int trackIndex,
            MediaCodec.BufferInfo info,
            ByteBuffer buffer
    );

    public void release();
    public boolean seekToTimeUs(long timeUs);
    public void setQueueLengthUs(long lengthUs);

    public boolean setup(boolean startDemuxImmediately, ITracksDemuxerListener listener);
    public MediaFormat getTrackFormat(int trackIndex);
    public int getTracksCount();
}
