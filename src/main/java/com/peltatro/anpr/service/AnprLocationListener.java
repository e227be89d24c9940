package com.peltatro.anpr.service;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

/**
 * Location listener that keeps the last fix it was given.
 */
public class AnprLocationListener implements LocationListener {

    /**
     * Volatile because fixes arrive on the location callback thread while readers may run on
     * others; each read then sees the latest reference without locking.
     */
    private volatile Location lastKnownLocation;

    @Override
    public void onLocationChanged(Location location) {
        lastKnownLocation = location;
    }

    /**
     * The last fix, or null before the first one.
     */
    public Location getLastKnownLocation() {
        return lastKnownLocation;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
