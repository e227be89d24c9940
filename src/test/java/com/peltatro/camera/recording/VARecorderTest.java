/*
 * Exercises the recording pipeline piece by piece: VARecorder writing microphone audio into an MP4
 * file, MuxerTracksHandler facing a stream muxer that cannot start or cannot be switched to, the
 * VP8 format profile, and AudioRecordWrapper running again after a failed run. Failing muxers are
 * built over a symbolic link to /dev/full, so their files open but every write fails. Codecs are
 * created and started through startedEncoder. Listener results are gathered in arrays, lists and
 * latches because the callbacks may run on other threads.
 */
package com.peltatro.camera.recording;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class VARecorderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** As the video ring writer starts it: AAC + AVC profiles into an MP4 muxer. */
    @Test
    public void startRecordsMicrophoneIntoMp4Muxer() throws Exception {
        File out = new File(tmp.getRoot(), "rec.mp4");
        CountDownLatch started = new CountDownLatch(1);
        CountDownLatch stopped = new CountDownLatch(1);
        // Holds the last error code from the listener; it is an array because the anonymous class
        // can capture only effectively final locals, and 0 means no error arrived.
        int[] errors = new int[1];
        VARecorder recorder = new VARecorder(RuntimeEnvironment.getApplication());
        recorder.addListener(new VARecorder.VARecorderListener() {
            @Override public void onRecordingStarted(Surface videoSurface) { started.countDown(); }
            @Override public void onRecordingStopped(int success, Bitmap lastFrame) { stopped.countDown(); }
            @Override public void onRecordingError(int errorCode) { errors[0] = errorCode; }
            @Override public void onRecordingPleasedToPause(boolean video) { }
            @Override public void onRecordingPleasedToResume(boolean video) { }
            @Override public void onVideoEncoderSurfaceReady(Surface surface) { }
            @Override public void onRecordSizeLimitReached(long fileSize) { }
            @Override public void onRecordTimeLimitReached(long timeMS) { }
        });

        // start must return ERR_SUCCESS and then report onRecordingStarted within 2 s; the later
        // tests reuse the same profile arguments.
        int result = recorder.start(new Mp4FileMuxer(out.getAbsolutePath(), 0),
                new AudioSettingsProfile.AacFactory().createProfile(48000, 2, 128000),
                new VideoSettingsProfile.AvcFactory().createProfile(854, 480, 1000000, 30, 1));
        assertEquals(VARecorder.ERR_SUCCESS, result);
        assertTrue(started.await(2, TimeUnit.SECONDS));

        // Once the muxer runs, the microphone feeds the audio encoder and its output reaches the file.
        long deadline = System.currentTimeMillis() + 3000;
        // Polls every 50 ms for at most 3 s until the file has any bytes; the length check after
        // stopSync is the real assertion, and this loop only gives the encoders time.
        while (out.length() == 0 && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
        }
        // stopSync must be followed by onRecordingStopped within 1 s, with no onRecordingError in
        // the meantime.
        recorder.stopSync();
        assertTrue(stopped.await(1, TimeUnit.SECONDS));
        assertTrue(out.length() > 0);
        assertEquals(0, errors[0]);
    }

    /**
     * Creates an encoder for the format's MIME type, configures it for encoding with no surface
     * and no crypto, and starts it, so input buffers can be dequeued at once.
     */
    private static MediaCodec startedEncoder(MediaFormat format) throws Exception {
        MediaCodec codec = MediaCodec.createEncoderByType(format.getString(MediaFormat.KEY_MIME));
        codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        codec.start();
        return codec;
    }

    /** The muxer's disk is full, so its header cannot be written and it never starts running. */
    @Test
    public void handlerWithoutARunningMuxerReturnsBuffersAndStops() throws Exception {
        MediaFormat audioFormat = new AudioSettingsProfile.AacFactory().createProfile(48000, 2, 128000).getMediaFormat();
        MediaCodec audio = startedEncoder(audioFormat);
        MediaFormat videoFormat = new VideoSettingsProfile.AvcFactory().createProfile(854, 480, 1000000, 30, 1).getMediaFormat(true);
        File full = new File(tmp.getRoot(), "rec.stream");
        Files.createSymbolicLink(full.toPath(), Paths.get("/dev/full"));
        int[] muxerStops = new int[1];
        MuxerTracksHandler handler = new MuxerTracksHandler();
        // The subclass counts stop calls so the test can check that the handler stops its muxer
        // exactly once.
        handler.setTracksMuxer(new StreamFileMuxer(full.getPath()) {
            @Override public int stop() { muxerStops[0]++; return super.stop(); }
        });
        handler.addTrack(startedEncoder(videoFormat), videoFormat);
        handler.addTrack(audio, audioFormat);
        // start returns success although the muxer's header write fails.
        assertEquals(VARecorder.ERR_SUCCESS, handler.start());

        // The audio output drained meanwhile goes back to the codec, which keeps taking input.
        for (int i = 0; i < 30; i++) {
            // Each dequeue waits up to 1 s; the 30 inputs carry 16 bytes each, at 0, 1000, …
            // 29,000 us.
            int index = audio.dequeueInputBuffer(1000000);
            assertTrue(index >= 0);
            audio.queueInputBuffer(index, 0, 16, i * 1000L, 0);
        }
        handler.stop();
        assertEquals(1, muxerStops[0]);
    }

    @Test
    public void failedMuxerSwitchKeepsTheTrackIndices() throws Exception {
        MediaFormat audioFormat = new AudioSettingsProfile.AacFactory().createProfile(48000, 2, 128000).getMediaFormat();
        MuxerTracksHandler handler = new MuxerTracksHandler();
        // This overload places the track at index 1; the codec is created but never configured.
        handler.addTrack(MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC), audioFormat, 1);
        handler.setTracksMuxer(new StreamFileMuxer(new File(tmp.getRoot(), "old.stream").getPath()));

        // The new file is on a full disk, so its header cannot be written and it does not start.
        File full = new File(tmp.getRoot(), "new.stream");
        Files.createSymbolicLink(full.toPath(), Paths.get("/dev/full"));
        StreamFileMuxer newMuxer = new StreamFileMuxer(full.getPath());
        // The switch returns the new muxer's start error, 131074, the same code
        // StreamFileMuxer.start gives over /dev/full, and the track keeps index 1.
        assertEquals(131074, handler.switchMuxer(newMuxer));
        assertEquals(1, handler.tracks.get(0).trackIndex);
        // The test stops the new muxer itself so its file is closed.
        newMuxer.stop();
    }

    @Test
    public void vp8FormatCarriesNoAvcProfile() {
        MediaFormat format = new VideoSettingsProfile.Vp8Factory().createProfile(854, 480, 1000000, 30, 1).getMediaFormat(true);
        // A VP8 format must set neither profile nor level.
        assertFalse(format.containsKey(MediaFormat.KEY_PROFILE));
        assertFalse(format.containsKey(MediaFormat.KEY_LEVEL));
    }

    /** A first run fails as the microphone reports an error; a paused second run goes on. */
    @Test
    public void audioRecorderRestartsAfterAFailure() throws Exception {
        MediaFormat audioFormat = new AudioSettingsProfile.AacFactory().createProfile(48000, 2, 128000).getMediaFormat();
        // Every read reports ERROR_DEAD_OBJECT, so the first run ends with onAudioStopped and the
        // reason ERR_AUDIO_UNABLE_TO_ENCODE_DATA.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override public int readInDirectBuffer(ByteBuffer buffer, int size, boolean blocking) {
                return AudioRecord.ERROR_DEAD_OBJECT;
            }
        });
        List<Integer> stops = new ArrayList<>();
        CountDownLatch failed = new CountDownLatch(1);
        AudioRecordWrapper mic = new AudioRecordWrapper(48000);
        mic.setListener(new AudioRecordWrapper.AudioRecordWrapperListener() {
            @Override public void onAudioStarted() { }
            @Override public void onAudioStopped(int reason) { stops.add(reason); failed.countDown(); }
            @Override public void onAudioError(int error) { }
        });
        mic.setupRecordingMic(startedEncoder(audioFormat), true);
        assertTrue(mic.start());
        assertTrue(failed.await(2, TimeUnit.SECONDS));
        // This stop adds no second report: at the end, stops holds exactly one entry per run.
        mic.stop();

        // Reads go back to Robolectric's own source for the second run.
        ShadowAudioRecord.clearSource();
        // pause comes before the second setup; that run must stay up for 500 ms and then stop with
        // ERR_SUCCESS.
        mic.pause();
        mic.setupRecordingMic(startedEncoder(audioFormat), true);
        assertTrue(mic.start());
        Thread.sleep(500);
        mic.stop();
        assertEquals(2, stops.size());
        assertEquals(AudioRecordWrapper.ERR_AUDIO_UNABLE_TO_ENCODE_DATA, (int) stops.get(0));
        assertEquals(AudioRecordWrapper.ERR_SUCCESS, (int) stops.get(1));
    }
}
