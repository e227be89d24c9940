package com.peltatro.camera.util;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

/**
 * Helpers over media formats.
 */
public class MediaUtils {

    /**
     * True when the format's MIME type is a video one.
     */
    public static boolean isVideo(MediaFormat format) {
        if (format == null || !format.containsKey(MediaFormat.KEY_MIME)) return false;
        String mime = format.getString(MediaFormat.KEY_MIME);
        return mime != null && mime.startsWith("video/");
    }

    /**
     * Bits per pixel of a codec colour format: 12 for the YUV 4:2:0 formats, 16 for 4:2:2,
     * 24 for 4:4:4 and RGB888, 32 for the 32-bit RGB formats.
     */
    @SuppressWarnings("deprecation")
    public static int getBitsPerPixel(int colorFormat) {
        switch (colorFormat) {
            case MediaCodecInfo.CodecCapabilities.COLOR_Format16bitRGB565:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV422Flexible:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYCbYCr:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV422Planar:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV422SemiPlanar:
                return 16;
            case MediaCodecInfo.CodecCapabilities.COLOR_Format24bitRGB888:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV444Flexible:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatRGBFlexible:
                return 24;
            case MediaCodecInfo.CodecCapabilities.COLOR_Format32bitARGB8888:
            case MediaCodecInfo.CodecCapabilities.COLOR_Format32bitBGRA8888:
            case MediaCodecInfo.CodecCapabilities.COLOR_Format32bitABGR8888:
            case MediaCodecInfo.CodecCapabilities.COLOR_FormatRGBAFlexible:
                return 32;
            default:
                return 12;
        }
    }
}
