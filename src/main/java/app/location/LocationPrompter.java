/*
 * Drives a location request from the screen. showLocationPrompt either asks the user to enable
 * location or starts finding at once. startLocationUpdates registers this object with the
 * application's shared LocationFinder, shows a progress dialog and starts a five second timer. The
 * first fix stops the finder and goes to the LocationFoundListener. If no fix arrives in time, or
 * the finder sends its own unavailable signal, the progress dialog closes and location settings
 * are offered. showLocationPrompt must set the callback before any result arrives, since
 * onLocationChanged and the retry button call it directly.
 */
package app.location;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.provider.Settings;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import app.res.StringIdResources;
import app.navigation.DialogHelper;

import com.miravex.cumo.basislib.app.CumoApplication;

/**
 * Shows the location prompt, starts location finding behind a progress dialog and reports the
 * first fix to the registered LocationFoundListener.
 */
public class LocationPrompter implements LocationCallback {
    public final FragmentActivity activity;
    public LocationFoundListener callback;
    private CountDownTimer timer;

    public interface LocationFoundListener {
        void onLocationFound(Location location, boolean isLastLocation);

        void onRetry();
    }

    /**
     * Handles the settings button of the enable prompt: opens location settings while location is
     * still off, otherwise starts the search.
     */
    public class CheckProviderClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (!((CumoApplication) activity.getApplication()).getLocationFinder().isLocationEnabled()) {
                activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
            } else {
                startLocationUpdates(true);
            }

        }
    }

    /**
     * Handles the prompt's cancel button and hands control back to the listener's onRetry.
     */
    public class RetryClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            callback.onRetry();
        }
    }

    public class OpenSettingsListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
    }

    /**
     * Handles cancel on the progress dialog: stops the shared finder, so this prompter gets no
     * further results.
     */
    public class RetrieveClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            ((CumoApplication) activity.getApplication()).getLocationFinder().stop();
        }
    }

    public LocationPrompter(FragmentActivity activity) {
        this.activity = activity;
    }

    public void showLocationPrompt(boolean map, LocationFoundListener callback) {
        this.callback = callback;

        // map selects the map variant of the prompt text.
        int stringResource = StringIdResources.please_enable_location_provider;
        if (map)
            stringResource = StringIdResources.please_enable_location_provider_map;
        if (!((CumoApplication) activity.getApplication()).getLocationFinder().isLocationEnabled()) {
            DialogHelper.getInstance().showAskDialog(activity, activity.getString(stringResource),
                    activity.getString(StringIdResources.settings), activity.getString(StringIdResources.cancel),
                    new CheckProviderClickListener(), new RetryClickListener());
        } else {
            startLocationUpdates(true);
        }
    }

    public void startLocationUpdates(boolean requesting) {
        // Cancels any earlier timer so only one onFinish can fire.
        if (timer != null)
            timer.cancel();
        ((CumoApplication) activity.getApplication()).getLocationFinder().startFinding(this, requesting);
        // After 5000 ms without a fix, the settings prompt replaces the progress dialog; after a fix,
        // finding is stopped and the progress dialog is dismissed. The 1000 ms ticks do nothing.
        timer = new CountDownTimer(5000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                // The dialog work is posted to the UI thread.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // If this prompter is still the finder's callback, no fix came within five
                        // seconds, so the unavailable path runs. Otherwise a fix already stopped
                        // the finder, or another callback holds it, so the finder is stopped and
                        // the progress dialog closed.
                        if (((CumoApplication) activity.getApplication()).getLocationFinder().listener == LocationPrompter.this) {
                            onLocationUnavailable();
                            return;
                        }
                        ((CumoApplication) activity.getApplication()).getLocationFinder().stop();
                        DialogHelper.getInstance().dismissProgress(activity);
                    }
                });

            }
        }.start();
        // The progress dialog appears after startFinding. A recent fix reported at once by the
        // finder therefore reaches the callback before the dialog shows, and the timer's onFinish
        // dismisses the dialog later.
        DialogHelper.getInstance().showProgress(activity, activity.getString(StringIdResources.please_wait),
                activity.getString(StringIdResources.retrieve_location), new RetrieveClickListener());
    }

    @Override
    public void onLocationChanged(Location location) {
        ((CumoApplication) activity.getApplication()).getLocationFinder().stop();
        callback.onLocationFound(location, false);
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

    /**
     * Reached from the timer or from the finder's 60 second signal. It closes the progress dialog,
     * stops finding, and offers settings with no action on cancel.
     */
    @Override
    public void onLocationUnavailable() {
        DialogHelper.getInstance().dismissProgress(activity);
        ((CumoApplication) activity.getApplication()).getLocationFinder().stop();
        DialogHelper.getInstance().showAskDialog(activity, activity.getString(StringIdResources.please_check_location_provider),
                activity.getString(StringIdResources.settings),
                activity.getString(StringIdResources.cancel),
                new OpenSettingsListener(), null);
    }
}
