package com.peltatro.camera.recording;

import android.media.MediaCodec;
import android.media.MediaFormat;

import java.nio.ByteBuffer;

/**
 * Sink for encoded tracks. addTrack returns the index that writeSample expects, and the int
 * results are status codes.
 */
public interface ITracksMuxer {

    public int addTrack(MediaFormat format, boolean isVideo);
    public int setup();
    public int start();
    public int stop();

    public int writeSample(
            int trackIndex,
            ByteBuffer buffer,
            MediaCodec.BufferInfo info,
            boolean isVideo
    );

    /**
     * Codec config blobs for the video and audio tracks, used when the stream itself carries none.
     */
    public void setEncoderConfigData(byte[] videoConfig, byte[] audioConfig);
}
