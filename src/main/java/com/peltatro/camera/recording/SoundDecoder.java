/*
 * Decodes one compressed audio track pulled from an ITracksDemuxer with a MediaCodec and plays the
 * PCM output through a streaming AudioTrack on a background thread. setup must run first: it
 * builds the codec from the track's format and creates the AudioTrack from the codec's output
 * format. startDecoderThread then runs DecodeLoop, which each round queues one demuxed sample,
 * takes one decoded buffer, hands it to the listener, writes it to the track and sleeps until its
 * presentation time. The decoderThread field is shared with that loop and works as its stop flag,
 * and release stops the loop before freeing the codec and track.
 */
package com.peltatro.camera.recording;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;

import java.nio.ByteBuffer;

public class SoundDecoder {
    private static final String TAG = "SoundPlayer";

    private Context context;
    private MediaCodec codec;
    private ITracksDemuxer demuxer;
    private AudioTrack audioTrack;
    /**
     * Doubles as the loop's stop flag: DecodeLoop runs only while this field holds its own thread.
     */
    private Thread decoderThread = null;
    private SoundPlayerListener listener;
    private int trackIndex;
    /**
     * True once the end-of-stream input has been queued; each loop run resets it.
     */
    private boolean inputEnded = false;

    public interface SoundPlayerListener {
        void onDecodeStarted();
        void onDecodeEnded();
        void onDecodedSampleCoplete(MediaCodec.BufferInfo info, ByteBuffer buffer);
    }

