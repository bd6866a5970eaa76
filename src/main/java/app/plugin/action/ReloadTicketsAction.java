/*
 * Refreshes the stored tickets from the ticket API and fills the account's ticket lists. start()
 * asks for tickets newer than the latest stored one and also re-fetches barcodes of valid tickets
 * that need a refresh. The ticket-list callback prunes and stores tickets, then fetches barcodes
 * for ids still missing from the table. pendingCount counts those outstanding fetches; when it
 * reaches zero, distributeTickets rebuilds the lists and finish() reports to the listener.
 */
package app.plugin.action;

import android.content.Intent;
import android.util.Log;

import com.miravex.cumo.android.rmv.R;
import app.database.AppSession;
import app.database.Ticket;
import app.database.TicketTable;
import app.net.ApiClient;
import app.net.ApiClient.BarcodeCallback;
import app.net.ApiClient.TicketListCallback;
import app.net.ApiManager;

import app.util.LogHelper;
import rmv.eticket.ticketing.TicketJsonMapper;

import com.miravex.cumo.basislib.BasisFragmentActivity;
import com.miravex.cumo.cordova.plugins.AbstractDto;
import com.miravex.cumo.cordova.plugins.AccountDto;
import com.miravex.cumo.cordova.plugins.AccountPluginResultListener;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReloadTicketsAction extends ActivityHandler implements TicketListCallback, BarcodeCallback  {

    public final AccountPluginResultListener listener;
    public final AccountDto account;
    public ApiClient ticketLoader;
    public final TicketJsonMapper ticketSink;
    /**
     * Counts only the barcode fetches started from the ticket-list callback. The refresh fetches
     * started in start() are not counted.
     */
    public AtomicInteger pendingCount = new AtomicInteger(0);

    public ReloadTicketsAction(BasisFragmentActivity activity, AccountPluginResultListener listener, AccountDto account,
	    TicketJsonMapper ticketSink) {
	super(activity, 3003);
	this.listener = listener;
	this.account = account;
	this.ticketSink = ticketSink;
    }

    @Override
    public void onResult(boolean success, boolean ticketChanged, JSONObject result, String message) {

	if (success && result != null) {
	    // The server's message, when present, replaces the one passed in.
	    String resultMessage = result.optString("message", message);

	    try {
		JSONArray tickets = result.getJSONArray("tickets");
		int ticketCount = tickets.length();
		ArrayList<String> ticketIds = new ArrayList<String>(tickets.length());

		for (int i = 0; i < ticketCount; i++) {
		    JSONObject ticket = tickets.getJSONObject(i);
		    // Entries that are missing or have no id are not added to the id list.
		    if (ticket != null) {
			String ticketId = ticket.optString("id", null);
			if (ticketId != null) {
			    ticketIds.add(ticketId);
			}
		    }
		}

		TicketTable table = AppSession.instance.getTicketDao();
		// Stored tickets whose ids the server did not list are removed before anything is saved.
		table.removeTicketsNotIn(ticketIds);
		// Store the tickets that carry full tariff data
		for (int i = 0; i < ticketCount; i++) {
		    String ticket = tickets.getString(i);
		    // This is a plain substring test on the raw JSON text. A ticket lacking either key is
		    // not saved here, so it stays missing and is fetched by barcode below.
		    if (ticket.indexOf("receiptNumber") != -1 && ticket.indexOf("timeAreaTariffInfo") != -1) {
			table.saveTicket(ticket, ticketSink);
		    }
		}
		
		// Load barcodes for the tickets that are not there yet
		BarcodeCallback localCallback = new BarcodeCallback() {
		    
		    @Override
		    public void onResult(boolean success, boolean ticketChanged, String ticketId,
			    String message) {
			ReloadTicketsAction.this.onResult(success, ticketChanged, ticketId, message);
			// The decrement comes after the forwarded save, so whichever fetch finishes last
			// rebuilds the lists and reports once.
			if (pendingCount.decrementAndGet() == 0) {
			    distributeTickets();
			    finish(true, resultMessage != null ? resultMessage : message);
			}
		    }
		};
		
		List<String> list = table.getTicketIds();
		// Example: the server lists A, B and C, and only A and B carry tariff data and are saved.
		// C alone is missing, so pendingCount becomes 1 and the report waits for C's barcode
		// callback.
		for (String t : ticketIds) {
		    if (!list.contains(t)) {
			pendingCount.incrementAndGet();
			ticketLoader.fetchBarcode(t, localCallback);
		    }
		}
		
		// With no missing tickets no counted callbacks follow, so the report happens here.
		if (pendingCount.get() == 0) {
		    distributeTickets();
		    finish(true, resultMessage != null ? resultMessage : message);
		}
		
		return;
	    } catch (JSONException e) {
		// A malformed tickets array fails the whole reload with the server message, which may be
		// null.
		finish(false, resultMessage);
		return;
	    }
	}
	// Reached on failure or a null result. The passed message is preferred over the generic
	// loading error.
	finish(false, message != null ? message : activity.getString(R.string.err_loading_tickets));
    }

    @Override
    public void onResult(boolean success, boolean ticketChanged, String ticketId, String message) {
	// The string passed as ticketId is parsed as a ticket and stored as ticket data. Only a
	// successful, changed result is saved, and the lists are then rebuilt.
	if (success && ticketChanged && ticketId != null) {
	    Ticket t = Ticket.parse(ticketId);
	    String id = t.getTicketId();
	    TicketTable table = AppSession.instance.getTicketDao();
	    table.saveTicket(ticketId, ticketSink);
	    distributeTickets();
	} else {
	    String info = "Ticket not loaded, message=" + message;
	    Log.e(ReloadTicketsAction.class.getName(), info);
	}
    }

    @Override
    public void start() {
	TicketTable table = AppSession.instance.getTicketDao();
	Ticket ticket = table.getLatestTicket();
	// An empty table asks for everything newer than "0".
	String latestTicketId = ticket != null ? ticket.getTicketId() : "0";
	ticketLoader = ApiManager.instance.getApiClient();
	int pending = ticketLoader.fetchTickets(null, latestTicketId, this);
	// A negative value from fetchTickets fails the reload at once, and no barcode refresh is
	// started.
	if (pending < 0) {
	    finish(false, activity.getString(R.string.err_loading_tickets));
	} else {
	    // Refresh barcodes of valid tickets that need it
	    ArrayList<String> list = new ArrayList<String>(10);
	    for (Ticket t : table.getAllTickets()) {
		if (t.isValid() && t.needsRefresh()) {
		    list.add(t.getTicketId());
		}
	    }

	    if (!list.isEmpty()) {
		int counter = list.size();
		for (String id : list) {
		    // These fetches report to this class's own barcode callback, which saves and
		    // redistributes but never calls finish().
		    ticketLoader.fetchBarcode(id, this);
		}
	    }
	}
    }

    public final void finish(boolean success, String message) {
	account.setResponseStatus(success ? AbstractDto.ResponseStatus.OK : AbstractDto.ResponseStatus.ERROR);
	account.setMessage(message);
	listener.onReloadTicketsDone(account);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	// Reports the account as it stands, without changing its status or message.
	listener.onReloadTicketsDone(account);
    }

    /**
     * Fills the account's lists anew with every stored ticket. Layouts other than "RMV.2" and IPSI
     * tickets are skipped.
     */
    public final void distributeTickets() {
	account.getValidTickets().clear();
	account.getExpiredTickets().clear();
	account.getIpsiTickets().clear();
	account.getExpiredIpsiTickets().clear();
	Date currentDate = new Date();
	TicketTable table = AppSession.instance.getTicketDao();
	List<Ticket> tickets = table.getAllTickets();
	for (Ticket ticket : tickets) {
	    try {
		if (ticket.getLayout().equals("RMV.2")) {
		    // Expired RMV.2 tickets are those flagged as expired or whose validity end lies before
		    // the current date.
		    if (ticket.isExpired() || currentDate.after(ticket.getValidityEnd())) {
			account.getExpiredTickets().add(ticket.toJson());
		    } else {
			account.getValidTickets().add(ticket.toJson());
		    }
		} else if (ticket.isIpsi()) {
		    if (ticket.isValid()) {
			account.getIpsiTickets().add(ticket.toJson());
		    } else {
			account.getExpiredIpsiTickets().add(ticket.toJson());
		    }
		}
	    } catch (JSONException e) {
		LogHelper.logError(e, LogHelper.startMessage("Could not format ticket: "), ReloadTicketsAction.class.getName());
	    }
	}
    }
}
