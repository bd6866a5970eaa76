package de.sydetra.s_chip.core.location;

import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import de.sydetra.s_chip.mobile.android.ProcessorLocation;

import java.util.Locale;

/**
 * Asks the location manager for location updates and hands each location, as text, to the
 * callback. Without a Context it builds no Geocoder, so m_geoCoder stays null and no address is
 * looked up.
 */
public final class LocationHelper {
    /** The version of the S-Chip library that reports the location. */
    static final String LIBRARY_VERSION = "1.0";
    private static final long MIN_TIME_MS = 60000;
    private static final float MIN_DISTANCE_M = 100;

    public static LocationManager m_locationManager;
    public static LocationListener m_locationListener;
    public static Geocoder m_geoCoder;

    /**
     * Registers for network location updates on the main looper; without the location permission
     * or a network provider nothing is registered.
     */
    public LocationHelper(final ProcessorLocation.ResultCallback callback, LocationManager locationManager) {
        m_locationManager = locationManager;
        m_locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                callback.onLocationSent(String.format(Locale.ROOT, "lat=%.6f,lon=%.6f,acc=%.0f,time=%d",
                        location.getLatitude(), location.getLongitude(), location.getAccuracy(), location.getTime()));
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
        if (locationManager == null) return;
        try {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_M, m_locationListener, Looper.getMainLooper());
        } catch (SecurityException | IllegalArgumentException e) {
        }
    }

    public static String getAppVersion() {
        return LIBRARY_VERSION;
    }
}
