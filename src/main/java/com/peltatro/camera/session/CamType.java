/*
 * Sources a session can open: front or back camera, or a video file.
 */
package com.peltatro.camera.session;

public enum CamType {
	UNDEFINED,
	FRONT,
	BACK,
	VIDEO_FILE
}
