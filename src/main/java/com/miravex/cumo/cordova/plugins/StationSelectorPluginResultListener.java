package com.miravex.cumo.cordova.plugins;

/**
 * Receives the results of {@link StationSelectorPluginListener}'s calls.
 */
public interface StationSelectorPluginResultListener {

	void onStationSelected(StationSelectorDto result);

	void onMyLocationResponse(StationSelectorDto result);
}
