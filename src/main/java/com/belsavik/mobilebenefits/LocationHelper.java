package com.belsavik.mobilebenefits;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import androidx.core.content.ContextCompat;

/**
 * Asks the device for a fix of where it is when login starts and keeps the latest one. Without the
 * location permission nothing is asked.
 */
public class LocationHelper implements LocationListener {

    private static final LocationHelper INSTANCE = new LocationHelper();

    private Location location;

    public static LocationHelper getInstance() {
        return INSTANCE;
    }

    /** One update from each enabled provider, delivered on the main thread. */
    @SuppressWarnings("MissingPermission")
    public void requestLocation(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager manager = (LocationManager) activity.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
        for (String provider : manager.getProviders(true)) {
            manager.requestSingleUpdate(provider, this, Looper.getMainLooper());
        }
    }

    @Override
    public void onLocationChanged(Location newLocation) {
        location = newLocation;
    }

    // Needed below API 30, where these have no default body.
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
