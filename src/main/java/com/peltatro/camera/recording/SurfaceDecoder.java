/*
 * Decodes one video track read through an ITracksDemuxer into a Surface with MediaCodec, holding
 * each frame until the wall-clock time set by its presentation time. setup creates, configures and
 * starts the codec and reads its output size. startDecoderThread runs DecodeLoop, which calls
 * drainOutput until it returns false; drainOutput uses feedInput to queue demuxed samples and
 * renders one frame. stopDecoderThread ends the loop by clearing decoderThread, and
 * playSolelyCurrentFrame stops it, seeks and renders one frame on its own thread. Both paths flush
 * the codec and reset inputEnded first.
 */
package com.peltatro.camera.recording;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.util.Log;
import android.view.Surface;

import com.peltatro.camera.util.MediaUtils;

import java.nio.ByteBuffer;

public class SurfaceDecoder {

    public interface SurfaceDecoderListener  {
        public void onDecodeStarted (int outputWidth, int outputHeight);
        public void onDecodeEnded   ();
        public void onDecodeError   (String description);
        public void onDecodedSampleComplete (MediaCodec.BufferInfo sample, ByteBuffer data,
                                             int pictureWidth, int pictureHeight, int stride,
                                             int sampleMode);
    }

    private SurfaceDecoderListener listener = null;

    private Surface outputSurface;
    private ITracksDemuxer demuxer;
    private MediaCodec codec;
    private int trackIndex;

    private int width = 0;
    private int height = 0;
    private int stride = 0;
    private int colorFormat = 0;

    private Thread decoderThread = null;
    /**
     * Set once the demuxer has no more samples and the end-of-stream buffer is queued, and reset
     * after each flush.
     */
    private boolean inputEnded = false;

    /**
     * Stride comes from KEY_STRIDE when present, else width times bits per pixel over 8; for
     * example, 1280 wide at 12 bits gives 1920.
     */
    private void updateOutputFormat() {
        MediaCodec currentCodec = codec;
        if(currentCodec == null) return;

        MediaFormat outputFmt = currentCodec.getOutputFormat();
        colorFormat = outputFmt.getInteger(MediaFormat.KEY_COLOR_FORMAT);
        width = outputFmt.getInteger(MediaFormat.KEY_WIDTH);
        height = outputFmt.getInteger(MediaFormat.KEY_HEIGHT);
        if (outputFmt.containsKey(MediaFormat.KEY_STRIDE)) {
            stride = outputFmt.getInteger(MediaFormat.KEY_STRIDE);
        } else {
            int bpp = MediaUtils.getBitsPerPixel(colorFormat);
            stride = width * bpp / 8;
        }
    }

