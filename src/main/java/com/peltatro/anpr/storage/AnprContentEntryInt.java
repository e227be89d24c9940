/*
 * Builds an entry in memory from a recognition result, a location and an image URI rather than
 * from a cursor row; each null argument leaves its fields at the defaults. Only the URI's path
 * becomes the image file, and the capture time stays the construction time.
 */
package com.peltatro.anpr.storage;

import android.location.Location;
import android.net.Uri;

import com.peltatro.anpr.api.AnprResult;

import java.io.File;

public class AnprContentEntryInt extends AnprContentEntry {

    public AnprContentEntryInt(Uri uri, AnprResult result, Uri imageUri, Location location) {

        mUri = uri;
        if (result != null) {
            mPlate = result.getPlate();
            mCountryCode = result.getCountry();
            mConfidence = result.getConfidence();
        }

        if (location != null) {
            mLatitude = location.getLatitude();
            mLongitude = location.getLongitude();
        }

        if (imageUri != null) {
            mImageFile = new File(imageUri.getPath());
        }

    }

}
