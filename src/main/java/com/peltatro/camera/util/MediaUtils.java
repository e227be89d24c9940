package com.peltatro.camera.util;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

/**
 * Helpers over media formats.
 */
public class MediaUtils {

    /**
     * True when the format's MIME type is a video one.
     */
    public static boolean isVideo(MediaFormat format) {
        // A null format, or one with no MIME key, counts as not video.
        if (format == null || !format.containsKey(MediaFormat.KEY_MIME)) return false;
        String mime = format.getString(MediaFormat.KEY_MIME);
        return mime != null && mime.startsWith("video/");
    }

    /**
     * The format's keys and values, read through the public API: the stored objects themselves,
     * null for a null value.
     */
    public static Map<String, Object> getValues(MediaFormat format) {
        Map<String, Object> values = new HashMap<>();
        for (String key : format.getKeys()) {
            int type = format.getValueTypeForKey(key);
            // Strings and buffers have their own getters. Every other stored type, including ints,
            // longs and floats, is read through getNumber.
            values.put(key, type == MediaFormat.TYPE_STRING ? format.getString(key)
                    : type == MediaFormat.TYPE_BYTE_BUFFER ? format.getByteBuffer(key) : format.getNumber(key));
        }
        return values;
    }

    /**
     * Stores a String, Integer, Long, Float or ByteBuffer value through the public setters; any
     * other value, null included, is not stored.
     */
    public static void setValue(MediaFormat format, String key, Object value) {
        // Integer and Long are stored separately, so values read by getValues can be written back
        // with their own types. A Double, Short or any other type is dropped.
        if (value instanceof String) {
            format.setString(key, (String) value);
        } else if (value instanceof Integer) {
            format.setInteger(key, (Integer) value);
        } else if (value instanceof Long) {
            format.setLong(key, (Long) value);
        } else if (value instanceof Float) {
            format.setFloat(key, (Float) value);
        } else if (value instanceof ByteBuffer) {
            format.setByteBuffer(key, (ByteBuffer) value);
        }
    }

    /**
     * Bits per pixel of a codec colour format: 12 for the YUV 4:2:0 formats, 16 for 4:2:2,
     * 24 for 4:4:4 and RGB888, 32 for the 32-bit RGB formats.
     */
    @SuppressWarnings("deprecation")
    public static int getBitsPerPixel(int colorFormat) {
        // For example, 1920x1080 at 12 bits is 2,073,600 * 12 / 8 = 3,110,400 bytes per frame.
        // RGB565 is also 16 bits.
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
                // Any code not listed above falls here, the 4:2:0 formats included.
                return 12;
        }
    }
}
