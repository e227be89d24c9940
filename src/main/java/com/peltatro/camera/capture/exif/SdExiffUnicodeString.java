/*
 * Holds one string in its own type; toString returns it unchanged, including null.
 */
package com.peltatro.camera.capture.exif;

public class SdExiffUnicodeString {

    String value;

    public SdExiffUnicodeString(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value;
    }

}
