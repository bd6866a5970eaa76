/*
 * Cordova plugin that forwards tracking requests from JavaScript to the hosting activity, which
 * must implement AnalysisPluginListener. Each execute call looks up the listener, dispatches on
 * the action name and reports success or failure to the JavaScript callback.
 */
package com.miravex.cumo.cordova.plugins;

import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

/**
 * Provide interface to Java analysis methods.
 */
public class Analysis extends CordovaPlugin implements AnalysisPluginResultListener {
    public CallbackContext mCallbackContext = null;

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
    }

    @Override
    public boolean execute(String action, JSONArray args,
                           CallbackContext callbackContext) throws JSONException {
        AnalysisPluginListener listener;
		try {
            // Checked on every call; a host that does not implement the listener gets an error
            // callback and false.
            listener = (AnalysisPluginListener) cordova.getActivity();
		} catch (ClassCastException e) {
			Log.e(Analysis.class.getName(), "Activity is not an AnalysisPluginListener");
            callbackContext.error(e.getMessage());
			return false;
		}
		if (action.equals("trackPiwikAction")) {
			String actionParam = args.getString(0);
			// The listener's boolean return is ignored; success is sent after the branch.
			listener.onAnalysisTrackAction(AnalysisPluginListener.TrackingService.PIWIK, actionParam);
		} else if (action.equals("setTrackingActive")) {
			boolean enabled = args.getBoolean(0);
			listener.onAnalysisSetTrackingActive(enabled);
        }  else if (action.equals("isTrackingActive")) {
            boolean enabled = listener.onAnalysisIsTrackingActive();
            // The boolean goes back to JavaScript as 1 or 0, and the early return keeps the shared
            // success below from being sent a second time.
            callbackContext.success((enabled)?1:0);
            return true;
		} else {
			Log.e(Analysis.class.getName(), "Invalid Action: " + action);
			return false;
		}
        callbackContext.success();
        return true;

    }

}
