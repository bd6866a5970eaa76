/*
 * Drives a ticket purchase from JSON order data to a stored ticket and reports the outcome through
 * the plugin listener. start either launches a PayPal payment or goes straight to
 * createTransaction. For PayPal, the payment's nonce and device data are written back into the
 * order before continuing. createTransaction reuses or replaces a persisted client transaction,
 * which is valid for one hour, then calls sendBuyRequest. The buy response (onLoad) either returns
 * a preview ticket at once or stores the order's utn and polls fetchTickets. Polling stops when
 * the backend acknowledges delivery or a 90-second deadline passes. Acknowledged tickets are saved
 * locally, and finish sets the DTO status and notifies the listener.
 */
package app.plugin.action;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;
import android.view.View;

import com.miravex.cumo.android.rmv.R;

import app.database.AppSession;
import app.database.LocalTicketInfoDao;
import app.database.Ticket;
import app.database.TicketTable;

import app.net.ApiClient;
import app.net.ApiManager;

import app.payment.PaymentCallback;
import app.payment.PaypalPayment;

import app.support.PurchaseTransaction;
import app.support.StringUtils;

import app.navigation.DialogHelper;

import com.miravex.cumo.basislib.BasisFragmentActivity;
import com.miravex.cumo.cordova.plugins.AbstractDto;
import com.miravex.cumo.cordova.plugins.AccountDto;
import com.miravex.cumo.cordova.plugins.AccountPluginResultListener;

import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import rmv.eticket.ticketing.TicketJsonMapper;

public class TicketBuyHandler extends ActivityHandler implements android.view.View.OnClickListener, ApiClient.MessagesCallback, ApiClient.TicketListCallback, PaymentCallback {

    public final AccountPluginResultListener listener;

    public final AccountDto account;

    public final TicketJsonMapper purchaseData;

    /**
     * Persisted purchase transaction whose id goes with the buy request. createTransaction sets it
     * before sendBuyRequest reads it.
     */
    public PurchaseTransaction transaction;

    /**
     * Index into RETRY_DELAYS_MS for the next polling wait; it only grows.
     */
    public int retryCount = 0;

    /**
     * Collects side values: CANCELED after a user cancel, and the NU value of the last saved
     * ticket.
     */
    public Map<String, String> requestParams = new Hashtable<>();

    /**
     * Order identifier from the buy response. It is used for polling and to pick this order's
     * ticket out of those delivered.
     */
    public String utn;

    /**
     * Id of the newest locally stored ticket, sent with each poll; stays "0" when no ticket is
     * stored.
     */
    public String trackingId = "0";

    public JSONObject options = null;

    public JSONArray additionalUsers = null;

    /**
     * Set from the order's preview flag in sendBuyRequest and false until then. createTransaction
     * reads it to decide whether to show the resume dialog.
     */
    public boolean preview = false;

    public final JSONObject purchaseJson;

    /**
     * Wall-clock time after which unacknowledged polling gives up; reset to 90 seconds ahead by
     * each buy request.
     */
    public long deadlineMillis = 0L;

    /**
     * Last result text from the backend, reused as the finish message when later steps provide
     * none.
     */
    public String message;

    public ApiClient requestManager;

    public PaypalPayment paypalPayment;

    /**
     * Creates a ticket purchase handler.
     *
     * @param activity      Parenting activity.
     * @param listener      Calling for listener for callback.
     * @param account       Account DTO
     * @param purchaseJson  Purchase order detail.
     * @param preview       Whether the purchase should be a preview
     * @param options       Ticket product options
     * @param passengers    List of additional passengers for a ticket product (tariff)
     * @param purchaseData  Purchase data
     */
    public TicketBuyHandler(BasisFragmentActivity activity, AccountPluginResultListener listener, AccountDto account,
                            JSONObject purchaseJson, boolean preview, JSONObject options,
                            JSONArray passengers, TicketJsonMapper purchaseData) {
        // 3002 is the fixed request code for ticket purchases.
        super(activity, 3002);
        this.listener = listener;
        this.account = account;
        this.purchaseData = purchaseData;
        this.additionalUsers = passengers;
        this.options = options;
        this.purchaseJson = purchaseJson;
    }

