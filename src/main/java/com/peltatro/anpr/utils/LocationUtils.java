package com.peltatro.anpr.utils;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import java.util.List;
import java.util.Locale;

/**
 * Location helpers for recognition: the country of a position, as the upper-case ISO 3166 code
 * that the models table and the native engine use.
 */
public class LocationUtils {

    /**
     * Reverse-geocodes the position. Returns "" when there is no geocoder, no address or the
     * lookup fails, so callers never see an exception.
     */
    public static String getCountryCodeFromLocation(Context context, double latitude, double longitude) {
        // Without a Geocoder backend there is nothing to ask, so this returns "" at once.
        if (context == null || !Geocoder.isPresent()) {
            return "";
        }

        try {
            Geocoder geocoder = new Geocoder(context, Locale.US);
            // Only the first address is read, so one result is enough. The lookup is a blocking
            // call.
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);

            if (addresses != null && !addresses.isEmpty()) {
                String countryCode = addresses.get(0).getCountryCode();
                if (countryCode != null) {
                    // Locale.US keeps the case mapping independent of the device language.
                    return countryCode.toUpperCase(Locale.US);
                }
            }
        } catch (Exception e) {
            // An IOException from the lookup and an IllegalArgumentException for out-of-range
            // coordinates both end here and give "".
            Log.w("LocationUtils", "Failed to get country code: " + e.getMessage());
        }

        return "";
    }
}
