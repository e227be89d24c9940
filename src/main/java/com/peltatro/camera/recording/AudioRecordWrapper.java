/*
 * Captures microphone PCM with AudioRecord and feeds it straight into the input buffers of a
 * caller-supplied MediaCodec encoder from a background thread. setupRecordingMic must run first to
 * bind the encoder and build the recorder. start then launches a thread that loops on
 * sendAudioToEncoder, and stop ends that thread and releases the recorder. Timestamps come from
 * the count of bytes read, starting from the monotonic clock when the thread begins, so they
 * advance by sample count rather than by wall time. Mute and pause replace captured data with
 * zeros, and pause also waits for the thread to acknowledge before it returns.
 */
package com.peltatro.camera.recording;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaRecorder;

import com.peltatro.camera.util.TriggerableBoolean;

import java.nio.ByteBuffer;

/**
 * Class that wrapped audio recording functionality. This class can dispatch
 * audio data to encoder that requested by user.
 * Encoder is MediaCodec class here. Call {@link #setupRecordingMic} to setup encoder and parameters
 */
public class AudioRecordWrapper {

    /**
     * Default only; the one constructor always overwrites it.
     */
    private int sampleRate = 48000;
    private int bufferFrames = 1024;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    private boolean stereo = false;
    private AudioRecord recorder = null;
    private MediaCodec encoder = null;
    private Thread recordingThread = null;
    /**
     * running, muted and paused are volatile because the caller's thread sets them while the
     * recording thread reads them.
     */
    private volatile boolean running = false;
    private AudioRecordWrapperListener listener = null;
    /**
     * Set by start, or by the recording thread when encoding fails. Any value other than
     * ERR_SUCCESS ends the loop and is passed to onAudioStopped.
     */
    private int errorCode = ERR_SUCCESS;
    /**
     * Timestamp in microseconds for the next queued buffer; the recording thread resets it and
     * sendAudioToEncoder advances it.
     */
    private long presentationTimeUs = 0;
    /**
     * Cached result of encoder.getInputBuffers(), indexed by dequeueInputBuffer results; cleared
     * whenever a new encoder is bound.
     */
    private ByteBuffer [] inputBuffers = null;
    private volatile boolean muted = false;
    private volatile boolean paused = false;
    /**
     * Handshake with the recording thread: the thread triggers it once it sees paused, and pause()
     * waits on it.
     */
    private TriggerableBoolean pauseSignal = new TriggerableBoolean();

    static {
        // Provides the native memsetBuffer used to zero captured audio.
        System.loadLibrary("camera_jni");
    }

    /**
     * Requires setupRecordingMic to have run, since the recorder is queried. With the defaults,
     * 1024 is halved for 16-bit to 512 and kept for mono, and 512 * 1000 / 48000 gives 10 ms after
     * integer division.
     */
    public int getAudioFrameLengthMs() {

        long frames = bufferFrames;

        // A zero sample rate returns 0 before the recorder is touched.
        if (sampleRate != 0) {
            if (recorder.getAudioFormat() == AudioFormat.ENCODING_PCM_16BIT) frames /= 2;
            if (stereo) frames /= 2;
            return (int) ((frames * 1000) / sampleRate);
        }
        else {
            return 0;
        }
    }

    /**
     * onAudioStopped is called on the recording thread; onAudioError comes from the thread calling
     * start or from the recording thread.
     */
    public interface AudioRecordWrapperListener {
        public void onAudioStarted();
        public void onAudioStopped(int reason);
        public void onAudioError(int error);
    }

    /**
     * Codes passed to onAudioError and onAudioStopped; ERR_SUCCESS in onAudioStopped means the
     * loop ended because running was cleared.
     */
    public static final int ERR_SUCCESS = 0;
    public static final int ERR_AUDIO_GENERIC_ERROR = 1000;
    public static final int ERR_AUDIO_UNABLE_TO_START_RECORDER = 1001;
    public static final int ERR_AUDIO_UNABLE_TO_ENCODE_DATA = 1002;
    public static final int ERR_AUDIO_ILLEGAL_STATE = 1003;
    public static final int ERR_AUDIO_ENCRYPTION_FAILS = 1004;