    /**
     * Performs the ticket purchase request.
     */
    @Override
    public void start() {
        // initiate web request
        if (this.purchaseJson == null) {
            // A missing order ends the flow at once with result code -1, clearing any stored
            // transaction.
            this.account.setMessage("# Der Ticketkauf über das Gateway ist nicht mehr möglich! #");
            this.account.setResponseStatus(AbstractDto.ResponseStatus.ERROR);
            this.account.setResultCode(-1);
            AppSession.getInstance().clearTransactions();
            // RESULT_CANCELED makes onActivityResult dismiss the progress dialog and report
            // failure to the listener.
            onActivityResult(this.requestCode, Activity.RESULT_CANCELED, null);
            return;
        }

        String transaction = getStringField("transaction", this.purchaseJson);
        String invoiceMethod = getStringField("invoice", this.purchaseJson);
        // PayPal is used only when the invoice method is PAYPAL and the order already carries a
        // transaction value. Otherwise the purchase goes straight to the transaction check.
        if (StringUtils.isEqual(invoiceMethod, "PAYPAL") && !StringUtils.isEmpty(transaction)) {
            try {
                JSONObject product = this.purchaseJson.getJSONObject("product");
                Long price = product.getLong("price");
                // Price is in cents, so 1250 becomes "12.50" and 5 becomes "0.05"; the English
                // locale fixes the decimal point.
                String amount = String.format(Locale.ENGLISH, "%3.02f", Double.valueOf(price / 100.0));
                String productName = product.getString("name");
                String tariffInfo = product.getString("timeAreaTariffInfoShort");
                // Names longer than 127 characters are cut to their first 127; the same limit
                // applies to the tariff info below.
                if (productName != null && productName.length() > 127) {
                    productName = productName.substring(0, 127);
                }
                if (tariffInfo != null && tariffInfo.length() > 127) {
                    tariffInfo = tariffInfo.substring(0, 127);
                }

                // start fragment
                this.paypalPayment = new PaypalPayment(this.activity, this);
                // The payment outcome arrives later in onPaymentResult.
                this.paypalPayment.startPayment(transaction, amount);
            } catch (JSONException ex) {
                // On a JSON error only a log entry is written; no payment starts and the listener
                // is not notified.
                Log.e(TicketBuyHandler.class.getName(), "Could not get price from purchase data: " + ex.getLocalizedMessage());
            }
        } else {
            // Save transaction and check previous transactions
            createTransaction();
        }
    }

