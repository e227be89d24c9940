/*
 * Parses the metadata in a byte range once at construction, applies tag edits to that parsed copy,
 * and writes the result to a destination path when saveExif is called, so edits must come between
 * construction and saveExif. Two static helpers convert between rotation in degrees and EXIF
 * orientation codes.
 */
package com.peltatro.camera.capture.exif;

import androidx.annotation.NonNull;

import java.io.IOException;

public class SdExifUtil {

    private SdExifInterface exifInterface;
    /**
     * Keeps the caller's array itself, not a copy, together with the offset and length given to
     * the constructor.
     */
    private byte[] data;
    private int offset, length;
    private String path;

    /**
     * Init SdExifInterface
     *
     * @param data        data bytes
     * @param offset      offset
     * @param length      length
     * @param destination save in destination
     * @throws IOException
     */
    public SdExifUtil(byte[] data, int offset,
                      int length, String destination) throws IOException {
        this.data = data;
        this.offset = offset;
        this.length = length;
        path = destination;
        exifInterface = new SdExifInterface();
        // A parse failure propagates as IOException, so no instance exists without parsed data.
        exifInterface.readExif(data, offset, length);
    }

    /**
     * Write exif storage
     */
    public void saveExif() {
        // Any exception from writing is printed and swallowed, so callers get no signal that the
        // save failed.
        try {
            exifInterface.writeExif(data, offset, length, path);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only codes 6, 3 and 8 map to 90, 180 and 270 degrees; every other code, including 1, yields
     * 0.
     */
    public static int exifOrientationToRotation(int exifOrientation) {
        int rotation = 0;
        switch (exifOrientation) {
            case 6:
                rotation = 90;
                break;
            case 3:
                rotation = 180;
                break;
            case 8:
                rotation = 270;
                break;
        }
        return rotation;
    }

    public static int rotationToExifOrientation(int rotation) {
        // Normalises into 0 to 359, e.g. -90 stays -90 here, becomes 270 after the correction and
        // maps to 8.
        rotation %= 360;
        if (rotation < 0) {
            rotation += 360;
        }

        // Stays 0 for angles that are not multiples of 90 after normalising, e.g. 45.
        int orientation = 0;
        switch (rotation) {
            case 0:
                orientation = 1;
                break;
            case 90:
                orientation = 6;
                break;
            case 180:
                orientation = 3;
                break;
            case 270:
                orientation = 8;
                break;
        }
        return orientation;
    }

    /**
     * Edit advanced feature
     *
     * @param value value
     */
    public void editAdvancedFeature(@NonNull String value) {
        // The value is stored in the model tag.
        exifInterface.setTag(exifInterface.buildTag(SdExifInterface.TAG_MODEL, value));
    }

    /**
     * Edit serial number on Exif
     *
     * @param value value
     */
    public void editCameraSerialNumber(@NonNull String value) {
        exifInterface.setTag(exifInterface.buildTag(SdExifInterface.TAG_CAMERA_SERIAL_NUMBER, value));
    }

    /**
     * Edit copy right on Exif
     *
     * @param value value
     */
    public void editCopyRight(String value) {
        exifInterface.setTag(exifInterface.buildTag(SdExifInterface.TAG_COPYRIGHT, value));
    }

    /**
     * Edit zoom on Exif
     *
     * @param numerator   numerator
     * @param denominator denominator
     */
    public void editZoom(int numerator, int denominator) {
        exifInterface.setTag(exifInterface.buildTag(SdExifInterface.TAG_DIGITAL_ZOOM_RATIO, new Rational(numerator, denominator)));
    }

    /**
     * Remove altitude from Exif
     */
    public void removeAltitudeRef() {
        // Only the altitude reference tag is deleted; the altitude value tag is left as is.
        exifInterface.deleteTag(SdExifInterface.TAG_GPS_ALTITUDE_REF);
    }
}
