/*
 * Holds a fixed set of video encoder settings: size, bitrate, frame rate, key-frame interval and
 * MIME type. The constructor is private, so profiles are made only through the nested factories,
 * one for AVC and one for VP8. getMediaFormat turns the settings into a MediaFormat for an encoder
 * fed through its input surface.
 */
package com.peltatro.camera.recording;

import android.graphics.Point;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;

public class VideoSettingsProfile {

	public interface IFactory{
		VideoSettingsProfile createProfile(int width, int height, int bitRate, int frameRate, int iFrameIntervalSecs);
	}

	/**
	 * Creates profiles with the AVC MIME type, which also gets the profile and level keys in
	 * getMediaFormat.
	 */
	public static class AvcFactory implements IFactory{
		@Override
		public VideoSettingsProfile createProfile(int width, int height, int bitRate, int frameRate, int iFrameIntervalSecs) {
			return new VideoSettingsProfile(width, height, bitRate, frameRate, iFrameIntervalSecs,
					MediaFormat.MIMETYPE_VIDEO_AVC);
		}
	}

	public static class Vp8Factory implements IFactory{
		@Override
		public VideoSettingsProfile createProfile(int width, int height, int bitRate, int frameRate, int iFrameIntervalSecs) {
			// Same value as MediaFormat.MIMETYPE_VIDEO_VP8, written as a literal.
			return new VideoSettingsProfile(width, height, bitRate, frameRate, iFrameIntervalSecs,
					"video/x-vnd.on2.vp8");
		}
	}
	
	/**
	 * x is the width and y the height as given; the getter returns this same Point, so a caller
	 * that changes it changes the profile.
	 */
	private final Point desiredVideoSize;
	private final int bitrate;
	private final int frameRate;
	/**
	 * Seconds between key frames, passed to the encoder as KEY_I_FRAME_INTERVAL.
	 */
	private final int iFrameIntervalSec;
	private final String mime;

	private VideoSettingsProfile(int width, int height, int bitrate, int frameRate, int iFrameIntervalSec, String mime) {
		this.mime = mime;
		this.desiredVideoSize = new Point(width, height);
		this.bitrate = bitrate;
		this.frameRate = frameRate;
		this.iFrameIntervalSec = iFrameIntervalSec;
	}


	public String getMime() {
		return mime;
	}

	public int getBitrate() {
		return bitrate;
	}
	
	public Point getDesiredVideoSize() {
		return desiredVideoSize;
	}
	
	public int getFrameRate() {
		return frameRate;
	}
	
	public int getIFrameIntervalSec() {
		return iFrameIntervalSec;
	}

	///streaming video with factored properties
	public MediaFormat getMediaFormat(boolean landscape) {
		MediaFormat mediaFormat = null;
		if (landscape){
			mediaFormat = MediaFormat.createVideoFormat(
					getMime(),
					getDesiredVideoSize().x,
					getDesiredVideoSize().y);
		}
		else {
			mediaFormat = MediaFormat.createVideoFormat(
					getMime(),
					getDesiredVideoSize().y,
					getDesiredVideoSize().x);
		}
		if (mediaFormat != null) {
			mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, getBitrate());
			mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, getFrameRate());
			mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
			mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, getIFrameIntervalSec());
			// The AVC Main profile and level are set for AVC only; other encoders keep their own.
			if (MediaFormat.MIMETYPE_VIDEO_AVC.equals(getMime())) {
				mediaFormat.setInteger(MediaFormat.KEY_PROFILE, MediaCodecInfo.CodecProfileLevel.AVCProfileMain);
				mediaFormat.setInteger(MediaFormat.KEY_LEVEL, 128);
			}
		}
		return mediaFormat;
	}

	/**
	 * Ignores portrait and always gives x then y; 1280 by 720 yields "1280x720".
	 */
	public String getResolutionString(boolean portrait) {
		return desiredVideoSize.x + "x" + desiredVideoSize.y;
	}
}
