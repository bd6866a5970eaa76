package com.miravex.cumo.cordova.plugins;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implemented by the host of the account plugin. Methods that take an AccountPluginResultListener
 * receive it so that results can be reported later through its ...Done callbacks; the other
 * methods give only their boolean return.
 */
public interface AccountPluginListener {
	/**
	 * Gets all ticket data
	 */
    boolean onGetAllTicketData(String callbackId, AccountDto accountDto);

	/**
	 * Clear ticket storage.
	 */
	boolean onLocalTicketStorageEmpty();

	/**
	 * Get both valid and expired tickets of a user
	 */
    boolean onGetTickets(AccountDto accountdto);

	/**
	 * Delegates the login request from the app with login credentials to the plugin
	 */
    void onLogin(AccountDto accountDto, AccountPluginResultListener resultListener);

	/**
	 * Calls the logout
	 */
    boolean onLogout();

	/**
	 * Cancels the login process
	 */
    void onCancelLogin();

	/**
	 * Calls If the remain logged on should be set
	 */
    boolean onSetRemainLoggedIn(AccountDto accountData);

	/**
	 * Calls If remain keep logged in is set
	 */
    boolean onGetAccount(AccountDto accountData);

	/**
	 * Reload available tickets
	 */
    void onReloadTickets(AccountDto accountDto, AccountPluginResultListener listener);
    
	/**
	 * Get external tickets
	 */
    boolean onGetExternalTickets(AccountDto accountDto);
    
	/**
	 * Get favorites
	 */
    boolean onGetFavorites(AccountDto accountDto);

	/**
	 * Get the last connections
	 */
    boolean onGetConnections(AccountDto accountDto);
    
	/**
	 * Add favorite
	 */
    boolean onAddFavorite(AccountDto accountDto, JSONObject favorite);

	/**
	 * Remove favorite
	 */
    boolean onRemoveFavorite(AccountDto accountDto, String favoriteId);

	/**
	 * Buys a ticket
	 */
    void onBuy(AccountDto accountDto, JSONObject buyInfo, boolean isSubscription, JSONObject offerData, JSONArray paymentData, AccountPluginResultListener listener);

	/**
	 * Cancel the aktual Ticket page->Cancel Ticket
	 */
    void onCancelTicket(AccountDto accountDto, String ticketId, AccountPluginResultListener listener);
    
	/**
	 * Change the Password
	 */
    void onChangePassword(AccountDto accountDto, AccountPluginResultListener listener);

	/**
	 * Forwards the UI request to show a certain ticket
	 */
    boolean onShowExternalTicketWithId(String ticketId, boolean storeTicket, boolean showBackButton, AccountPluginResultListener resultListener);

	/**
	 * Forwards the UI request to show a certain ticket
	 */
    boolean onShowTicketWithId(String ticketId, AccountPluginResultListener resultListener);

	/**
	 * Sets personal settings
	 * @param accountData
	 * @param pResultListener
	 */
    boolean onSetPersonalSettings(AccountDto accountData, AccountPluginResultListener pResultListener);

	/**
	 * Gets personal settings
	 * @param accountData
	 * @param pResultListener
	 */
    boolean onGetPersonalSettings(AccountDto accountData, AccountPluginResultListener pResultListener);
	
    /**
     * Connections are removed by their string id.
     */
    boolean onRemoveAllConnections(AccountDto accountDto);

    boolean onRemoveConnection(AccountDto accountDto, String connectionId);

    /**
     * onMoveConnection takes the target position as an int, while oldId stays a string.
     */
    boolean onAddConnection(AccountDto accountData, JSONObject jsonObject);

	/**
	 * changes the connection id by moving it to a new position.
	 * @param oldId Old id.
	 * @param newId New id.
     */
	boolean onMoveConnection(AccountDto accountData, String oldId, int newId);

	/**
	 * Sets credentials
	 */
	void onSetCredentials(AccountDto accountData, AccountPluginResultListener listener);

	/**
	 * Shows ticket on locked screen
	 */
	boolean onSetTicketOnLockScreen(boolean active);

	/**
	 * Shows ticket from db on locked screen
	 */
	boolean onSetDBTicketOnLockScreen(boolean active);

    /**
     * Enables or disables NFC e-tickets
     */
    boolean onSetNfcETicket(boolean active);
}
