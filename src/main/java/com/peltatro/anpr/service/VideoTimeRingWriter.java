/*
 * Records camera video into a rolling series of MP4 files in a configured folder. start stores the
 * device parameters, camera session and context, then startNewRecording trims the folder and
 * launches a VideoFileWriter, whose run method builds the recorder on its own thread and feeds it
 * from the camera session. When a recorder hits its time or size limit, it starts a fresh writer.
 * Once that writer reports it has started, switchWriter stops the previous recorder and makes the
 * new one current. The recording flag, currentWriter and the stored parameters are shared between
 * the caller and these worker threads.
 */
package com.peltatro.anpr.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.util.Log;
import android.view.Surface;

import com.peltatro.anpr.api.AnprErrors;
import com.peltatro.anpr.api.DeviceParams;
import com.peltatro.anpr.utils.FolderHelper;
import com.peltatro.anpr.utils.VideoFileDescriptor;
import com.peltatro.camera.recording.AudioSettingsProfile;
import com.peltatro.camera.recording.Mp4FileMuxer;
import com.peltatro.camera.recording.VARecorder;
import com.peltatro.camera.recording.VideoSettingsProfile;
import com.peltatro.camera.session.CamSession;
import com.peltatro.camera.util.VideoUtils;

//
// Writes video file in a round robin
//

@SuppressWarnings("FieldCanBeLocal")
public class VideoTimeRingWriter
{
  /**
   * Candidate audio profiles, indexed by the audio profile id from the device parameters; an
   * out-of-range id falls back to the first entry.
   */
  public final static AudioSettingsProfile[] AUDIO_PROFILES = new AudioSettingsProfile[] {
      new AudioSettingsProfile.AacFactory().createProfile(48000, 2, 192000),
      new AudioSettingsProfile.AacFactory().createProfile(48000, 2, 164000),
      new AudioSettingsProfile.AacFactory().createProfile(48000, 2, 128000),
  };

  /**
   * Candidate video profiles, indexed the same way as the audio ones; the selected entry's bitrate
   * also sets the storage budget in ensureStorageSpace.
   */
  public final static VideoSettingsProfile[] VIDEO_PROFILES = new VideoSettingsProfile[] {
      new VideoSettingsProfile.AvcFactory().createProfile(1920, 1080, 17500000, 60, 1), // Max video encoding capability
      new VideoSettingsProfile.AvcFactory().createProfile(1280, 720, 7000000, 60, 1), // First fallback profile
      new VideoSettingsProfile.AvcFactory().createProfile(854, 480, 1000000, 60, 1), // Second fallback profile
  };

  private DeviceParams deviceParams;
  private CamSession camSession;
  private Context context;
  /**
   * Set true only when a recorder reports it has started, and false on stop or a recording error,
   * so it can lag behind start returning.
   */
  private volatile boolean recording = false;
  /**
   * Both ids are reloaded from the device parameters before each new file, so a changed id takes
   * effect at the next file rotation.
   */
  private int audioProfileId = 0;
  private int videoProfileId = 0;
  /**
   * The writer whose recorder is live; switchWriter replaces it only after the next writer has
   * started.
   */
  private VideoFileWriter currentWriter;
  private Object lock = new Object();

  // Start recording using current settings
  @SuppressWarnings("RedundantIfStatement")
  private boolean startNewRecording()
  {
    Log.d("VideoTimeRingWriter", "begin new video recording...");

    if (deviceParams == null) {
      Log.e("VideoTimeRingWriter", "invalid video params.");
      return false;
    }

    VideoFileDescriptor videoFileDescriptor = new VideoFileDescriptor(context,
        deviceParams.propVideoFolderName().value(), "Video_%s.mp4");
    long maxVideoFileLengthSecs = deviceParams.propMaxVideoFileLengthSec().value();

    audioProfileId = deviceParams.propAudioRecProfileId().value();
    videoProfileId = deviceParams.propVideoRecProfileId().value();

    // Trimming runs before the writer starts and after the profile ids are loaded, so the budget
    // follows the new file's bitrate.
    if (!ensureStorageSpace(videoFileDescriptor.getStorageDir().getAbsolutePath())) {
      Log.e("VideoTimeRingWriter", "Not enough space to record video.");
      return false;
    }

    // The writer sets itself up on its own thread, so returning true means only that setup was
    // launched, not that recording began.
    VideoFileWriter writer = new VideoFileWriter(videoFileDescriptor, maxVideoFileLengthSecs);
    writer.startWriting();
    return true;
  }

