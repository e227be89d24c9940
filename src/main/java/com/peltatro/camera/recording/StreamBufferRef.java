/*
 * Holds a separate copy of one encoded sample: its track id, a heap ByteBuffer with the bytes, a
 * copy of the BufferInfo values and a video flag.
 */
package com.peltatro.camera.recording;

import android.media.MediaCodec;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class StreamBufferRef {
    public int mTrackID;
    public ByteBuffer mData = null;
    public boolean mIsVideo;
    public MediaCodec.BufferInfo mInfo = new MediaCodec.BufferInfo();

    public StreamBufferRef(int trackID, ByteBuffer buffer, MediaCodec.BufferInfo info,
                           boolean isVideo) {
        set(trackID, buffer, info, isVideo);
    }

    public void set(int trackID, ByteBuffer buffer, MediaCodec.BufferInfo info,
                    boolean isVideo) {
        // The buffer is reused when its remaining space can hold the new bytes; after an earlier
        // set, that space is the earlier sample's length. Otherwise a buffer of exactly the
        // source's remaining length is allocated.
        if ( mData == null || mData.remaining() < buffer.remaining() ) {
            mData = ByteBuffer.allocate(buffer.limit()-buffer.position());
        }
        mTrackID = trackID;
        ((Buffer) mData).position(0);
        // put consumes the source from its position to its limit. The flip then gives mData
        // position 0 and a limit equal to the bytes copied.
        mData.put(buffer);
        ((Buffer) mData).flip();
        mInfo.set(info.offset, info.size, info.presentationTimeUs, info.flags);
        mIsVideo = isVideo;
    }

    public StreamBufferRef(int trackID, ByteBuffer buffer, int offset, int size, long presentationTimeUs,
                           int flags, boolean isVideo) {
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        info.set(offset, size, presentationTimeUs, flags);
        set(trackID, buffer, info, isVideo);
    }

    public boolean isVideo() {
        return mIsVideo;
    }
}
