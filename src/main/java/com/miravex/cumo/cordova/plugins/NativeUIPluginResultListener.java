package com.miravex.cumo.cordova.plugins;

import java.util.Date;

import org.json.JSONObject;

/**
 * This interface defines the asynchronous return actions that the activity
 * forwards to the Cordova {@link NativeUI}.
 *
 */
public interface NativeUIPluginResultListener {

	/**
	 * Called when the user selected a date/time-tuple.
	 * 
	 * @param date
	 *              the selected date/time-tuple
	 */
	void onDateTimeSelected(Date date);

	/**
	 * Called when a webView was closed.
	 * 
	 * @param json
	 *              The resulting json object.
	 */
	void onWebViewClosed(boolean closeEvent, JSONObject json);

}