    public AudioRecordWrapper(int sampleRate) {
        this.sampleRate = sampleRate;
    }

    /**
     * Blocks until the recording thread acknowledges through pauseSignal, or until the 1000
     * timeout passes. While paused, the thread keeps running but queues no buffers.
     */
    public void pause() {
        paused = true;
        pauseSignal.waitForResult(1000);
    }

    /**
     * Resetting pauseSignal makes the next pause() wait for a fresh acknowledgement.
     */
    public void resume() {
        paused = false;
        pauseSignal.reset();
    }

    /**
     * Moves one chunk from the recorder into one encoder input buffer. It returns false only after
     * reporting an error to the listener, and the loop then stops with
     * ERR_AUDIO_UNABLE_TO_ENCODE_DATA.
     */
    public boolean sendAudioToEncoder(boolean endOfStream) {

        try {

            if (inputBuffers == null) {
                inputBuffers = encoder.getInputBuffers();
            }

            ByteBuffer buf;
            // A timeout of -1 blocks until the encoder frees an input buffer.
            int inputBufIndex = encoder.dequeueInputBuffer(-1);
            if (inputBufIndex >= 0) {
                buf = inputBuffers[inputBufIndex];
                int maxByteToRead = buf.capacity();
                // Reads at most the buffer's full capacity in PCM bytes.
                int readBytes = recorder.read(buf, maxByteToRead);

                // Zeroing rather than skipping keeps buffers and timestamps flowing, so the
                // encoded track stays continuous through the silence.
                if (muted || paused) {
                    memsetBuffer(buf, (byte) 0, 0, readBytes);
                }

                // The buffer gets the time of its first sample, and the counter then moves on by
                // the buffer's length. Example: 4096 bytes of 16-bit stereo is 1024 frames, and at
                // 48000 Hz that adds 1024 * 1000000 / 48000 = 21333 us.
                long frameTimeUs = presentationTimeUs;
                long numFrames = readBytes;
                if (recorder.getAudioFormat() == AudioFormat.ENCODING_PCM_16BIT) numFrames /= 2;
                if (stereo) numFrames /= 2;
                presentationTimeUs += (numFrames * 1000000L) / sampleRate;
                encoder.queueInputBuffer(inputBufIndex, 0, readBytes, frameTimeUs,
                        endOfStream ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
            }
        }
        catch(IllegalStateException ex) {
            // Errors thrown while paused are ignored, so pausing does not end the recording.
            if (paused) return true;

            if (listener != null) listener.onAudioError(ERR_AUDIO_ILLEGAL_STATE);
            return false;
        }
        catch(IllegalArgumentException ex) {
            if (paused) return true;

            if (listener != null) listener.onAudioError(ERR_AUDIO_ILLEGAL_STATE);
            return false;
        }
        catch(MediaCodec.CryptoException ex) {
            // Crypto failures end the recording even while paused.
            if (listener != null) listener.onAudioError(ERR_AUDIO_ENCRYPTION_FAILS);
            return false;
        }
        return true;
    }

    /**
     * Binds the encoder and builds a new recorder, and must run before start. The buffer size in
     * bytes is 1024 frames, doubled for 16-bit and doubled again for stereo, so 4096 for 16-bit
     * stereo.
     */
    public void setupRecordingMic(MediaCodec encoder, boolean stereo) {
        this.encoder = encoder;
        // Input buffers are fetched again from this encoder.
        inputBuffers = null;
        int bufferSize = bufferFrames;
        this.stereo = stereo;

        if (audioFormat == AudioFormat.ENCODING_PCM_16BIT) {
            bufferSize *= 2;
        }
        int channelFormat = AudioFormat.CHANNEL_IN_MONO;
        if (stereo) {
            channelFormat = AudioFormat.CHANNEL_IN_STEREO;
            bufferSize *= 2;
        }

        int minRequiredSize = AudioRecord.getMinBufferSize(
                sampleRate,
                channelFormat,
                audioFormat
        );

        // If the platform minimum is larger, the size is raised to an even multiple of
        // bufferFrames. Example: a minimum of 3840 gives (3840 / 1024 + 1) * 2 * 1024 = 8192.
        if (bufferSize < minRequiredSize) {
            bufferSize = (minRequiredSize / bufferFrames + 1) * 2 * bufferFrames;
        }

        recorder = new AudioRecord(
                MediaRecorder.AudioSource.MIC,
                sampleRate,
                channelFormat,
                audioFormat,
                bufferSize
        );
    }

    /**
     * Returns false only when setupRecordingMic was not called. If startRecording fails, errorCode
     * is set, so the thread exits at once and reports onAudioStopped with that code. An error of an
     * earlier run is cleared first.
     */
    public boolean start() {
        if (encoder == null) return false;
        if (recorder == null) return false;

        errorCode = ERR_SUCCESS;

        try {
            recorder.startRecording();
        }
        catch(IllegalStateException ex) {
            errorCode = ERR_AUDIO_UNABLE_TO_START_RECORDER;
            if (listener != null) listener.onAudioError(ERR_AUDIO_UNABLE_TO_START_RECORDER);
        }

        // Set before the thread starts, so the thread's first loop check does not see a stale
        // false.
        running = true;
        recordingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Waits 200 ms before the timestamp base is taken and the first read is made.
                    Thread.sleep(200);
                }
                catch(InterruptedException ex) {
                    ex.printStackTrace();
                }

                // The timestamp base comes from System.nanoTime, converted to microseconds.
                presentationTimeUs = System.nanoTime() / 1000;

                // Exits when start failed, when encoding fails, or when stop clears running.
                while (errorCode == ERR_SUCCESS) {
                    if (!running) {
                        break;
                    }

                    if (paused) {
                        // Triggered once per pause, which releases the waiting pause() call; after
                        // that the thread polls every 200 ms until it is resumed.
                        if (!pauseSignal.isSignaled()) {
                            pauseSignal.triggerWithResult(true);
                        }
                        try {
                            Thread.sleep(200);
                        }
                        catch(InterruptedException ex) {
                        }
                    }
                    else {
                        // End-of-stream is flagged only if stop cleared running after the check
                        // above.
                        if (!sendAudioToEncoder(!running)) {
                            errorCode = ERR_AUDIO_UNABLE_TO_ENCODE_DATA;
                            running = false;
                            break;
                        }
                    }
                }

                // Runs on the recording thread, so it completes before stop's join returns.
                if (listener != null) listener.onAudioStopped(errorCode);
            }
        });
        recordingThread.start();
        return true;
    }

    /**
     * Joins the recording thread before stopping the recorder so that no read() runs against a
     * stopped AudioRecord. The recorder is then released and null, so setupRecordingMic is needed
     * again before start().
     */
    public void stop() {
        running = false;

        try {
            if (recordingThread != null) {
                // join has no timeout, so it also waits out any read or blocking
                // dequeueInputBuffer in progress.
                recordingThread.join();
                recordingThread = null;
            }
        }
        catch(InterruptedException ex) {
        }
        try {
            // An IllegalStateException from a recorder that never started is ignored, and release
            // still runs.
            recorder.stop();
        }
        catch(IllegalStateException ex) {
        }
        finally {
            recorder.release();
            recorder = null;
        }
    }

    private native void memsetBuffer(ByteBuffer buffer, byte value, int offset, int length);

    public void mute(boolean mute) {
        muted = mute;
    }

    public void setListener(AudioRecordWrapperListener listener) {
        this.listener = listener;
    }
}
