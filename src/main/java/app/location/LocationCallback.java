/*
 * Adds to the platform LocationListener a signal that no location arrived in time, sent by
 * CallbackRunnable.
 */
package app.location;

import android.location.LocationListener;

public interface LocationCallback extends LocationListener {
    void onLocationUnavailable();
}
