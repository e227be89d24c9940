/*
 * Writes one stream file with StreamFileMuxer before each test and reads it back through the
 * demuxer, the reader and both decoders, checking formats, samples, key-frame seeking and
 * playback-relative times. For each index the fixture writes one video frame and then one audio
 * sample, so the file holds 60 samples in that order, with key frames at video indices 0, 10 and
 * 20. Other tests build muxers or a writer over a missing directory, a link to /dev/full or a
 * shortened index file, and check the error codes and what still works. Tests that need a ready
 * demuxer go through setUpDemuxer, which waits for the setup callback.
 */
package com.peltatro.camera.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import com.wemsoftc.video.stream.FbStreamFileHeader;
import com.wemsoftc.video.stream.FbTrackInfo;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Stream file written by StreamFileMuxer: 30 video frames at i*100 ms + 20 ms, a key frame every
 * 10 frames, each followed by an audio sample at i*100 ms.
 */
@RunWith(RobolectricTestRunner.class)
public class StreamFileTest {
    /**
     * Samples per track; indices run 0 to 29, so the last video frame is at 2,920,000 us and the
     * last audio sample at 2,900,000 us.
     */
    private static final int SAMPLES = 30;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Absolute path of the fixture file, fresh for each test because TemporaryFolder gives every
     * test its own root; the index file sits beside it with the suffix _.idx.
     */
    private String path;

    /**
     * Audio presentation time in microseconds: index 3 gives 300,000 us, which is 300 ms.
     */
    private static long audioTime(int i) {
        return i * 100000L;
    }

    /**
     * Video frames trail the audio sample of the same index by 20 ms, so video index 0 at 20,000
     * us is the latest first sample and becomes playback time zero.
     */
    private static long videoTime(int i) {
        return i * 100000L + 20000L;
    }

    /**
     * Payload length (100 + i) and contents differ per track and index, so a sample read back from
     * the wrong position fails the equality check; track 1, index 20 gives 120 bytes counting up
     * from 84.
     */
    private static ByteBuffer payload(int track, int i) {
        byte[] data = new byte[100 + i];
        for (int b = 0; b < data.length; b++) {
            data[b] = (byte) (track * 64 + i + b);
        }
        return ByteBuffer.wrap(data);
    }