  // Makes sure that total video file size will fit into the desired storage (SD card) size.
  private boolean ensureStorageSpace(String videoDir)
  {
    if (deviceParams == null) {
      Log.e("VideoTimeRingWriter", "invalid video params.");
      return false;
    }

    if (deviceParams.propMaxVideoFileLengthSec().value() < 0) {
      Log.e("VideoTimeRingWriter", "invalid video file params.");
      return false;
    }

    int storageOverheadFactor = 1; // no overhead for now
    int videoFileSize =
        storageOverheadFactor * (currentVideoProfile().getBitrate() / 8);

    // The budget leaves room for one more file: (total length minus one file length) seconds at
    // bitrate/8 bytes per second. For example, a 3600 s total, 60 s files and the 17500000 profile
    // give 3540 * 2187500 = 7743750000 bytes. The long cast on the difference makes the product
    // 64-bit.
    long maxStorageSize =
        (long) (deviceParams.propTotalVideoStorageLengthSec().value() -
            deviceParams.propMaxVideoFileLengthSec().value()) * (currentVideoProfile().getBitrate() / 8);

    // A total shorter than one file gives a negative budget, and the recording does not start.
    if (maxStorageSize < 0) {
      Log.e("VideoTimeRingWriter", "Invalid storage configuration");
      return false;
    }

    long currVideoStorageSize = FolderHelper.getStorageSize(videoDir, false);
    // Deletes the oldest file and re-measures until the folder fits. If a deletion fails, the loop
    // ends and the result rests only on the free-space check below.
    while (currVideoStorageSize > maxStorageSize) {
      if (!FolderHelper.removeOldestFile(videoDir)) {
        Log.e("VideoTimeRingWriter", "Cannot free storage");
        break;
      }
      currVideoStorageSize = FolderHelper.getStorageSize(videoDir, false);
    }

    long freeSpace = FolderHelper.getFreeStorageSpaceBytes();

    if (freeSpace <= 0) {
      Log.e("VideoTimeRingWriter", "Storage is not available");
      return false;
    }

    return true;
  }

  private AudioSettingsProfile currentAudioProfile()
  {
    // Example: an id of 3 or -1 both give AUDIO_PROFILES[0]; currentVideoProfile applies the same
    // rule.
    if (audioProfileId < 0 || audioProfileId >= AUDIO_PROFILES.length) {
      return AUDIO_PROFILES[0];
    }

    return AUDIO_PROFILES[audioProfileId];
  }

  private VideoSettingsProfile currentVideoProfile()
  {
    if (videoProfileId < 0 || videoProfileId >= VIDEO_PROFILES.length) {
      return VIDEO_PROFILES[0];
    }

    return VIDEO_PROFILES[videoProfileId];
  }

  private void switchWriter(final VideoFileWriter writer)
  {
    // Stopping the old recorder runs off the calling listener thread; currentWriter is replaced
    // only after that stop call returns.
    new Thread(new Runnable() {
      @Override
      public void run() {
        if (currentWriter != null) {
          currentWriter.stopRecorder();
        }

        currentWriter = writer;
      }
    }).start();
  }

  // Starting may delete old video files first, so it can take significant time.
  public int start(Context context, DeviceParams params, CamSession camSession)
  {
    // All three fields must be set before startNewRecording reads them. Returns 0 on success, or
    // FAILED_TO_START_VIDEO_RECORDING if parameters are missing or the storage checks fail.
    deviceParams = params;
    this.camSession = camSession;
    this.context = context;
    if (!startNewRecording()) {
      return AnprErrors.FAILED_TO_START_VIDEO_RECORDING;
    }

    return 0;
  }

  public int stop()
  {
    if (currentWriter != null) {
      currentWriter.stopRecorder();
    }
    recording = false;

    return 0;
  }

  public boolean isRunning()
  {
    return recording;
  }

