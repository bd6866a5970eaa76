/*
 * Runs one location search at a time for a single callback. startFinding stores the callback and
 * calls requestLastKnownLocation, which registers a ProviderListener with each enabled provider
 * and then reports the newest last known fix under two minutes old at once. If there is no such
 * fix and requesting is set, a CallbackRunnable is posted to fire onLocationUnavailable after 60
 * seconds. ProviderListener forwards provider events to the current callback. stop cancels the
 * pending runnable, unregisters the listeners and clears the callback so a new search can start.
 */
package app.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import app.res.StringIdResources;
import app.util.LogHelper;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class LocationFinder {

    /**
     * Carries the pending runnable so stop can cancel it, and the finder so CallbackRunnable can
     * reach the current callback.
     */
    public static class ProviderHandler extends Handler {
        public Runnable pending;
        public LocationFinder finder;
    }

    public class ProviderListener implements LocationListener {

        /**
         * Forwards each fix; once the callback has been cleared, the next fix unregisters all
         * providers instead.
         */
        @Override
        public void onLocationChanged(Location location) {
            if (listener != null) {
                listener.onLocationChanged(location);
            }
            if (listener == null) {
                removeUpdates();
                listener = null;
            }
        }

        @Override
        public void onProviderDisabled(String provider) {
            if (listener != null) {
                listener.onProviderDisabled(provider);
            }
        }

        @Override
        public void onProviderEnabled(String provider) {
            if (listener != null) {
                listener.onProviderEnabled(provider);
            }
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
            if (listener != null) {
                listener.onStatusChanged(provider, status, extras);
            }

        }

    }

    /**
     * Maps each provider name to its listener; filled during registration and read by
     * removeUpdates. Entries are not removed there, so a provider registered again replaces its
     * earlier listener.
     */
    public final Map<String, ProviderListener> listeners;

    public final Context context;

    /**
     * The single active callback; null means no search is running, which startFinding checks.
     */
    public LocationCallback listener;
    /**
     * The no-argument Handler binds to the looper of the thread that creates the finder.
     */
    public ProviderHandler handler = new ProviderHandler();

    public LocationManager locationManager;

    /**
     * Whether to post the 60 second unavailable signal when no recent fix is known.
     */
    public boolean requesting;

    public LocationFinder(final Context context) {
        super();
        this.context = context;
        listeners = new HashMap<String, LocationFinder.ProviderListener>();
    }

    /**
     * Returns false and does nothing while another callback is active. If setup throws, the
     * callback is cleared again so a later call can try anew.
     */
    public boolean startFinding(final LocationCallback listener, boolean requesting) {
        final boolean result;
        if (this.listener == null) {
            this.listener = listener;
            this.requesting = requesting;
            try {
                requestLastKnownLocation();
                result = true;
            } catch (Exception e) {
                this.listener = null;
                throw e;
            }
        } else {
            result = false;
        }
        return result;
    }

    /**
     * Unregisters every stored listener and nulls locationManager, so the next
     * requestLastKnownLocation registers again. It does nothing when there is no manager, and it
     * always returns true.
     */
    public final boolean removeUpdates() {
        if (locationManager != null) {
            for (String key : listeners.keySet()) {
                locationManager.removeUpdates(listeners.get(key));
            }
            locationManager = null;
        }
        return true;
    }

    public final boolean requestLastKnownLocation() {
        boolean result = false;
        // A non-null manager means updates are already registered, so the call returns true
        // without reporting anything.
        if (locationManager == null) {
            locationManager = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
            final List<String> providers = locationManager.getAllProviders();
            final long now = System.currentTimeMillis();
            Location callbackLocation = null;
            for (final String provider : providers) {
                if (locationManager.isProviderEnabled(provider)) {
                    try {
                        final ProviderListener providerListener = new ProviderListener();
                        // Asks for updates every 1000 ms with no minimum distance.
                        locationManager.requestLocationUpdates(provider, 1000, 0, providerListener);
                        listeners.put(provider, providerListener);
                        result = true;

                    } catch (SecurityException exception) {
                        removeUpdates();
                        Log.e(LocationFinder.class.getName(),
                                LogHelper.startMessage("Security Exception: ").append(exception.getLocalizedMessage()).toString());
                        throw new SecurityException(
                                context.getResources().getString(StringIdResources.err_location_security), exception);
                    } catch (Exception exception) {
                        removeUpdates();
                        Log.e(LocationFinder.class.getName(),
                                LogHelper.startMessage("Exception ").append(exception.getLocalizedMessage()).toString());
                        throw new SecurityException(
                                context.getResources().getString(StringIdResources.err_location_unknown), exception);
                    }
                }
            }
            // take the newest last known location that is younger than two minutes
            for (final String provider : providers) {
                Location location = locationManager.getLastKnownLocation(provider);
                // Only fixes under 120000 ms old count. For example, at now = 500000 a fix from
                // 400000 is 100000 ms old and qualifies, while one from 370000 does not.
                if (location != null && (now - location.getTime()) < 120000L) {
                    if (callbackLocation == null) {
                        callbackLocation = location;

                    } else {
                        if (callbackLocation.getTime() < location.getTime()) {
                            callbackLocation = location;
                        }
                    }
                }
            }

            if (callbackLocation != null) {
                // A recent fix goes straight to the callback on the calling thread.
                listener.onLocationChanged(callbackLocation);
            } else {
                if (requesting) {
                    handler.finder = this;
                    handler.pending = new CallbackRunnable(handler);
                    // 60000 ms later, CallbackRunnable reports onLocationUnavailable unless stop
                    // has removed it first.
                    handler.postDelayed(handler.pending, 60000);
                }
            }
            result = true;
        } else {
            result = true;
        }
        return result;
    }

    /**
     * True when GPS is present and enabled, or when the network provider is enabled; GPS is
     * queried only when the device lists it among its providers.
     */
    public boolean isLocationEnabled() {
        boolean gpsAvailable = false;
        for (final String provider : ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .getAllProviders()) {
            if (LocationManager.GPS_PROVIDER.equals(provider)) {
                gpsAvailable = true;
            }
        }
        return ((gpsAvailable && ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                .isProviderEnabled(LocationManager.GPS_PROVIDER)) ||
                ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE))
                        .isProviderEnabled(LocationManager.NETWORK_PROVIDER));
    }

    /**
     * Cancels the pending unavailable signal, unregisters the providers, then clears the callback
     * so startFinding accepts a new one.
     */
    public synchronized void stop() {
        handler.removeCallbacks(handler.pending);
        this.removeUpdates();
        listener = null;
    }
}
