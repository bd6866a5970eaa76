/*
 * Cordova plugin that answers configuration queries from JavaScript by delegating to the hosting
 * activity, which must implement CumoConfigPluginListener. It covers server URLs, test or
 * production mode, the app install id, the stored area id and the current position. Every branch
 * but getCurrentPosition answers before execute returns; the position is delivered later through a
 * callback.
 */
package com.miravex.cumo.cordova.plugins;

import android.util.Log;

import app.support.StringUtils;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Supply interface to cumo-config plugin
 *
 */
public class CumoConfig extends CordovaPlugin {

	public CallbackContext mCallbackContext = null;
	
    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        CumoConfigPluginListener activity;
		try {
			activity = (CumoConfigPluginListener) cordova.getActivity();
		} catch (ClassCastException e) {
			Log.e(CumoConfig.class.getName(), "Not a CumoConfigPluginListener");
			// A host of the wrong type is only logged and false returned; no error is sent to the
			// callback context.
			return false;
		}
		if (action.equals("getServerUrls")) {
			try {
				callbackContext.success(activity.onGetServerUrls());
				return true;
			} catch (ClassCastException e) {
				// If this catch runs, control falls through to the final return false after the
				// error callback.
				Log.e(CumoConfig.class.getName(), "Activity is not a CumoConfigPluginListener");
				callbackContext.error(e.getMessage());
			}
		} else if (action.equals("getMode")) {
        	String result = (activity.onIsTestMode()) ? "test" : "prod";
    		callbackContext.success(result);
    		return true;
        } else if (action.equals("getAppInstId")) {
        	String result = activity.getAppInstId();
    		callbackContext.success(result);
    		return true;
        } else if (action.equals("setAreaId")) {
            // A missing first argument makes getString throw JSONException, which execute does not
            // catch.
            String areaId = args.getString(0);
        	activity.onSaveAreaId(areaId);
    		callbackContext.success();
    		return true;
        } else if (action.equals("getAreaId")) {
        	String result = activity.onGetAreaId();
        	// Null or empty means no area is known and is reported as an error, not as an empty success.
        	if (!StringUtils.isEmpty(result)) {
        		callbackContext.success(result);
        	} else {
        		callbackContext.error("No areaId found.");
        	}
    		return true;
        } else if (action.equals("getCurrentPosition")) {
        	CumoConfigPluginListener.OnGetCurrentPositionCallback callback = position -> {
        		if (position != null) {
        			callbackContext.success(position);
        		} else {
        			callbackContext.error("No position data available.");
        		}
        	};
        	activity.onGetCurrentPosition(callback);
        	// Returns true at once; the JavaScript call stays pending until the listener invokes
        	// the callback with a position or null.
        	return true;

		} else {
			Log.e(CumoConfig.class.getName(), "Invalid Action: "+action);
			return false;
		}
		return false;
    }
}
