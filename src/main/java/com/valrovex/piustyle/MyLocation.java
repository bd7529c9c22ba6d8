package com.valrovex.piustyle;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

/**
 * Asks the GPS and network providers for one location fix. The first fix is handed over and
 * listening stops; when none comes within the timeout, the newer last-known location (or null) is
 * handed over instead. The caller must hold the location permission.
 */
public class MyLocation {

    private static final long TIMEOUT_MILLIS = 20000;

    private final Handler mTimer = new Handler(Looper.getMainLooper());
    private LocationManager mLocationManager;
    private LocationResult mLocationResult;

    private final LocationListener mListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            cancelTimer();
            mLocationResult.gotLocation(location);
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
    };

    private final Runnable mGetLastLocation = new Runnable() {
        @Override
        public void run() {
            cancelTimer();
            Location gps = mLocationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            Location network = mLocationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (gps == null || (network != null && network.getTime() > gps.getTime())) {
                mLocationResult.gotLocation(network);
            } else {
                mLocationResult.gotLocation(gps);
            }
        }
    };

    public void getLocation(Context context, LocationResult result) {
        mLocationResult = result;
        mLocationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (mLocationManager.isProviderEnabled(provider)) {
                mLocationManager.requestLocationUpdates(provider, 0, 0, mListener, Looper.getMainLooper());
            }
        }
        mTimer.postDelayed(mGetLastLocation, TIMEOUT_MILLIS);
    }

    /**
     * Stops both the timeout and the listening; nothing is handed over afterwards.
     */
    public void cancelTimer() {
        mTimer.removeCallbacks(mGetLastLocation);
        mLocationManager.removeUpdates(mListener);
    }

    public static abstract class LocationResult {
        public abstract void gotLocation(Location location);
    }
}