  // Multithreaded video file writer
  private class VideoFileWriter implements Runnable, VARecorder.VARecorderListener
  {

    private VideoFileDescriptor descriptor;
    private Mp4FileMuxer muxer;
    /**
     * Created in run, so it stays null until the writer thread reaches that point; stopRecorder
     * checks for this.
     */
    private VARecorder recorder;
    private AnprVideoRecSubRenderer renderer;
    private long maxLengthSec;

    public VideoFileWriter(VideoFileDescriptor descriptor, long maxLengthSec)
    {
      this.descriptor = descriptor;
      this.maxLengthSec = maxLengthSec;
    }

    public int startWriting()
    {
      Log.d("VideoTimeRingWriter", "Start new video file writer...");

      Thread t = new Thread(this);
      t.start();

      return 0;
    }

    public int stopRecorder()
    {
      if (recorder != null) {
        recorder.stop();
      }

      return 0;
    }

    // VARecorderListener interface implementation
    @Override
    public void onRecordingError(int error)
    {
      // On error, the flag is cleared, the recorder is stopped and its encoder surface is detached
      // from the camera session; no new file is started.
      Log.e("VideoTimeRingWriter", String.format("Recording error: 0x%x", error));

      recording = false;
      recorder.stop();
      if (camSession != null) {
        camSession.removePreviewSurface(recorder.getVideoCodecSurface(), renderer);
      }
    }

    @Override
    public void onRecordSizeLimitReached(long sizeBytes)
    {
      // Starts the next file while this one keeps recording; this writer's recorder is stopped
      // only when the new one reports started.
      startNewRecording();
    }

    @Override
    public void onRecordTimeLimitReached(long durationMs)
    {
      startNewRecording();
    }

    @Override
    public void onVideoEncoderSurfaceReady(Surface surface)
    {
    }

    @Override
    public void onRecordingStopped(int reason, Bitmap thumbSample)
    {
      if (camSession != null) {
        // Removes the encoder surface and renderer from the camera session once the recorder
        // reports it stopped.
        camSession.removePreviewSurface(recorder.getVideoCodecSurface(), renderer);
      }
    }


    @Override
    public void onRecordingPleasedToPause(boolean boolParam)
    {
    }

    @Override
    public void onRecordingPleasedToResume(boolean boolPara)
    {
    }

    @Override
    public void onRecordingStarted(Surface surface)
    {
      recording = true;
      // The first writer after start finds currentWriter null and is switched in. A later writer
      // triggers switchWriter, which stops the previous recorder.
      if (currentWriter != this) {
        switchWriter(this);
      }
    }
    // end of VARecorderListener interface


    @Override
    public void run()
    {

      // Everything below runs on the writer's own thread: the muxer targets the descriptor's file
      // path, and the renderer is bound to the shared camera session.
      muxer = new Mp4FileMuxer(descriptor.getFilePath(), 0);
      recorder = new VARecorder(context);
      renderer = new AnprVideoRecSubRenderer(camSession);

      // Set audio and video profiles
      AudioSettingsProfile currentAudioProfile = currentAudioProfile();
      VideoSettingsProfile currentVideoProfile = currentVideoProfile();

      recorder.addListener(this);
      // Seconds are converted to milliseconds; for example, 60 s becomes 60000 ms, and reaching it
      // calls onRecordTimeLimitReached.
      recorder.setMaxRecordingTimeMs(
          deviceParams.propMaxVideoFileLengthSec().value()*1000);

      int result = recorder.start(muxer, currentAudioProfile, currentVideoProfile);
      // On a nonzero result, the thread exits without attaching the encoder surface to the camera
      // session.
      if (result != 0) {
        Log.e("VideoTimeRingWriter", "Failed to setup video recording");
        return;
      }

      Surface videoEncoderSurface = recorder.getVideoCodecSurface();

      // The camera session feeds the encoder surface at the selected profile's size, rotated to
      // the closest landscape orientation for the context.
      if (camSession != null) {
        Point size = currentVideoProfile().getDesiredVideoSize();
        int rotation = VideoUtils.getClosestLandscapeType(context);

        camSession.addPreviewSurface(
            videoEncoderSurface, size.x, size.y, rotation, renderer, null);
      }
    }
  }
}
