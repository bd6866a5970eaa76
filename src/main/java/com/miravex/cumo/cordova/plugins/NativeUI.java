package com.miravex.cumo.cordova.plugins;

import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class extends the original {@link CordovaPlugin} and offers special methods for the UI client.
 *
 */
public class NativeUI extends CordovaPlugin implements NativeUIPluginResultListener {
	public CallbackContext mDateTimeSelectorCallbackContext;
	public CallbackContext mWebViewCallbackContext;
	/**
	 * One format instance parses incoming dates and formats outgoing ones. Its Z pattern letter
	 * expects a numeric offset such as +0100.
	 */
	public SimpleDateFormat mDateTimeFormat;

	/**
	 * Default constructor.
	 */
	public NativeUI() {
		this.mDateTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ");
	}

	@Override
	public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
		NativeUIPluginListener listener;
		try {
			listener = (NativeUIPluginListener) this.cordova.getActivity();
		} catch (ClassCastException e) {
			Log.e(NativeUI.class.getName(), "Activity is not a NativeUiPluginListener");
			callbackContext.error(e.getMessage());
			return false;
		}

		// SHOW SIDE MENU
		if (action.equals("showSideMenu")) {
			// SHOW SIDE MENU
			listener.onShowSideMenu();
		}

		// HIDE SIDE MENU
		else if (action.equals("hideSideMenu")) {
			// HIDE SIDE MENU
			listener.onHideSideMenu();
		}

		// ENABLE SIDE MENU
		else if (action.equals("enableSideMenu")) {
			// ENABLE SIDE MENU
			listener.onEnableSideMenu();
		}

		// DISABLE SIDE MENU
		else if (action.equals("disableSideMenu")) {
			// DISABLE SIDE MENU
			listener.onDisableSideMenu();
		}

		// SHOW DATETIME SELECTOR
		else if (action.equals("showDateTimeSelector")) {
			// PARSE DATE IF PROVIDED
			Date date = new Date();
			try {
				// With no argument the selector starts at the current time.
				if (args != null && args.length() > 0) {
					String value = args.getString(0);
					// A trailing literal Z is turned into a numeric offset so the pattern can
					// parse it, e.g. "12:30:00.000Z" becomes "12:30:00.000+0000".
					value = value.replaceAll("Z$", "+0000");
					date = this.mDateTimeFormat.parse(value);
				}
			} catch (ParseException e) {
				Log.e(NativeUI.class.getName(), "Invalid date format");
				callbackContext.error("Invalid date format [" + e.getMessage() + "]");
				// The action was recognized, so it returns true even though the reply is an error.
				// Only ParseException is caught; a JSONException from getString propagates.
				return true;
			}

			// KEEP CALLBACKCONTEXT FOR HANDLING RESULT ASYNCHRONOUSLY
			this.mDateTimeSelectorCallbackContext = callbackContext;

			// INVOKE ACTIVITY INTERFACE
			listener.onShowDateTimeSelector(date, this);
		}
		// OPEN WEBVIEW
		else if (action.equals("openWebView")) {
			// CHECK ARGS
			if (args == null || args.length() < 3) {
				// At least url, loadOverview and origin are required. The fourth argument,
				// destination, is optional and passed as null when absent.
				callbackContext.error("Missing URL parameter");
				return false;
			}

			// ONLY 1 POSSIBLE WEBVIEW
			if (this.mWebViewCallbackContext == null) {
				// KEEP CALLBACKCONTEXT FOR HANDLING RESULT ASYNCHRONOUSLY
				this.mWebViewCallbackContext = callbackContext;
				// INVOKE ACTIVITY INTERFACE
				listener.onOpenWebView(args.getString(0), args.getBoolean(1), args.getString(2), args.length() > 3 ? args.getString(3) : null, this);
			}

			// While a web view request is pending, any further openWebView call is ignored and
			// gets no reply.
			return true;
		}

		// OPEN PARTNER PAGE
		else if (action.equals("openPartnerPage")) {
			// INVOKE ACTIVITY INTERFACE
			listener.onOpenPartnerPage();
		}
		// RESET MENU ITEM
		else if (action.equals("resetMenuItem")) {
			// INVOKE ACTIVITY INTERFACE
			listener.onResetMenuItem();
		}
		// PAGE LOADED
		else if (action.equals("onPageLoaded")) {
			// INVOKE ACTIVITY INTERFACE
			listener.onPageLoaded();
			callbackContext.success();
			return true;
		}
		// UNKNOWN ACTION
		else {
			Log.e(NativeUI.class.getName(), "Invalid Action: " + action);
			return false;
		}

		// Side menu, partner page and reset actions return true without answering their callback
		// context.
		return true;
	}

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
	}

	@Override
	public void onDateTimeSelected(Date date) {
		// INVOKE CALLBACK
		if (this.mDateTimeSelectorCallbackContext != null) {
			if (date == null) {
				// RETURN ERROR IF NO DATE WAS SELECTED
				this.mDateTimeSelectorCallbackContext.error("Cancelled");
			} else {
				// RETURN SUCCESS DATE STRING IF DATE WAS SELECTED
				String timeStamp = this.mDateTimeFormat.format(date);
				// Output uses the same pattern, so the offset is numeric (e.g. +0000), never a
				// literal Z.
				this.mDateTimeSelectorCallbackContext.success(timeStamp);
			}
			this.mDateTimeSelectorCallbackContext = null;
		}
	}

	@Override
	public void onWebViewClosed(boolean closeEvent, JSONObject json) {
		// INVOKE CALLBACK
		if (this.mWebViewCallbackContext != null) {
			if (closeEvent) {
				// optString returns a nested object as its JSON text.
				String webviewresult = json.optString("webviewresult", null);
				if (webviewresult != null) {
					this.mWebViewCallbackContext.success(webviewresult);
				} else {
				this.mWebViewCallbackContext.error(json.optString("message", "Interner Fehler (MNO)"));
				}
			} else {
				// RETURN ERROR FOR NON SELECTED
				this.mWebViewCallbackContext.error("");
			}
			// Clearing the context allows the next openWebView to open a web view.
			this.mWebViewCallbackContext = null;
		}
	}

}
