/*
 * Cordova plugin that forwards JavaScript message-center actions to the hosting activity, which
 * must implement MessageCenterPluginListener. Most actions reply at once from the listener's
 * return value. reloadMessages, isNotificationEnabled and pushStateUnavailable instead store their
 * CallbackContext in a field and pass this plugin as the result listener. The activity later calls
 * the matching on... method, which answers the stored context and clears it. A second call of the
 * same action before its reply overwrites the stored context.
 */
package com.miravex.cumo.cordova.plugins;

import android.util.Log;

import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class extends the original {@link CordovaPlugin} and offers additional methods for the JAVASCRIPT client.
 *
 */
public class MessageCenter extends CordovaPlugin implements MessageCenterPluginResultListener {
	/**
	 * Each holds the context of one pending asynchronous request until its result callback answers
	 * it and sets it back to null.
	 */
	public CallbackContext mReloadCallbackContext;
	public CallbackContext mDeleteCallbackContext;
	public CallbackContext mNotificationCallbackContext;
	public CallbackContext mPushStateCallBackContext;

	/**
	 * Default constructor.
	 */
	public MessageCenter() {
		this.mReloadCallbackContext = null;
		this.mDeleteCallbackContext = null;
		this.mNotificationCallbackContext = null;
		this.mPushStateCallBackContext = null;
	}

	/**
	 * Dispatches on the action name. Returning true tells Cordova the action is known, even while
	 * its reply is still pending. Returning false makes Cordova report an invalid action.
	 */
	@Override
	public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
		MessageCenterPluginListener listener;
		try {
			// The cast throws ClassCastException when the host activity does not implement the
			// listener. In that case the error goes back to JavaScript and the action counts as
			// unhandled.
			listener = (MessageCenterPluginListener) this.cordova.getActivity();
		} catch (ClassCastException e) {
			Log.e(MessageCenter.class.getName(), "Activity is not a MessageCenterPluginListener");
			callbackContext.error(e.getMessage());
			return false;
		}

		// GET MESSAGES
		if (action.equals("getMessages")) {
			List<MessageDto> messages = listener.getMessages();
			JSONArray json = new JSONArray();
			// Each message is converted with MessageDto.toJson, so null text fields arrive as
			// empty strings.
			for (MessageDto messageObject : messages) {
				json.put(messageObject.toJson());
			}
			callbackContext.success(json);
		}

		// MARK MESSAGE AS READ
		else if (action.equals("markMessageAsRead")) {
			// args.getLong(0) throws JSONException when the id is missing or not a number, and
			// execute passes that exception on to Cordova.
			if (listener.markMessageAsRead(args.getLong(0))) {
				callbackContext.success();
			} else {
				callbackContext.error("Message could not be marked as read");
			}
		}

		// MARK MESSAGE AS UNREAD
		else if (action.equals("markMessageAsUnread")) {
			if (listener.markMessageAsUnead(args.getLong(0))) {
				callbackContext.success();
			} else {
				callbackContext.error("Message could not be marked as unread");
			}
		}

		// DELETE MESSAGE
		else if (action.equals("deleteMessage")) {
			listener.deleteMessage(args.getLong(0));
			callbackContext.success();
		}

		// RELOAD MESSAGES
		else if (action.equals("reloadMessages")) {
			// KEEP CALLBACKCONTEXT ONLY FOR ASYN CALLBACK
			this.mReloadCallbackContext = callbackContext;

			// INVOKE ACTIVITY INTERFACE
			listener.reloadMessages(this);

			// Nothing is answered here; the reply comes from onMessagesReloaded.
			return true;
		}

		// IS NOTIFICATION ENABLED
		else if (action.equals("isNotificationEnabled")) {
			// KEEP CALLBACKCONTEXT ONLY FOR ASYN CALLBACK
			this.mNotificationCallbackContext = callbackContext;

			// INVOKE ACTIVITY INTERFACE
			listener.isNotificationEnabled(this);

			// As with reloadMessages, the reply is sent later, from onNotificationEnabled,
			// carrying a boolean payload.
			return true;
		}

		// REDIRECT TO NATIVE SETTINGS
		else if (action.equals("redirectNotificationSettings")) {
			// INVOKE ACTIVITY INTERFACE
			listener.redirectNotificationSettings();

			// RETURN SUCCCESS
			callbackContext.success();
		}

		// CHECK PUSH STATE
		else if (action.equals("pushStateUnavailable")) {
			// KEEP CALLBACKCONTEXT ONLY FOR ASYN CALLBACK
			this.mPushStateCallBackContext = callbackContext;

			// INVOKE ACTIVITY INTERFACE
			listener.pushStateUnavailable(this);

			// Answered later by onPushStateNotAvailable.
			return true;
		}

		// GET MARKETING HINT
		else if (action.equals("getMarketingData")) {
			MarketingDataDto marketingDto = listener.getMarketingData();
			if (marketingDto != null) {
				JSONObject json = marketingDto.toJson();
				callbackContext.success(json);
			} else {
				// Missing marketing data is reported as success with a null string, not as an
				// error, so JavaScript must test the value.
				callbackContext.success((String) null);
			}
		}

		// DISMISS MARKETING HINT
		else if (action.equals("dismissMarketingData")) {
			listener.dismissMarketingData(args.getBoolean(0));
			callbackContext.success();
		}

		// UNKNOWN ACTION
		else {
			Log.e(MessageCenter.class.getName(), "Invalid Action: " + action);
			return false;
		}

		return true;
	}

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
	}

	@Override
	public void onMessageDeleted(boolean delteResult, String errorMessage) {
		// INVOKE CALLBACK
		if (this.mDeleteCallbackContext != null) {
			if (delteResult) {
				this.mDeleteCallbackContext.success(errorMessage);
			} else {
				this.mDeleteCallbackContext.error(errorMessage);
			}
			this.mDeleteCallbackContext = null;
		}
	}

	/**
	 * On success every message is converted to JSON and sent as one array; on failure only
	 * errorMessage is sent. Clearing the field afterwards turns a later callback without a new
	 * request into a no-op.
	 */
	@Override
	public void onMessagesReloaded(boolean reloadResult, List<MessageDto> messageList, String errorMessage) {
		// INVOKE CALLBACK
		if (this.mReloadCallbackContext != null) {
			if (reloadResult) {
				JSONArray json = new JSONArray();
				for (MessageDto messageObject : messageList) {
					json.put(messageObject.toJson());
				}
				this.mReloadCallbackContext.success(json);
			} else {
				this.mReloadCallbackContext.error(errorMessage);
			}
			this.mReloadCallbackContext = null;
		}
	}

	@Override
	public void onNotificationEnabled(boolean isEnabled) {
		// INVOKE CALLBACK
		if (this.mNotificationCallbackContext != null) {
			// The boolean travels as a PluginResult with status OK, so JavaScript receives true or
			// false through its success callback.
			this.mNotificationCallbackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, isEnabled));
		}
		this.mNotificationCallbackContext = null;

	}

	@Override
	public void onPushStateNotAvailable(boolean testResult) {
		// INVOKE CALLBACK
		if (this.mPushStateCallBackContext != null) {
			this.mPushStateCallBackContext.sendPluginResult(new PluginResult(PluginResult.Status.OK, testResult));
		}
		this.mPushStateCallBackContext = null;

	}
}