    /**
     * Compare the purchase data with the pending transaction data and creates or proceeds an eventually pending transaction.
     */
    public final void createTransaction() {
        // The hash code of this offer reference seeds each new transaction created below.
        final String offerRef = getOfferRef();
        // is there an existing transaction?
        String transactionEnc = AppSession.getInstance().storage.prefs.getString("CLIENT_TRANSACTION", "");
        // Any non-null stored value is decoded into a transaction; the timestamp check below
        // decides whether it is still usable.
        this.transaction = transactionEnc != null ? new PurchaseTransaction(transactionEnc) : null;

        if (this.transaction != null) {

            // A transaction stays live for one hour (3,600,000 ms) after its timestamp; a zero
            // timestamp counts as expired.
            boolean notExipered = this.transaction.getTimestamp() != 0L && System.currentTimeMillis() < this.transaction.getTimestamp() + 3600000L;
            if (notExipered) {
                // check if we already bought a ticket
                final String orderUtn = AppSession.getInstance().storage.prefs.getString("CLIENT_TRANSACTION_UTN", null);
                boolean purchaseCompleted = false;
                // A stored ticket carrying the saved order utn means the earlier order was already
                // delivered.
                for (Ticket ticket : AppSession.getInstance().getTicketDao().getAllTickets()) {
                    if (StringUtils.isEqual(ticket.getValue("utn"), orderUtn)) {
                        purchaseCompleted = true;
                        break;
                    }
                }

                // A delivered earlier order is discarded and a fresh transaction is started
                // without asking.
                if (purchaseCompleted) {
                    // previous purchase was completed
                    AppSession.getInstance().clearTransactions();
                    this.transaction = new PurchaseTransaction(offerRef.hashCode());
                    AppSession.getInstance().saveTransaction(this.transaction);
                    sendBuyRequest();
                } else {
                    // In preview mode, an open undelivered transaction leads to no request and no
                    // listener call.
                    if (!this.preview) {
                        // confirm resume or start anew
                        DialogHelper.getInstance().showAskDialog(this.activity, this.activity.getString(R.string.buy_open_transaction), this.activity.getString(R.string.buy_open_buy_again), this.activity.getString(R.string.buy_open_request), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // First button: replace the open transaction with a new one before
                                // sending.
                                TicketBuyHandler.this.transaction = new PurchaseTransaction(offerRef.hashCode());
                                AppSession.getInstance().saveTransaction(TicketBuyHandler.this.transaction);
                                sendBuyRequest();
                            }
                        }, new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Second button: resend using the existing transaction and its id.
                                sendBuyRequest();
                            }
                        });
                    }
                }
            } else {
                // buy anew
                this.transaction = new PurchaseTransaction(offerRef.hashCode());
                // The replacement is saved so a later run sees its new timestamp.
                AppSession.getInstance().saveTransaction(this.transaction);
                sendBuyRequest();
            }
        } else {
            // no prior transaction
            this.transaction = new PurchaseTransaction(offerRef.hashCode());
            AppSession.getInstance().saveTransaction(this.transaction);
            sendBuyRequest();
        }
    }

    /**
     * Sends a ticket purchase request.
     */
    public final void sendBuyRequest() {
        // Polling in onResult gives up once this 90-second deadline has passed.
        this.deadlineMillis = System.currentTimeMillis() + 90000L;
        Ticket latestTicket = AppSession.getInstance().getTicketDao().getLatestTicket();
        if (latestTicket != null) {
            // The newest stored ticket id becomes the tracking id sent with every poll.
            this.trackingId = latestTicket.getTicketId();
        }

        JSONObject user;
        this.requestManager = ApiManager.instance.getApiClient();

        final String offerRef = getOfferRef();
        try {
            // Owner data is reduced to name, birth date and a sex code. If any field is missing,
            // user becomes null and the request goes out without it.
            JSONObject userDto = this.purchaseJson.getJSONObject("owner");
            user = new JSONObject();
            user.put("firstname", userDto.getString("firstname"));
            user.put("lastname", userDto.getString("lastname"));
            user.put("dob", userDto.getString("dob"));
            // The salutation "Herr" maps to "1"; any other value maps to "0".
            user.put("sex", ("Herr".equals(userDto.getString("salutation"))) ? "1" : "0");
        } catch (JSONException ex) {
            Log.e(TicketBuyHandler.class.getName(), "Could not get ticket user from purchase data: " + ex.getLocalizedMessage());
            user = null;
        }

        String transaction = getStringField("transaction", this.purchaseJson);
        String invoiceMethod = getStringField("invoice", this.purchaseJson);
        String couponCode = getStringField("coupon", this.purchaseJson);
        String deviceData = getStringField("deviceData", this.purchaseJson);
        // The order's preview flag overwrites the field, so later callbacks and finish follow it.
        boolean preview = this.purchaseJson.optBoolean("preview");
        this.preview = preview;
        // This handler is passed as callback for the buy response (onLoad) and related messages. A
        // negative request id means nothing was sent.
        int requestId = this.requestManager.buyTicket(offerRef, user, this.transaction.getId(), transaction, invoiceMethod, couponCode, deviceData, preview, this.options, this.additionalUsers, this);
        if (requestId < 0) {
            // request could not be sent
            this.account.setMessage("#Kauf derzeit nicht möglich.#");
            // The failure path mirrors start: error status, code -1, cleared transactions and a
            // cancelled result.
            this.account.setResponseStatus(AbstractDto.ResponseStatus.ERROR);
            this.account.setResultCode(-1);
            AppSession.getInstance().clearTransactions();
            onActivityResult(this.requestCode, Activity.RESULT_CANCELED, null);
        }
    }

    /**
     * If the payment process failed or was completed.
     *
     * @param result result
     */
    public void onPaymentResult(final PaymentCallback.PaymentResult result) {
        // The payment helper is cleaned up before any branch runs.
        this.paypalPayment.clean();
        switch (result.status) {
            case ERROR:
                // Payment errors go straight to finish with the payment's message. Stored
                // transactions are not cleared on this path.
                finish(false, result.message);
                break;
            case CANCELLED:
                this.account.setResponseStatus(AbstractDto.ResponseStatus.CANCELED);
                this.account.setMessage(this.activity.getString(R.string.payment_cancelled));
                this.account.setResponseStatus(AbstractDto.ResponseStatus.CANCELED);
                // Cancellation is reported to the listener directly rather than through finish,
                // with one message for the DTO and another for the session.
                AppSession.getInstance().setResultMessage(this.activity.getString(R.string.ticket_cancelled));
                this.listener.onBuyDone(false, this.account);
                AppSession.getInstance().clearTransactions();
                break;
            case OK:
                try {
                    // The payment nonce replaces the order's transaction value so sendBuyRequest
                    // forwards it; device data is stored alongside.
                    this.purchaseJson.put("transaction", result.nonce);
                    this.purchaseJson.put("deviceData", result.deviceData);
                } catch (JSONException ex) {
                    Log.e(TicketBuyHandler.class.getName(), "Could not replace transaction with nonce: " + ex.getLocalizedMessage());
                    // If the order cannot be updated, the flow stops here without notifying the
                    // listener.
                    return;
                }
                createTransaction();
                break;
        }
    }

    /**
     * Cancels the ongoing purchase request.
     */
    @Override
    public void onClick(View view) {
        // Cancels pending gateway requests and records the cancellation in requestParams; no
        // listener is notified here.
        ApiManager.instance.getGatewayClient().cancel();
        this.requestParams.put("CANCELED", "true");
    }

    /**
     * Gets the purchase product reference from the purchase data provided by WebGateway.
     *
     * @return product reference offer reference.
     */
    public final String getOfferRef() {
        // Returns null when the product or its offerRef is missing; the error is only logged.
        String offerRef = null;
        try {
            JSONObject product = this.purchaseJson.getJSONObject("product");
            offerRef = product.getString("offerRef");
        } catch (JSONException ex) {
            Log.e(TicketBuyHandler.class.getName(), "Could not get offerRef from purchase data: " + ex.getLocalizedMessage());
        }
        return offerRef;
    }

    /**
     * Gets a field value from a JSONObject.
     *
     * @param field field name.
     * @param purchase JSON object.
     * @return field value or null
     */
    public final String getStringField(String field, JSONObject purchase) {
        // A null object or a missing field yields null. JSON null values and the literal text
        // "null" also map to null, so {"coupon":"null"} gives null.
        if (purchase == null || !purchase.has(field)) {
            return null;
        }
        String text = purchase.optString(field, null);
        return text != null && !StringUtils.isEqual(text, "null") ? text : null;
    }

    /**
     * Polls the ticket request.
     */
    public final void pollTicket() {
        // Replies arrive in onResult; each poll sends the order utn and the tracking id.
        this.requestManager.fetchTickets(this.utn, this.trackingId, this);
    }

    /**
     * Resolves the purchase request.
     *
     * @param success buy success.
     * @param param JSON data.
     * @param message Response message.
     */
    @Override
    public void onLoad(boolean success, JSONObject param, String message) {
        // A failed buy response clears stored transactions before reporting failure.
        if (!success) {
            AppSession.getInstance().clearTransactions();
            finish(false, message);
            return;
        }
        // resultText is kept as the default message for later finish calls.
        this.message = param.optString("resultText");
        try {
            JSONObject ticketJson = param.getJSONObject("ticket");
            // direct delivery or user confirmation
            if (this.preview) {
                this.account.getValidTickets().add(ticketJson);
                this.activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finish(true, TicketBuyHandler.this.message);
                    }
                });
                return;
            } else {
                this.utn = ticketJson.getString("utn");
                // store utn for later use
                // Stored so createTransaction can later tell whether this order was delivered.
                AppSession.getInstance().storage.prefs.edit().putString("CLIENT_TRANSACTION_UTN", this.utn).commit();
                // The calling thread blocks for one second before the first poll; an interrupt
                // only ends the wait early.
                try {
                    Thread.sleep(1000L);
                } catch (InterruptedException ex) {
                }
                pollTicket();
                return;
            }
        } catch (JSONException ex) {
            // A missing ticket object or utn ends the flow with the saved result text, or with a
            // stock message when that is null.
            String msg = this.message;
            finish(false, (msg == null) ? this.activity.getString(R.string.err_ticket_missing) : msg);
        }
    }

    /**
     * Resolves the ticket purchase request. 1) Saves the ticket received and 2) finalizes the request.
     * @param success result status
     * @param acknowledged if true a ticket request was passed to the backend
     * @param response JSON data
     * @param message message string
     */
    @Override
    public void onResult(boolean success, boolean acknowledged, JSONObject response, String message) {
        // A failed poll ends the flow at once. Stored transactions remain, because finish(false)
        // does not clear them.
        if (!success) {
            if (message == null) {
                message = this.activity.getString(R.string.err_ticket_missing);
            }
            finish(false, message);
            return;
        }
        // ticket data received: request new data or complete with a given success message
        if (!acknowledged) {
            // Unacknowledged polls continue until the deadline set in sendBuyRequest passes.
            if (System.currentTimeMillis() > this.deadlineMillis) {
                finish(false, this.activity.getString(R.string.get_ticket_timeout));
                return;
            }
            // wait before polling again; a fixed delay is used once all retry delays are used up
            long delay;
            // Waits follow RETRY_DELAYS_MS in order, e.g. 1000, 500, 500, 500 ms for the first
            // four polls. The eleven entries total 14,500 ms; after that every wait is 1000 ms.
            if (this.retryCount < RETRY_DELAYS_MS.length) {
                delay = RETRY_DELAYS_MS[this.retryCount++];
            } else {
                delay = 1000L;
            }
            try {
                // The sleep blocks the calling thread for the whole delay.
                Thread.sleep(delay);
            } catch (InterruptedException ex) {
            }
            pollTicket();
        } else {
            // ticket purchase was successful ...
            this.message = response.optString("message", this.message);
            // save ticket to local DB
            try {
                // Each array entry is a ticket as a JSON string.
                JSONArray array = response.getJSONArray("tickets");
                for (int i = 0, l = array.length(); i < l; i++) {
                    String value = array.getString(i);
                    int index;
                    // Only entries containing both receiptNumber and timeAreaTariffInfo are saved.
                    if (((index = value.indexOf("receiptNumber")) != -1) && ((index = value.indexOf("timeAreaTariffInfo")) != -1)) {
                        Ticket ticket = saveTicket(value);
                        // Every qualifying ticket is stored, but only the one whose utn equals
                        // this order's utn is added to the DTO's valid tickets.
                        if (this.utn != null && this.utn.equals(ticket.getValue("utn"))) {
                            account.getValidTickets().add(ticket.toJson());
                        }
                    }
                }
                // Success is reported after the whole array is saved. The finally block then
                // clears stored transactions in both outcomes.
                finish(true, this.message);
            }
            catch (JSONException ex) {
                // data from gateway could not be parsed
                finish(false, (this.message == null) ? this.activity.getString(R.string.err_ticket_missing) : this.message);
            } finally {
                // reset session store
                AppSession.getInstance().clearTransactions();
            }
        }
    }

    /**
     * Finishes the ticket purchase request.
     * @param success result status
     * @param message message string
     */
    public final void finish(boolean success, String message) {
        // Status and message are always set on the DTO before the listener runs.
        this.account.setResponseStatus(success ? AbstractDto.ResponseStatus.OK : AbstractDto.ResponseStatus.ERROR);
        this.account.setMessage(message);
        // For non-preview successes, the session message is the backend text with escaped \n
        // sequences turned into line breaks. An empty message falls back to the stock success text
        // below.
        if (success && !StringUtils.isEmpty(message) && !this.preview) {
            AppSession.getInstance().setResultMessage(message.replace("\\n", "\n"));
        }
        if (success && StringUtils.isEmpty(message)==true && !this.preview)
        {
            AppSession.getInstance().setResultMessage(this.activity.getString(R.string.ticket_success));
        }
        this.listener.onBuyDone(success, this.account);
        // Only a success clears stored transactions here. After a failure, createTransaction can
        // still offer to resume within the hour.
        if (success) {
            AppSession.getInstance().clearTransactions();
        }
    }

    /**
     * Resolves the update message response.
     *
     * @param success result status
     * @param param result
     * @param message message
     */
    @Override
    public void onUpdate(boolean success, JSONObject param, String message) {
        // just forward the message
        finish(false, message);
    }

    /**
     * Resolved the sync message response.
     *
     * @param success sync status
     * @param param sync data
     * @param message message
     */
    @Override
    public void onSync(boolean success, JSONObject param, String message) {
        // nothing to do here
    }

    /**
     * Handles the activity result.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The progress dialog is dismissed first, so it closes for both success and failure.
        DialogHelper.getInstance().dismissProgress(this.activity);
        // Any result other than RESULT_OK clears transactions and reports failure; this covers the
        // cancellations from start and sendBuyRequest.
        if (resultCode != Activity.RESULT_OK) {
            AppSession.getInstance().clearTransactions();
            this.listener.onBuyDone(false, this.account);
            return;
        }

        // RESULT_OK resumes polling with the current utn and tracking id.
        pollTicket();
    }

    /**
     * Saves a ticket received from the backend.
     *
     * @param value JSON ticket data.
     * @return the saved ticket
     */
    public final Ticket saveTicket(String value) {
        // The DAO returns the stored ticket id, which is used to read the saved row back.
        String id = AppSession.getInstance().getTicketDao().saveTicket(value, this.purchaseData);
        SQLiteDatabase db = AppSession.getInstance().getTicketDao().getWritableDb();
        Cursor cursor = db.query("tickets", TicketTable.projectionFull, "ticketid=?", new String[]{id}, null, null, null);
        Ticket ticket = null;
        // The ticket is rebuilt from the stored shortdata column and given its row id.
        if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            ticket = Ticket.parse(cursor.getString(cursor.getColumnIndex("shortdata")));
            ticket.rowId = cursor.getString(cursor.getColumnIndex("_id"));
        }
        cursor.close();

        if (ticket != null) {
            // store the current timestamp
            long nowSec = System.currentTimeMillis() / 1000;
            LocalTicketInfoDao ticketInfo = AppSession.getInstance().getLocalTicketInfo();
            String rowId = ticket.rowId;
            String[] argsSel = {rowId};
            cursor = ticketInfo.getWritableDb().query(ticketInfo.tableName, LocalTicketInfoDao.columns, "_id=?", argsSel, null, null, null);
            // Insert or update keeps one local info row per ticket row id.
            boolean hasExistingInfo = cursor.getCount() > 0;
            cursor.close();
            ContentValues values = new ContentValues();
            values.put("deliverytime", Long.valueOf(nowSec));
            if (!hasExistingInfo) {
                values.put("_id", rowId);
                ticketInfo.getWritableDb().insert(ticketInfo.tableName, null, values);
            } else {
                ticketInfo.getWritableDb().update(ticketInfo.tableName, values, "_id=?", argsSel);
            }
            ticket.timestamp = nowSec;
            // NU falls back to id, then to TI, then to an empty string.
            String nu = ticket.getValueOrDefault("NU", ticket.getValueOrDefault("id", ticket.getValueOrDefault("TI", "")));
            this.requestParams.put("NU", nu);
        }

        // Tells the backend which ticket was stored locally.
        this.requestManager.notifyTicket(ticket.getTicketId(), null);
        return ticket;
    }

    /**
     * Ticket request retry delays.
     */
    public static final int[] RETRY_DELAYS_MS = new int[] {
            1000,
            500,
            500,
            500,
            1000,
            1000,
            2000,
            2000,
            2000,
            2000,
            2000
    };

}
