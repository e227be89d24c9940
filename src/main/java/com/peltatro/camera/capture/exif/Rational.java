package com.peltatro.camera.capture.exif;

/**
 * The exif2 library's rational with int parts.
 */
public class Rational extends it.sephiroth.android.library.exif2.Rational {
    /**
     * Both parts go to the base class unchanged; nothing here reduces them or checks the
     * denominator.
     */
    public Rational(int numerator, int denominator) {
        super(numerator, denominator);
    }
}