    /**
     * Builds a streaming AudioTrack that matches the codec's current output format, using defaults
     * for keys the format lacks, and starts it playing. It runs after the codec starts and again
     * on each output format change.
     */
    private void createAudioTrack() {
        if ( codec == null ) {
            Log.e(TAG, "Decoder is not initialized.");
            return;
        }

        // now set up the audio track
        AudioAttributes attributes = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setLegacyStreamType(AudioManager.STREAM_MUSIC)
                .build();
        int channelMask;
        int encoding;
        // Defaults used when the format has no sample-rate or channel-count key.
        int sampleRate = 192000;
        int channelCount = 2;

        MediaFormat outFormat = codec.getOutputFormat();
        if ( outFormat.containsKey("channel-count") ) {
            channelCount = outFormat.getInteger("channel-count");
        }

        if ( outFormat.containsKey("channel-mask") ) {
            channelMask = outFormat.getInteger("channel-mask");
            // A zero mask is replaced by stereo, in the format object as well.
            if ( channelMask == 0 ) {
                channelMask = AudioFormat.CHANNEL_OUT_STEREO;
                outFormat.setInteger("channel-mask", channelMask);
            }
        } else {
            channelMask = AudioFormat.CHANNEL_OUT_STEREO;
            // With no mask key, any channel count other than 2 is treated as mono.
            if ( channelCount != 2 ) {
                channelMask = AudioFormat.CHANNEL_OUT_MONO;
            }
        }

        if ( outFormat.containsKey("pcm-encoding")) {
            encoding = outFormat.getInteger("pcm-encoding");
        } else {
            encoding = AudioFormat.ENCODING_DEFAULT;
        }

        if ( outFormat.containsKey("sample-rate")) {
            sampleRate = outFormat.getInteger("sample-rate");
        }

        Log.d(TAG, String.format("Initial Decoder Output format: %s", outFormat.toString()));

        AudioFormat audioFormat = new AudioFormat.Builder()
                .setChannelMask(channelMask)
                .setEncoding(encoding)
                .setSampleRate(sampleRate)
                .build();

        // The buffer is eight times the platform minimum for 16-bit PCM; for example, a minimum of
        // 3,840 bytes gives 30,720.
        int bufferSize = AudioTrack.getMinBufferSize(outFormat.getInteger("sample-rate"),
                channelMask, AudioFormat.ENCODING_PCM_16BIT);
        bufferSize *= 8;
        // A track made for an earlier output format is released before it is replaced.
        if ( audioTrack != null ) {
            audioTrack.release();
        }
        this.audioTrack = new AudioTrack(attributes, audioFormat, bufferSize,
                AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
        audioTrack.play();
    }

    // Called inside the decoder thread to put input samples to decoder
    private boolean queueInputSample(MediaCodec.BufferInfo info) {
        if ( codec == null ) {
            Log.e(TAG, "Decoder is not initialized.");
            return false;
        }

        // After the end-of-stream buffer the loop only takes output, until the codec hands it back.
        if ( inputEnded ) {
            return true;
        }

        // Waits up to 100,000 us (100 ms) for a free input buffer; if none frees, false is
        // returned, which ends the decode loop.
        int index = codec.dequeueInputBuffer(100000);
        if ( index < 0 ) {
            Log.e(TAG, "Cannot dequeue input buffer");
            return false;
        }

        ByteBuffer buffer = codec.getInputBuffer(index);
        // The demuxer fills the codec buffer and info; at the end of the track an empty
        // end-of-stream buffer goes in instead, so the codec gives out the audio it still holds.
        boolean status = demuxer.readSample(this.trackIndex, info, buffer);
        if ( !status ) {
            Log.e(TAG, "Failed to read sample buffer");
            inputEnded = true;
            info.set(0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        }
        long presentationTimeUs = info.presentationTimeUs;
        try {
            codec.queueInputBuffer(index, 0, info.size, presentationTimeUs,
                    inputEnded ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
            return true;
        } catch (IllegalStateException e) {
            Log.e(TAG, "Failed to queue input buffer");
            return false;
        }
    }

    public void release () {
        // The loop is asked to stop, and waited for up to 1 s, before the codec and track it uses
        // are freed.
        stopDecoderThread();

        if ( codec != null ) {
            codec.stop();
            codec.release();
            codec = null;
        }

        if ( audioTrack != null ) {
            audioTrack.release();
            audioTrack = null;
        }
    }

    /**
     * Must run before startDecoderThread: builds a decoder for the track's MIME type, configures
     * it without a surface, starts it and creates the AudioTrack. Any exception makes it return
     * false.
     */
    synchronized public boolean setup(Context ctx, ITracksDemuxer demuxer, int trackId,
                                      SoundPlayerListener playerListener) {
        listener = playerListener;
        context = ctx;
        try {
            this.demuxer = demuxer;
            this.trackIndex = trackId;
            MediaFormat inFormat = demuxer.getTrackFormat(trackId);

            codec = MediaCodec.createDecoderByType(inFormat.getString(MediaFormat.KEY_MIME));
            codec.configure(inFormat, null, null, 0);
            codec.start();

            // now set up the audio track
            createAudioTrack();
        } catch (Exception ex) {
            ex.printStackTrace();
            return false;
        }

        return true;
    }

    synchronized public void startDecoderThread () {
        // The previous loop is told to end before a new one starts on the same codec.
        stopDecoderThread();

        decoderThread = new Thread(new DecodeLoop());
        decoderThread.start();
    }

    synchronized public void stopDecoderThread () {
        Thread oldThread = decoderThread;
        if ( oldThread == null ) {
            return;
        }

        // Clearing the field is the stop signal, and the loop notices it at its next check; join
        // waits at most 1 s.
        decoderThread = null;
        try {
            oldThread.join(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private class DecodeLoop implements Runnable {
        @Override
        public void run() {
            if ( codec == null ) {
                Log.e(TAG, "Decoder is not initialized.");
                return;
            }

            // flush drops buffers left from an earlier run, so each run starts with an empty
            // codec, and inputEnded is reset with it.
            codec.flush();
            inputEnded = false;

            // The previous run ended by stopping the track, so it is started again.
            if ( audioTrack != null ) {
                audioTrack.play();
            }

            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            // Wall-clock anchor: each sample is due at startNS plus its presentation time.
            long startNS = System.nanoTime();
            if ( listener != null ) {
                listener.onDecodeStarted();
            }

            // The loop runs only while this thread is still the one stored in decoderThread;
            // stopDecoderThread clears that field, so the loop ends at its next check. It also
            // ends when no codec input buffer frees within 100 ms or queuing fails, and after the
            // end-of-stream output below.
            while (decoderThread == Thread.currentThread() && queueInputSample(info)) {
                int bufIdx;
                try {
                    // Waits up to 100 ms. An IllegalStateException skips to the next round, which
                    // queues another input sample.
                    bufIdx = codec.dequeueOutputBuffer(info, 100000);
                } catch (IllegalStateException ex) {
                    ex.printStackTrace();
                    continue;
                }

                // On a format change the AudioTrack is rebuilt for the new rate, channels and
                // encoding; the index is negative, so the round ends just below.
                if ( bufIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED ) {
                    // now set up the audio track
                    createAudioTrack();
                }

                // Negative indexes also cover a timeout with nothing decoded yet.
                if ( audioTrack == null || bufIdx < 0 ) {
                    continue;
                }

                ByteBuffer buffer = codec.getOutputBuffer(bufIdx);
                if ( listener != null ) {
                    // The listener sees the decoded buffer before it is written and handed back to
                    // the codec.
                    listener.onDecodedSampleCoplete(info, buffer);
                }
                audioTrack.write(buffer, info.size, AudioTrack.WRITE_NON_BLOCKING);
                // For example, a sample at 500,000 us is due 500 ms after startNS.
                long sampleTimeNS = startNS + info.presentationTimeUs * 1000;

                codec.releaseOutputBuffer(bufIdx, true);

                // Check for end of stream
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    // The end-of-stream buffer is still written and released before the loop
                    // stops.
                    break;
                }

                // Wait until the sample's presentation time
                try {
                    long delayNS = sampleTimeNS - System.nanoTime();
                    if (delayNS > 0) {
                        // Splits the wait into milliseconds and the nanosecond remainder that
                        // Thread.sleep takes; for example, 20,345,678 ns gives 20 ms and 345,678
                        // ns. A sample that is already late is not waited for.
                        long msDelay = delayNS/1000000L;
                        int msDelayRemainder = (int)(delayNS%1000000L);
                        Thread.sleep(msDelay, msDelayRemainder);
                    }
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
            }

            // Runs however the loop ended: a stop, failed input, or end of stream.
            if ( listener != null ) {
                listener.onDecodeEnded();
            }

            if ( audioTrack != null ) {
                audioTrack.stop();
            }
        }
    }

}