    /**
     * Feeds one input sample, then waits up to 100 ms for output and paces each frame to
     * wall-clock time from startDecodeTimeNs. Returns false at end of stream or when no input can
     * be fed, and true after a frame is shown or on codec state errors.
     */
    private boolean drainOutput(MediaCodec decodeCodec, MediaCodec.BufferInfo info,
                                long startDecodeTimeNs, SurfaceDecoderListener callback) {
        long fastForwardDecodeTimeUs = 0;

        while (true) {
            // Each pass queues one more sample before polling, so a decoder that needs several
            // inputs before its first frame gets them within this call.
            if (!feedInput(decodeCodec, info, fastForwardDecodeTimeUs)) return false;

            int bufferIndex = 0;
            try {
                // Waits up to 100 ms. A negative result, such as a format change or no output yet,
                // sends the loop round to feed again.
                bufferIndex = decodeCodec.dequeueOutputBuffer(info, 100000L);
            } catch (IllegalStateException ise) {
                ise.printStackTrace();
                return true;
            }

            if (bufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) updateOutputFormat();

            Log.d("SurfaceDecoder", String.format("Buffer Index: %d, info.size=%d, info.flags=%d, info.presentationTimeUs=%d",
                    bufferIndex, info.size, info.flags, info.presentationTimeUs));

            if (bufferIndex >= 0) {

                if (callback != null) {
                    callback.onDecodedSampleComplete(info, decodeCodec.getOutputBuffer(bufferIndex),
                            width, height, stride,1);
                }

                // Target wall time in ns is the decoding start plus the presentation time; 500000
                // µs gives start plus 500000000 ns.
                long calcTimeNs = startDecodeTimeNs +  info.presentationTimeUs*1000;

                decodeCodec.releaseOutputBuffer(bufferIndex, true);

                // drainOutput returns false for end of stream only after that buffer has been
                // released.
                if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return false;
                }

                try {
                    // The delay is in nanoseconds; it is split into ms and ns for sleep.
                    long delayNs = calcTimeNs - System.nanoTime();
                    Log.d("SurfaceDecoder", String.format("We are going to sleep %d mills, %d nanos",delayNs/1000000, (int) (delayNs%1000000)));
                    if (delayNs > 0) {
                        // A delay of 12345678 ns sleeps 12 ms plus 345678 ns, and a frame already
                        // late is not waited for.
                        Thread.sleep(delayNs / 1000000, (int) (delayNs % 1000000));
                    } else {
                        fastForwardDecodeTimeUs = info.presentationTimeUs - (delayNs / 1000);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (bufferIndex >= 0 ) return true;
        }
    }

    private boolean feedInput(MediaCodec decodeCodec, MediaCodec.BufferInfo info, long fastForwardDecodeTimeUs) {
        // After the end-of-stream buffer only output is taken, until the decoder hands it back.
        if (inputEnded) return true;
        // Waits up to 100 ms for a free input buffer, and with none free drainOutput ends with
        // false.
        int inputIndex = decodeCodec.dequeueInputBuffer(100000L);
        if (inputIndex < 0) {
            Log.e("SurfaceDecoder", "Cannot dequeue input buffer");
            return false;
        }

        ByteBuffer inputBuffer = decodeCodec.getInputBuffer(inputIndex);
        long frameTimeUs = 0;

        // With a positive catch-up time, samples are read into the same input buffer one after
        // another, each replacing the last. This stops at one that is at or after that time or is
        // a sync frame, and only that one is queued.
        if (fastForwardDecodeTimeUs > 0) {
            Log.d("SurfaceDecoder", "We are going to jump over to timeUs: " + fastForwardDecodeTimeUs);
            do {
                if (!demuxer.readSample(trackIndex, info, inputBuffer)) {
                    Log.w("SurfaceDecoder", "Finished to read sample buffer");
                    inputEnded = true;
                    break;
                }
                Log.d("SurfaceDecoder", String.format("We got next sample with PresentationTimeUs: %d, flags: %d",info.presentationTimeUs, info.flags));
            } while (info.presentationTimeUs < fastForwardDecodeTimeUs
                    && ((info.flags & MediaCodec.BUFFER_FLAG_SYNC_FRAME) == 0));
        } else {
            if (!demuxer.readSample(trackIndex, info, inputBuffer)) {
                Log.w("SurfaceDecoder", "Finished to read sample buffer");
                inputEnded = true;
            }
        }
        // At the end of the track an empty end-of-stream buffer goes in, so the decoder gives out
        // the frames it still holds.
        if (inputEnded) info.set(0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
        // For the end-of-stream buffer info.set has made this time 0 and the size 0.
        frameTimeUs = info.presentationTimeUs;

        Log.d("SurfaceDecoder", String.format("Frame time Us: %d",frameTimeUs));

        try {
            decodeCodec.queueInputBuffer(inputIndex, 0, info.size,  frameTimeUs, inputEnded ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
        } catch (IllegalStateException ise) {
            Log.e("SurfaceDecoder", "Failed to queue input buffer");
            return false;
        }
        return true;
    }

    /**
     * After stopping the loop, a new thread flushes the codec, seeks the demuxer and lets
     * drainOutput render one frame. This thread is not kept in decoderThread, so stopDecoderThread
     * does not wait for it.
     */
    public synchronized void playSolelyCurrentFrame(long currentPos) {
        // The decode loop is stopped first, so only one thread works the codec and demuxer.
        stopDecoderThread();

        new Thread(new Runnable() {
            @Override
            public void run() {
                MediaCodec decodeCodec = codec;
                if (decodeCodec == null) {
                    Log.e("SurfaceDecoder", "Decoder is not initialized.");
                    return;
                }

                decodeCodec.flush();
                inputEnded = false;
                demuxer.seekToTimeUs(currentPos);

                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                // With the start one second back, a frame is due at its presentation time minus
                // one second from now, so a frame at 400000 µs is shown without sleeping.
                long startDecodeTimeNs = System.nanoTime() - 1000000000;

                if (listener != null)
                    listener.onDecodeStarted(width, height);

                // Passes no sample callback, and drainOutput returns after the first rendered
                // frame.
                drainOutput(decodeCodec, info, startDecodeTimeNs, null);

                if (listener != null)
                    listener.onDecodeEnded();
            }
        }).start();
    }


    /**
     * The loop is stopped before the codec, and codec is cleared first so a thread reading it
     * afterward finds null.
     */
    public void release() {
        stopDecoderThread();

        MediaCodec currentCodec = codec;
        codec = null;
        if (currentCodec != null) {
            currentCodec.stop();
            currentCodec.release();
        }
    }


    /**
     * Returns false and leaves codec unset on any failure. codec is assigned only after start,
     * and the output format is then read from the new codec.
     */
    public synchronized boolean setup(Surface output_surface, ITracksDemuxer demuxer, int trackIdx, SurfaceDecoderListener decoderListener) {
        boolean result = false;
        listener = decoderListener;

        try {
            this.demuxer = demuxer;
            trackIndex = trackIdx;
            outputSurface = output_surface;

            MediaFormat inputFormat = demuxer.getTrackFormat(trackIndex);
            MediaCodec decodeCodec = MediaCodec.createDecoderByType(inputFormat.getString(MediaFormat.KEY_MIME));
            decodeCodec.configure(inputFormat, outputSurface, null, 0);

            decodeCodec.start();

            result = true;
            codec = decodeCodec;
            updateOutputFormat();
        } catch (Exception ex) {
            Log.e("SurfaceDecoder", "Decoder setup failed. " + ex);
        }

        return result;
    }

    //-------------------------------------------
    private class DecodeLoop implements Runnable {
        /**
         * Reads codec once, flushes it, resets inputEnded and takes now as the wall time of
         * presentation time 0. Reading goes on from the demuxer's current position.
         */
        @Override
        public void run() {
            MediaCodec decodeCodec = codec;
            if (decodeCodec == null) {
                Log.e("SurfaceDecoder", "Decoder is not initialized.");
                return;
            }

            if (listener != null)
                listener.onDecodeStarted(width, height);

            try {
                decodeCodec.flush();
                inputEnded = false;
                MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
                long startDecodeTimeNs = System.nanoTime();

                while (Thread.currentThread() == decoderThread) {
                    // Ends at end of stream, when no input can be fed, or when decoderThread no
                    // longer points to this thread.
                    if (!drainOutput(decodeCodec, info, startDecodeTimeNs, listener)) break;
                }
            } catch (Exception ex) {
                // Any exception goes to onDecodeError, and onDecodeEnded still follows.
                Log.e("SurfaceDecoder", "Error in decoder thread. " + ex);
                if (listener != null)
                    listener.onDecodeError(ex.getMessage());
            }

            if (listener != null)
                listener.onDecodeEnded();
        }
    }

    public synchronized void startDecoderThread(){
        stopDecoderThread();
        decoderThread = new Thread(new DecodeLoop());
        decoderThread.start();
    }

    /**
     * Clearing decoderThread tells the loop to end, but the loop checks it only between
     * drainOutput calls, which can block in codec waits and frame sleeps. The join gives up after
     * 1 s, and the old thread may still finish its pass.
     */
    public synchronized  void stopDecoderThread() {
        Thread t = decoderThread;
        if(t == null) return;

        decoderThread = null;
        try {
            t.join(1000);
        } catch (InterruptedException ie) {
            ie.printStackTrace();
        }
    }
}
