package com.miravex.cumo.cordova.plugins;

/**
 * This interface defines the asynchronous calls that the Cordova {@link StationSelector} forwards
 * to the activity.
 */
public interface StationSelectorPluginListener {

	/** Opens the station selector; the chosen stop goes to callback.onStationSelected. */
	void onSelectStation(StationSelectorDto query, StationSelectorPluginResultListener callback);

	/** Finds the stop nearest to the device; the answer goes to callback.onMyLocationResponse. */
	void onRequestMyLocation(StationSelectorDto query, StationSelectorPluginResultListener callback);

	void onCancelMyLocation(StationSelectorDto query, StationSelectorPluginResultListener callback);
}