    /**
     * Track indices follow addTrack order, audio 0 then video 1, and every writeSample call below
     * uses those indices.
     */
    @Before
    public void writeStreamFile() throws Exception {
        path = tmp.newFile("rec.stream").getAbsolutePath();
        MediaFormat audio = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2);
        // The demuxer test expects these csd-0 bytes back unchanged.
        audio.setByteBuffer("csd-0", ByteBuffer.wrap(new byte[]{0x11, (byte) 0x90}));
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240);
        video.setFloat(MediaFormat.KEY_I_FRAME_INTERVAL, 1.5f);
        // As the recorder's encoder format has it; a decoder reads it from its output format.
        video.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);

        StreamFileMuxer muxer = new StreamFileMuxer(path);
        assertEquals(0, muxer.setup());
        assertEquals(0, muxer.addTrack(audio, false));
        assertEquals(1, muxer.addTrack(video, true));
        assertEquals(0, muxer.start());
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        for (int i = 0; i < SAMPLES; i++) {
            ByteBuffer v = payload(1, i);
            // One BufferInfo is reused for both tracks; set overwrites offset, size, time and
            // flags, so each write sees only its own values.
            info.set(0, v.remaining(), videoTime(i), i % 10 == 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            muxer.writeSample(1, v, info, true);
            ByteBuffer a = payload(0, i);
            info.set(0, a.remaining(), audioTime(i), 0);
            muxer.writeSample(0, a, info, false);
        }
        // The writer thread drains the queue after each notification.
        Thread.sleep(300);
        // Every test starts from this file, so stop must succeed here.
        assertEquals(0, muxer.stop());
    }

    /**
     * Checks one read-back sample against what the fixture wrote for that track and index;
     * ByteBuffer equality compares only the remaining bytes, so mData must be positioned at the
     * start of its payload.
     */
    private static void assertSample(StreamBufferRef ref, int track, int i) {
        assertEquals(track, ref.mTrackID);
        assertEquals(track == 1, ref.isVideo());
        assertEquals(track == 0 ? audioTime(i) : videoTime(i), ref.mInfo.presentationTimeUs);
        assertEquals(track == 1 && i % 10 == 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0, ref.mInfo.flags);
        assertEquals(payload(track, i), ref.mData);
    }

    @Test
    public void demuxerReadsBackFormatsSamplesAndKeyFrameIndex() throws Exception {
        // The dates are 0 and 3000 ms after the epoch.
        StreamFileDemuxer demuxer = new StreamFileDemuxer(path, new Date(0), new Date(3000));
        assertEquals(2, demuxer.getTracksCount());
        MediaFormat audio = demuxer.getTrackFormat(0);
        assertEquals(MediaFormat.MIMETYPE_AUDIO_AAC, audio.getString(MediaFormat.KEY_MIME));
        assertEquals(48000, audio.getInteger(MediaFormat.KEY_SAMPLE_RATE));
        assertEquals(ByteBuffer.wrap(new byte[]{0x11, (byte) 0x90}), audio.getByteBuffer("csd-0"));
        MediaFormat video = demuxer.getTrackFormat(1);
        assertEquals(320, video.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(1.5f, video.getFloat(MediaFormat.KEY_I_FRAME_INTERVAL), 0f);

        // Raw reads come back in file order, the video sample before the audio sample for each
        // index, and null after the 60th.
        for (int i = 0; i < SAMPLES; i++) {
            assertSample(demuxer.readNextRawSample(), 1, i);
            assertSample(demuxer.readNextRawSample(), 0, i);
        }
        assertNull(demuxer.readNextRawSample());
        demuxer.release();

        // The index sends a time to the first key frame at or after it.
        StreamFileReader reader = new StreamFileReader(path);
        // videoTime(15) is 1,520,000 us; the next key frame is frame 20 at 2,020,000 us, and it is
        // read before the audio sample written after it.
        reader.seekToTime(videoTime(15));
        StreamFileReader.TrackSample sample = reader.readNextSample();
        assertEquals(1, sample.getSampleTrackId());
        assertEquals(videoTime(20), sample.getSampleTime());
        reader.release();
    }

    /** A demuxer over the whole recording whose reader has reported it ready. */
    private StreamFileDemuxer setUpDemuxer() throws Exception {
        StreamFileDemuxer demuxer = new StreamFileDemuxer(path, new Date(0), new Date(3000));
        CountDownLatch ready = new CountDownLatch(1);
        // setup gets true and a listener taking the track count and duration; the latch is
        // released from that callback, which may run on another thread.
        assertTrue(demuxer.setup(true, (tracks, durationUs) -> ready.countDown()));
        assertTrue(ready.await(2, TimeUnit.SECONDS));
        return demuxer;
    }

    @Test
    public void demuxerSeeksToKeyFrame() throws Exception {
        StreamFileDemuxer demuxer = setUpDemuxer();

        // Playback starts at the latest first sample of the tracks, the video key frame at 20 ms.
        assertEquals(0, demuxer.getCurrentPlaybackTimeUs());
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        ByteBuffer buffer = ByteBuffer.allocate(1024);
        // The first video read is the key frame written at 20,000 us, reported as 0 because times
        // count from the playback start.
        assertTrue(demuxer.readSample(1, info, buffer));
        assertEquals(0, info.presentationTimeUs);
        assertEquals(MediaCodec.BUFFER_FLAG_KEY_FRAME, info.flags);

        // Times are relative to that start; 1.25 s lands on the key frame of frame 20.
        demuxer.seekToTimeUs(1250000);
        buffer.clear();
        assertTrue(demuxer.readSample(1, info, buffer));
        assertEquals(MediaCodec.BUFFER_FLAG_KEY_FRAME, info.flags);
        // Worked through: 1,250,000 us after the start is 1,270,000 us in file time, frame 20 lies
        // at 2,020,000 us, and the read reports 2,020,000 − 20,000 − 1,250,000 = 750,000 us, so
        // sample times count from the seek position.
        assertEquals(videoTime(20) - videoTime(0) - 1250000, info.presentationTimeUs);
        assertEquals(payload(1, 20), buffer);
        // Playback time counts from the start alone: 2,000,000 us.
        assertEquals(videoTime(20) - videoTime(0), demuxer.getCurrentPlaybackTimeUs());
        buffer.clear();
        assertTrue(demuxer.readSample(0, info, buffer));
        // The audio sample of index 20, at 2,000,000 us, reads as 2,000,000 − 20,000 − 1,250,000 =
        // 730,000 us.
        assertEquals(audioTime(20) - videoTime(0) - 1250000, info.presentationTimeUs);
        assertNotNull(demuxer.getTrackFormat(0));
        demuxer.release();
    }

    @Test
    public void muxerStopsAfterAFailedSetup() {
        // The parent directory does not exist, so setup fails with 131077; stop must still return
        // 0, both times.
        StreamFileMuxer muxer = new StreamFileMuxer(new File(tmp.getRoot(), "missing/rec.stream").getPath());
        assertEquals(131077, muxer.setup());
        assertEquals(0, muxer.stop());
        assertEquals(0, muxer.stop());
    }

    /** A full disk: the data file is /dev/full, which refuses every write. */
    @Test
    public void muxerReportsFailedWrites() throws Exception {
        File full = new File(tmp.getRoot(), "full.stream");
        // /dev/full opens normally but fails every write with a no-space error, so the muxer can
        // open its file and then fail on writing.
        Files.createSymbolicLink(full.toPath(), Paths.get("/dev/full"));
        StreamFileMuxer muxer = new StreamFileMuxer(full.getPath());
        assertEquals(0, muxer.setup());
        muxer.addTrack(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 48000, 2), false);
        // start reports 131074, yet the test keeps writing to see how later samples are reported.
        assertEquals(131074, muxer.start());

        // A sample lost by the writer thread is reported by a following writeSample.
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        int result = 0;
        // Up to 40 samples, 50 ms apart, give the writer thread about 2 s to fail; the loop ends
        // at the first nonzero result, which must be 131073.
        for (int i = 0; i < 40 && result == 0; i++) {
            ByteBuffer a = payload(0, i);
            info.set(0, a.remaining(), audioTime(i), 0);
            result = muxer.writeSample(0, a, info, false);
            Thread.sleep(50);
        }
        assertEquals(131073, result);
        muxer.stop();
    }

    @Test
    public void writerListsOnlyTheParametersItStores() throws Exception {
        String params = tmp.newFile("params.stream").getAbsolutePath();
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 320, 240);
        video.setLong(MediaFormat.KEY_DURATION, 3000000L); // no long values in the stream format
        // createVideoFormat sets mime, width and height; with the long duration added, only those
        // three may reach the header.
        StreamFileWriter writer = new StreamFileWriter(params);
        writer.addTrack(video, true);
        writer.start();
        writer.release();

        ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(Paths.get(params)));
        // The file starts with a 4-byte header length followed by that many bytes of FlatBuffers
        // header; slicing at the current position and limiting to that length hands the parser the
        // header alone.
        int headerSize = file.getInt();
        FbTrackInfo track = FbStreamFileHeader.getRootAsFbStreamFileHeader(
                (ByteBuffer) file.slice().limit(headerSize)).tracks(0);
        // Every listed parameter has a key, so a value that is not stored leaves no keyless entry
        // behind.
        assertEquals(3, track.mediaParamsLength());
        for (int i = 0; i < track.mediaParamsLength(); i++) {
            assertNotNull(track.mediaParams(i).key());
        }
    }

    /** As after an interrupted recording: the last index entry is cut short. */
    @Test
    public void readerKeepsTheIndexBeforeATruncatedEntry() throws Exception {
        // After the last 3 bytes are cut, the entries before the cut must still serve seeks:
        // 520,000 us goes to the key frame at 1,020,000 us.
        try (RandomAccessFile index = new RandomAccessFile(path + "_.idx", "rw")) {
            index.setLength(index.length() - 3);
        }
        StreamFileReader reader = new StreamFileReader(path);
        reader.seekToTime(videoTime(5));
        assertEquals(videoTime(10), reader.readNextSample().getSampleTime());
        reader.release();
    }

    @Test
    public void surfaceDecoderShowsTheWholeTrack() throws Exception {
        StreamFileDemuxer demuxer = setUpDemuxer();

        int[] size = new int[2];
        long[] lastFrameUs = {-1};
        CountDownLatch ended = new CountDownLatch(1);
        SurfaceDecoder decoder = new SurfaceDecoder();
        // No output surface is given; the listener keeps the size reported at start and the time
        // of the last nonempty frame, so an empty end-of-stream buffer cannot overwrite it.
        assertTrue(decoder.setup(null, demuxer, 1, new SurfaceDecoder.SurfaceDecoderListener() {
            @Override public void onDecodeStarted(int outputWidth, int outputHeight) {
                size[0] = outputWidth;
                size[1] = outputHeight;
            }
            @Override public void onDecodeEnded() { ended.countDown(); }
            @Override public void onDecodeError(String description) { }
            @Override public void onDecodedSampleComplete(MediaCodec.BufferInfo sample, ByteBuffer data,
                                                          int pictureWidth, int pictureHeight, int stride, int sampleMode) {
                if (sample.size > 0) lastFrameUs[0] = sample.presentationTimeUs;
            }
        }));
        decoder.startDecoderThread();
        // Allows up to 6 s for the 30 frames; ended is counted down by the decoder's callback.
        assertTrue(ended.await(6, TimeUnit.SECONDS));

        // The size is known at the start, and the frame still in the codec at the end is shown.
        assertEquals(320, size[0]);
        assertEquals(240, size[1]);
        // Last frame: 2,920,000 − 20,000 = 2,900,000 us in playback time.
        assertEquals(videoTime(SAMPLES - 1) - videoTime(0), lastFrameUs[0]);
        decoder.release();
        demuxer.release();
    }

    @Test
    public void soundDecoderPlaysTheWholeTrack() throws Exception {
        StreamFileDemuxer demuxer = setUpDemuxer();

        long[] lastSampleUs = {-1};
        CountDownLatch ended = new CountDownLatch(1);
        SoundDecoder decoder = new SoundDecoder();
        // Track 0 is the audio track; the sound decoder is given the application context.
        assertTrue(decoder.setup(RuntimeEnvironment.getApplication(), demuxer, 0, new SoundDecoder.SoundPlayerListener() {
            @Override public void onDecodeStarted() { }
            @Override public void onDecodeEnded() { ended.countDown(); }
            @Override public void onDecodedSampleCoplete(MediaCodec.BufferInfo info, ByteBuffer buffer) {
                if (info.size > 0) lastSampleUs[0] = info.presentationTimeUs;
            }
        }));
        decoder.startDecoderThread();
        // Audio times also count from the video start: the last sample gives 2,900,000 − 20,000 =
        // 2,880,000 us.
        assertTrue(ended.await(6, TimeUnit.SECONDS));

        // The sample still in the codec at the end of the track is played too.
        assertEquals(audioTime(SAMPLES - 1) - videoTime(0), lastSampleUs[0]);
        decoder.release();
        demuxer.release();
    }
}
