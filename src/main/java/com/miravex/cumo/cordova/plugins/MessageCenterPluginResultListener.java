package com.miravex.cumo.cordova.plugins;

import java.util.List;

/**
 * This interface defines the asynchronous return actions that the activity
 * forwards to the Cordova {@link MessageCenter}.
 *
 */
public interface MessageCenterPluginResultListener {

	/**
	 * Callback function handling result of reloaded messages.
	 * 
	 * @param reloadResult
	 *					true, if reload was sucessful, false otherwise
	 * @param messageList
	 *					list of {@link MessageDto} objects
	 * @param errorMessage
	 *					possible error message
	 */
	void onMessagesReloaded(boolean reloadResult, List<MessageDto> messageList, String errorMessage);
	
	/**
	 * Callback handling deleted message.
	 * 
	 * @param deleteResult
	 *					true, if deleted was sucessful, false otherwise
	 * @param errorMessage
	 *					possible error message
	 */
	void onMessageDeleted(boolean deleteResult, String errorMessage);

	/**
	 * Callback, whether notifications are enabled
	 * 
	 * @param isEnabled
	 *					true, if notifications are enabled
	 */
	void onNotificationEnabled(boolean isEnabled);

	/**
	 * Callback when test push state was not available
	 * 
	 */
	void onPushStateNotAvailable(boolean testResult);

}
