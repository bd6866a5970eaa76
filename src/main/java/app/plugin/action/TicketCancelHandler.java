package app.plugin.action;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.miravex.cumo.android.rmv.R;

import app.database.AppSession;
import app.database.Ticket;

import app.net.ApiClient;
import app.net.ApiManager;

import com.miravex.cumo.basislib.BasisFragmentActivity;
import com.miravex.cumo.cordova.plugins.AbstractDto;
import com.miravex.cumo.cordova.plugins.AccountDto;
import com.miravex.cumo.cordova.plugins.AccountPluginResultListener;

import org.json.JSONObject;

import rmv.eticket.ticketing.TicketJsonMapper;

/**
 * Cancels a ticket, then downloads its updated barcode data and saves it before reporting to the
 * listener.
 */
public class TicketCancelHandler extends ActivityHandler implements ApiClient.ActionCallback, ApiClient.BarcodeCallback {

    public final AccountPluginResultListener listener;

    public final AccountDto account;

    public final TicketJsonMapper purchaseData;

    public final String ticketId;

    public ApiClient requestManager;

    /**
     * Creates a ticket cancellation handler.
     *
     * @param activity Parent activity.
     * @param listener Callback listener.
     * @param account Account reference.
     * @param ticketId Ticket identifier
     * @param purchaseData Serializer for ticket data
     */
    public TicketCancelHandler(BasisFragmentActivity activity, AccountPluginResultListener listener,
                               AccountDto account, String ticketId, TicketJsonMapper purchaseData) {
        super(activity, 3007);
        this.ticketId = ticketId;
        this.account = account;
        this.listener = listener;
        this.purchaseData = purchaseData;
    }

    /**
     * Initiates and starts a cancellation operation.
     */
    @Override
    public void start() {
        this.requestManager = ApiManager.instance.getApiClient();
        // A negative id means the request was not sent.
        if (this.requestManager.cancelTicket(this.ticketId, this) < 0) {
            this.account.setMessage(this.activity.getResources().getString(R.string.cancel_ticket_not_possible));
            this.account.setResponseStatus(AbstractDto.ResponseStatus.ERROR);
            this.account.setResultCode(-1);
            // Every path passes RESULT_OK, so the listener always receives true; the outcome is in
            // the account's response status.
            onActivityResult(this.requestCode, Activity.RESULT_OK, null);
        }
    }

    /**
     * Resolves a ticket cancellation response.
     *
     * @param success Success status.
     * @param param Response data.
     * @param message Result message.
     */
    @Override
    public void onCancelResult(boolean success, JSONObject param, String message) {
        if (success) {
            // Success is reported only after the updated ticket data has been fetched.
            this.requestManager.fetchBarcode(this.ticketId, this);
        } else {
            this.account.setMessage(message);
            this.account.setResultCode(-1);
            this.account.setResponseStatus(AbstractDto.ResponseStatus.ERROR);
            onActivityResult(this.requestCode, Activity.RESULT_OK, null);
        }
    }

    /**
     * Resolves a purchased ticket data request
     *
     * @param success Success result
     * @param bundled Whether ticket data was delivered
     * @param resultStatus Ticket data
     * @param resultInfo Result message
     */
    @Override
    public void onResult(boolean success, boolean bundled, String resultStatus, String resultInfo) {
        // Saved and reported as OK only when successful, bundled and non-null; otherwise the result
        // is logged and reported as an error.
        if (success && bundled && resultStatus != null) {
            Ticket ticket = Ticket.parse(resultStatus);
            String id = ticket.getTicketId();
            AppSession.getInstance().getTicketDao().saveTicket(resultStatus, this.purchaseData);
            this.account.setMessage(resultInfo);
            this.account.setResultCode(-1);
            this.account.setResponseStatus(AbstractDto.ResponseStatus.OK);
            onActivityResult(this.requestCode, Activity.RESULT_OK, null);
        } else {
            Log.e(TicketCancelHandler.class.getName(), "Ticket not loaded, message=" + resultInfo);
            this.account.setMessage(resultInfo);
            this.account.setResultCode(-1);
            this.account.setResponseStatus(AbstractDto.ResponseStatus.ERROR);
            onActivityResult(this.requestCode, Activity.RESULT_OK, null);
        }
    }

    /**
     * Handles the activity result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        this.listener.onCancelTicketDone(resultCode == Activity.RESULT_OK, this.account);
    }

}
