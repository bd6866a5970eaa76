package app.action;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import app.database.Ticket;
import app.navigation.FragmentFactoryRegistry;
import app.plugin.action.ActivityHandler;

import com.miravex.cumo.basislib.BasisFragmentActivity;
import com.miravex.cumo.basislib.app.FragmentFrameActivity;
import com.miravex.cumo.cordova.plugins.AccountPluginResultListener;

import org.json.JSONException;
import org.json.JSONObject;

import rmv.eticket.ticketing.TicketJsonMapper;

/**
 * Opens the ticket view (screen 53) for one ticket. When it closes, the listener gets the view's
 * result (e.g. {"refundTicketId": id}), or else the ticket as JSON.
 */
public class TicketShowAction extends ActivityHandler {

    public final Ticket ticket;
    public final TicketJsonMapper mapper;
    public final AccountPluginResultListener listener;

    public TicketShowAction(BasisFragmentActivity activity, Ticket ticket, TicketJsonMapper mapper, AccountPluginResultListener listener) {
	super(activity, 2001);
	this.ticket = ticket;
	this.mapper = mapper;
	this.listener = listener;
    }

    @Override
    public void start() {
	Bundle bundle = new Bundle();
	bundle.putSerializable("DATA", ticket);
	FragmentFrameActivity.start(activity, bundle, requestCode, FragmentFactoryRegistry.TICKET_ACTIVITY_ID);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
	if (listener == null) {
	    return;
	}
	try {
	    String result = data != null && data.getExtras() != null ? (String) data.getExtras().getSerializable("DATA") : null;
	    listener.onShowTicketWithIdDone(null, result != null ? new JSONObject(result) : mapper.toJson(ticket));
	} catch (JSONException e) {
	    Log.e(TicketShowAction.class.getName(), "Could not answer the ticket view: " + e.getMessage());
	    listener.onShowTicketWithIdDone(e.getMessage(), null);
	}
    }
}
