/*
 * Callback that reports a demuxer's track count and its duration in microseconds.
 */
package com.peltatro.camera.recording;

public interface ITracksDemuxerListener {

    public void onDemuxerSetupComplete(int tracksFound, long durationUs);
}
