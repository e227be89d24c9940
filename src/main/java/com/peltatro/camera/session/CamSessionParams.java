/*
 * Mutable settings read by CamSession setup and start: frame size, camera type, orientation
 * handling and capture options, plus constants for rotation rules, flash and scene modes.
 */
package com.peltatro.camera.session;

public class CamSessionParams {
	/**
	 * RotationRule values: the fixed rules are degree values, while DYNAMIC and FIXED_CURRENT are
	 * negative so they cannot be taken for angles.
	 */
	public static final int DYNAMIC = -1;
	public static final int FIXED_PORTRAIT = 0;
	public static final int FIXED_LANDSCAPE = 90;
	public static final int FIXED_PORTRAIT_INVERSE = 180;
	public static final int FIXED_LANDSCAPE_INVERSE = 270;
	public static final int FIXED_CURRENT = -2;
	
	public static final int FLASHING_MODE_OFF = 0;
	public static final int FLASHING_MODE_AUTO = 1;
	public static final int FLASHING_MODE_ALWAYS_ON = 2;
	
	public static final int SCENE_MODE_OFF = 0;
	public static final int SCENE_MODE_NORMAL = 1;
	public static final int SCENE_MODE_NIGHT = 2;
	public static final int SCENE_MODE_SPORT = 3;
	public static final int SCENE_MODE_ANPR = 4;
	
	public boolean CaptureFrameRgb = false;
	
	public boolean CaptureSecondDevice = false;
	
	public int FlashMode = FLASHING_MODE_AUTO;
	
	/**
	 * When on, and the source is not a video file, sensor readings drive the capture rotation;
	 * when off, it is set once at start from the display rotation.
	 */
	public boolean HandleCameraOrientation = true;
	public boolean HandleDeviceOrientation = true;
	
	public int Framerate = 3000;
	/**
	 * Sizes the offscreen surface at setup; for VIDEO_FILE, start overwrites Width and Height with
	 * the file's size.
	 */
	public int Height = 720;

	public int RotationRule = DYNAMIC;
	
	public int SceneMode = SCENE_MODE_ANPR;
	
	public CamType Type = CamType.BACK;
	public int Width = 1280;
	
	public float ZoomFactor = 1.0f;

    public String VideoFileUrl = "";
}
