/*
 * Opens the ticket view for one ticket and tells the plugin listener when that screen closes.
 */
package app.plugin.action;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.database.TicketInfo;

import com.miravex.cumo.basislib.BasisFragmentActivity;
import com.miravex.cumo.basislib.app.FragmentFrameActivity;
import com.miravex.cumo.cordova.plugins.AccountPluginResultListener;

public class TicketDisplayAction extends ActivityHandler {

    public final TicketInfo ticket;
    public AccountPluginResultListener listener;
    public boolean showSuccess;

    
    public TicketDisplayAction(BasisFragmentActivity activity, TicketInfo ticket, boolean showSuccess, AccountPluginResultListener receiver) {
	super(activity, 2003);
	this.ticket = ticket;
	listener = receiver;
	this.showSuccess = showSuccess;
    }

    @Override
    public void start() {
	Bundle bundle = new Bundle();
	// The ticket id and format and the flag for showing the purchase success all come from the
	// constructor.
	bundle.putString("ticketId", ticket.ticketId);
	bundle.putString("ticketFormat", ticket.ticketFormat);
	bundle.putBoolean("showBuyTicketSuccess", showSuccess);

	FragmentFrameActivity.start(activity, bundle, requestCode, 71);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	// OK and CANCELED are reported the same way, with a null argument. A missing listener or any
	// other result code reports nothing.
	if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED) {
	    if(listener != null) {
	    listener.onShowExternalTicketWithIdDone(null);
	    }
	}
    }

   

}
