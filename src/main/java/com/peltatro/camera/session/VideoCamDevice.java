/*
 * Plays a media file through `MediaPlayer` in place of live camera frames. `open` sets the source,
 * installs listeners and prepares the player synchronously, then records the video's width and
 * height as both the preview size and the picture size. A completion listener restarts playback,
 * so the video loops. `startStreamCapture` directs decoded frames to the caller's
 * `SurfaceTexture`, and `stopStreamCapture` stops and re-prepares the player so it can be started
 * again. The lifecycle methods synchronize on the instance. After `release` the player is null,
 * and they return `INVALID_STATE`.
 */
package com.peltatro.camera.session;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.Surface;

import com.peltatro.camera.capture.HighResCaptureDevice;
import com.peltatro.camera.common.CamErrors;
import com.peltatro.camera.util.CamSize;

import java.io.IOException;

public class VideoCamDevice implements ICamDevice{
	MediaPlayer mediaPlayer = new MediaPlayer();
	Context context;
	CamSize videoSize;
	Uri sourceUri;

	public VideoCamDevice(Context context, Uri sourceUri) {
		this.context = context;
		this.sourceUri = sourceUri;
		mediaPlayer = new MediaPlayer();
	}

	/**
	 * Returns 0 on success. Returns `FAILED_TO_OPEN_CAMERA` if the source cannot be set, and
	 * `NO_CAMERA_DEVICE` if preparing fails.
	 */
	public synchronized int open(CamType camType, CamDeviceListener listener){
		if (mediaPlayer == null)
			return CamErrors.INVALID_STATE;

		try {
			mediaPlayer.setDataSource(context, sourceUri);
		} catch (IOException e) {
			e.printStackTrace();
			return CamErrors.FAILED_TO_OPEN_CAMERA;
		}

		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				try {
					// Restarting inside the completion callback is what makes playback loop. If
					// the player is in the wrong state, the resulting exception is swallowed.
					mediaPlayer.start();
				} catch (IllegalStateException e) {
					//ignored
				}
			}
		});

		mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				return true; //indicate that you handled error and not require onCompletion
			}
		});

		try {
			mediaPlayer.prepare();
		} catch (IOException e) {
			e.printStackTrace();
			return CamErrors.NO_CAMERA_DEVICE;
		}
		// The size is known only after prepare. Before a successful open both size getters return
		// null.
		videoSize = new CamSize(mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
		return 0;
	}

    public boolean captureStillImage(CamSessionParams camParams, CaptureStillImageListener listener) {
		return false;
	}

    public void updateDeviceRotationAngle(int angle) {

	}

    public boolean trigerAutoFocusLock(AutoFocusLockListener listener) {
		return false;
	}

    public CameraFeatures getCameraFeatures() {
		return null;
	}

    public HighResCaptureDevice getHighResCaptureDevice() {
		return null;
	}

    public int getCameraRotation() {
		// The rotation is a fixed 90, independent of the file's orientation.
		return 90;
	}

    public ICamDeviceDirectControl getDirectControl() {
		return null;
	}

    public CamSize getPictureSize() {
		return videoSize;
	}

    public CamSize getPreviewSize() {
		return videoSize;
	}

    public int getFocusState() {
		return 0;
	}

    public boolean isFocused() {
		return true;
	}

    public synchronized void release() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			// Nulling the player makes later `open`, `startStreamCapture` and `stopStreamCapture`
			// calls return `INVALID_STATE` instead of touching a released player.
			mediaPlayer = null;
		}
	}

    public boolean releaseAutoFocusLock(AutoFocusReleaseListener listener) {
		return false;
	}

    public boolean runPreCaptureStillImage(PreCaptureStillImageListener listener) {
		return false;
	}

    public boolean setAutoFocusAreaPos(float x, float y) {
		return false;
	}

    public boolean setDigitalZoomFactor(float zoomFactor) {
		return false;
	}

    public boolean setFlashOff(FlashOffListener listener) {
		return false;
	}

    public boolean setFlashOn(FlashOnListener listener) {
		return false;
	}

    public synchronized int startStreamCapture(SurfaceTexture sTexture, CamSessionParams camParams) {
		if (mediaPlayer == null)
			return CamErrors.INVALID_STATE;
		// A new `Surface` wraps the texture on every start.
		mediaPlayer.setSurface(new Surface(sTexture));
		mediaPlayer.start();
		return 0;
	}

    public synchronized int stopStreamCapture() {
		if (mediaPlayer == null)
			return CamErrors.INVALID_STATE;
		mediaPlayer.stop();
		// A stopped player starts again only after a new prepare.
		try {
			mediaPlayer.prepare();
		} catch (IOException e) {
			e.printStackTrace();
			return CamErrors.NO_CAMERA_DEVICE;
		}
		return 0;
	}
}
