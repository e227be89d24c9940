/*
 * Turns RecognitionParams, device location and camera size into the comma-separated country-code
 * string and pixel scan rectangle that the recognizer reads. Factory.create builds a fresh
 * instance and fills the country code, either from a location lookup or from the explicit code
 * plus its neighbours. It then calls updateScanArea to convert the requested scan area into camera
 * pixel coordinates.
 */
package com.peltatro.anpr.service;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.RectF;

import com.peltatro.anpr.api.RecognitionParams;
import com.peltatro.anpr.utils.LocationUtils;
import com.peltatro.camera.util.CamSize;

import java.util.HashSet;

public class AnprParams {
    /**
     * These defaults mean no country and an all-zero scan rectangle, which updateScanArea keeps
     * when cameraSize is null or neither area is set.
     */
    public AnprParams() {
        mCountryCode = "";
        mScanAreaLeft = 0;
        mScanAreaTop = 0;
        mScanAreaRight = 0;
        mScanAreaBottom = 0;
    }

    public String mCountryCode;
    public int mScanAreaLeft;
    public int mScanAreaTop;
    public int mScanAreaRight;
    public int mScanAreaBottom;

    /**
     * The relative area wins whenever it is non-empty, and the absolute area is used only when the
     * relative one is empty. Relative fractions are multiplied by the camera width or height and
     * truncated, so a left of 0.25 on a 1280-wide frame gives 320.
     */
    public void updateScanArea(RecognitionParams inputParams, CamSize cameraSize) {
        if (cameraSize == null) {
            return;
        }

        Rect scanArea = inputParams.getScanArea();
        RectF relScanArea = inputParams.getRelScanArea();
        if (relScanArea.isEmpty() && !scanArea.isEmpty()) {
            if (cameraSize.getWidth() > cameraSize.getHeight()) {
                mScanAreaLeft = scanArea.left;
                mScanAreaTop = scanArea.top;
                mScanAreaRight = scanArea.right;
                mScanAreaBottom = scanArea.bottom;
            } else {
                // Swap axes of the scan area in portrait mode
                mScanAreaLeft = scanArea.top;
                mScanAreaTop = scanArea.left;
                mScanAreaRight = scanArea.bottom;
                mScanAreaBottom = scanArea.right;
            }
        } else if (!relScanArea.isEmpty()) {
            mScanAreaLeft = (int) (relScanArea.left * cameraSize.getWidth());
            mScanAreaTop = (int) (relScanArea.top * cameraSize.getHeight());
            mScanAreaRight = (int) (relScanArea.right * cameraSize.getWidth());
            mScanAreaBottom = (int) (relScanArea.bottom * cameraSize.getHeight());
        }
    }

    public static class Factory {
        private Context context;
        public static String gLatestKnownCountry = "";

        public Factory(Context context) {
            this.context = context;
        }

        public synchronized AnprParams create(RecognitionParams inputParams, double latitude, double longitude, CamSize cameraSize) {
            AnprParams result = new AnprParams();
            if (inputParams.propAutoCountryCode().value()) {
                // The location lookup runs only when both coordinates are non-zero; otherwise the
                // country code stays empty.
                if (latitude != 0 && longitude != 0) {
                    result.mCountryCode = LocationUtils.getCountryCodeFromLocation(context, latitude, longitude);
                }
            }
            else {
                result.mCountryCode = inputParams.propCountryCode().value();
                // Neighbours are appended after the base code with commas, and null entries are
                // skipped, so "DE" with {"AT"} gives "DE,AT". Order among several neighbours
                // follows HashSet iteration and is not fixed.
                HashSet<String> neighbourCountries = inputParams.propNeighbourCountryCodes().value();

                if (neighbourCountries != null) {
                    for (String neighbCountry : neighbourCountries) {
                        if (neighbCountry != null)
                            result.mCountryCode = result.mCountryCode + "," + neighbCountry;
                    }
                }
            }

            result.updateScanArea(inputParams, cameraSize);

            return result;
        }
    }
}
