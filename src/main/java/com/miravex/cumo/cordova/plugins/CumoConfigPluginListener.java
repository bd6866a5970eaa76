package com.miravex.cumo.cordova.plugins;

import org.json.JSONObject;

/**
 * Supply interface to read current app configuration.
 */
public interface CumoConfigPluginListener {
	/**
	 * Get the server URLs.
	 * @return A set of named URLs for different servers in json format.
	 */
	JSONObject onGetServerUrls();
	/**
	 * Check for test mode.
	 * @return True if test mode is active. False, if production mode is active.
	 */
	boolean onIsTestMode();
	/**
	 * Get the current position.
	 * @param callback The callback will be called with a JSONObject containing the position if it is available.
	 */
	void onGetCurrentPosition(OnGetCurrentPositionCallback callback);
	/**
	 * Get the AreaId currently set.
	 * @return Current areaId in string format. If no area is known, null is returned.
	 */
	String onGetAreaId();
	/**
	 * Save an AreaId.
	 */
	void onSaveAreaId(String areaId);

	/**
	 * This is a single-method interface, so CumoConfig passes a lambda. A null position is sent
	 * back to the script side as an error.
	 */
	interface OnGetCurrentPositionCallback {
	    /**
	     * Called when current positions are available.
	     * @param position JSON object with the position, or null if none is available
	     */
		void call(JSONObject position);
	}

	/**
	 * Get an unique device Id.
	 * @return Device Id.
     */
	public String getAppInstId();
}
