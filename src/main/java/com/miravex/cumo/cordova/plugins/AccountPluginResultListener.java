/*
 * Completion callbacks for asynchronous account requests. AccountPluginListener methods such as
 * onLogin, onBuy and onReloadTickets receive one and report back through it with the updated
 * AccountDto.
 */
package com.miravex.cumo.cordova.plugins;

import org.json.JSONObject;

public interface AccountPluginResultListener{

    void onReloadTicketsDone(AccountDto accountData);
    void onGetTicketsDone(AccountDto accountData);
    void onGetExternalTicketsDone(AccountDto accountData);
	void onGetPersonalSettingsDone(AccountDto accountData);
	void onSetPersonalSettingsDone(AccountDto accountData);
    void onLoginDone(AccountDto accountData);
    /**
     * Success is reported as a separate flag, and the dto is still passed alongside it.
     */
    void onBuyDone(boolean success, AccountDto accountData);
    void onShowTicketWithIdDone(String ticketId, JSONObject ticketData);
    void onShowExternalTicketWithIdDone(String ticketId);
	void onPasswordChangeDone(AccountDto accountDto);
	void onCancelTicketDone(boolean success, AccountDto accountDto);
}
