package com.miravex.cumo.cordova.plugins;

import java.util.List;

/**
 * This interface defines asynchronous call actions that the Cordova {@link MessageCenter} forwards to the activity.
 *
 */
public interface MessageCenterPluginListener {
	/**
	 * Called when messages should be reloaded.
	 * 
	 * @param listener
	 *              callback interface
	 */
	void reloadMessages(MessageCenterPluginResultListener listener);

	/**
	 * Checks whether notifications are enabled.
	 *
	 * @param listener
	 *              callback interface
	 *              
	 * @return true if the call was successful or false otherwise
	 */
	boolean isNotificationEnabled(MessageCenterPluginResultListener listener);

	/**
	 * Check for push state not available
	 *
	 * @param listener
	 *              callback interface
	 *              
	 * @return true if the call was successful or false otherwise
	 */
	boolean pushStateUnavailable(MessageCenterPluginResultListener listener);

	/**
	 * Called when the native notification settings should be opened.
	 *              
	 * @return true if the call was successful or false otherwise
	 */
	boolean redirectNotificationSettings();
	
	/**
	 * Retrieve the current marketing data.
	 * 
	 * @return current marketing dto
	 */
	MarketingDataDto getMarketingData();
	
	/**
	 * Retrieve the list of messages.
	 * 
	 * @return list of messages
	 */
	List<MessageDto> getMessages();
	
	/**
	 * Marks the given message as read.
	 * 
	 * @param messageId
	 *              the id of the message
	 * @return true, if message was valid and succesfully marked; false otherwise
	 */
	boolean markMessageAsRead(long messageId);
	
	/**
	 * Marks the given message as unread.
	 * 
	 * @param messageId
	 *              the id of the message
	 * @return true, if message was valid and succesfully marked; false otherwise
	 */
	boolean markMessageAsUnead(long messageId);
	
	/**
	 * Dismisses the marketing data.
	 * 
	 * @param isDismissed
	 *              is hint view hidden
	 * @return true if the call was successful or false otherwise
	 */
	boolean dismissMarketingData(boolean isDismissed);
	
	/**
	 * Delete the message with the given id.
	 * 
	 * @param messageId
	 *              the id of the message
	 * @return true, if message was valid and succesfully deleted; false otherwise
	 */
	boolean deleteMessage(long messageId);
}
