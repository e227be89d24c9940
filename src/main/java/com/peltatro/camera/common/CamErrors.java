/*
 * Holds the integer result codes used across the camera code, with SUCCESS as zero and every other
 * code a distinct value.
 */
package com.peltatro.camera.common;

public class CamErrors {
    /**
     * Camera, setup, surface and storage failures use one consecutive run of values starting here.
     */
    public static final int GENERIC = 330001;
    public static final int NO_CAMERA_DEVICE = 330002;
    public static final int FAILED_TO_OPEN_CAMERA = 330003;
    public static final int INVALID_STATE = 330004;
    public static final int FAILED_TO_SET_INPUT_TEXTURE = 330005;
    public static final int UNDEFINED_CAMERA_PARAMS = 330006;
    public static final int FAILED_TO_SET_PARAMS = 330007;
    public static final int FAILED_TO_INIT_EGL_CTX = 330008;
    public static final int PREVIEW_SURFACE_IS_NULL = 330009;
    public static final int INVALID_PARAMETERS = 330010;
    public static final int SECURITY_ERROR_ACCESSING_CAMERA = 330011;
    public static final int FAILED_TO_SETUP_HIGH_RES_IMAGE_READER = 330012;
    public static final int CAMERA_DEVICE_NOT_FOUND = 330013;
    public static final int ERR_STORAGE_NOT_AVAILABLE = 330014;
    public static final int SUCCESS = 0;
    /**
     * Muxer failures use their own consecutive run of values, separate from the camera run above,
     * so a code's run shows which part of the code reported it.
     */
    public static final int ERR_MUXER_GENERIC_ERROR = 131073;
    public static final int ERR_MUXER_NOT_STARTED = 131074;
    public static final int ERR_MUXER_FAILED_TO_WRITE_SAMPLE = 131075;
    public static final int ERR_MUXER_CORRUPT_ENCODED_DATA = 131076;
    public static final int ERR_MUXER_RESOURCE_BUSY = 131077;
    public static final int ERR_MUXER_NO_TRACKS = 131078;
    public static final int ERR_MUXER_BUFFERS_LIMIT_REACHED = 131079;
    public static final int ERR_MUXER_OUT_OF_MEMORY = 131080;
}
