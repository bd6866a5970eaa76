/*
 * Builds REST requests from the client's public identity fields, sends them through an HttpManager
 * with itself as listener, and routes each reply back to the caller's typed callback. Every
 * sending method starts its request and records the returned id, together with a request-type code
 * and the callback, in pendingRequests while holding the httpClient.requests lock. The four
 * listener methods all funnel into dispatchResponse, which removes that entry under the same lock
 * and picks the callback method from the code. Headers come from one cached map that buildHeaders
 * refreshes on each send. When HttpManager asks whether to retry, shouldRetry trades the stored
 * refresh token for new tokens, saves them to the session and updates the request's Authorization
 * header.
 */
package app.net;

import android.content.Context;
import android.util.Log;

import app.database.AppSession;
import app.database.UserSession;
import app.error.CommunicationError;
import app.util.LogHelper;
import app.support.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fields are read each time a URL or body is built, so baseUrl and the ids must be set before
 * the first request; a null baseUrl makes new StringBuilder(baseUrl) throw.
 */
public class ApiClient implements HttpManager.ResponseListener {
    public final Context context;
    /**
     * Its requests object doubles as the lock that guards pendingRequests, both when a request is
     * stored and when its reply is dispatched.
     */
    public HttpManager httpClient;

    public String baseUrl;
    public String apiVersion;
    public String appVersion;
    public String accessToken;
    public String clientId;
    public String deviceId;
    /** The area (network) that station searches go to: .../journey/{areaId}/locations. */
    public String areaId;
    public String channelId;
    public String accountId;
    public String userAgent;
    public Map<String, String> headers;
    /**
     * Keyed by the id HttpManager returns for a request; an entry lives from the send until the
     * first reply event for that id removes it.
     */
    public Map<Integer, PendingRequest> pendingRequests = new HashMap<>();
    public String acceptLanguage;

    /**
     * Sent with each ticket request as the display parameter built by displayParam.
     */
    public int displayWidth;
    public int displayHeight;

    public int pageLimit;

    /**
     * Only exactly 200 counts as success, so a 201 or 204 reply takes each branch's error path in
     * dispatchResponse.
     */
    public boolean isHttpOk(int httpStatus) {
        return httpStatus == 200;
    }

    public ApiClient(Context context) {
        this.context = context;
        httpClient = new HttpManager(context);
    }

    /**
     * found is false with success true when the server answers 404 or the transport fails, meaning
     * there are no tickets to show.
     */
    public interface TicketListCallback {
        void onResult(boolean success, boolean found, JSONObject data,
                      String error);
    }

    /**
     * On success the barcode argument carries the whole raw response text, not one field of it.
     */
    public interface BarcodeCallback {
        void onResult(boolean success, boolean found, String barcode,
                      String error);
    }

    public interface MessageListCallback {
        void onResult(boolean success, JSONObject data, String error);
    }

    /**
     * Implementors must also supply the inherited onResult with its found flag, although
     * dispatchResponse calls only onLoad, onUpdate or onSync on this type.
     */
    public interface MessagesCallback extends TicketListCallback {
        void onLoad(boolean success, JSONObject data, String error);

        void onUpdate(boolean success, JSONObject data, String error);

        void onSync(boolean success, JSONObject data, String error);
    }

    public interface DeviceCallback {
        void onResult(boolean success, JSONObject data, String error);
    }

    public interface ResponseCallback {
        void onResult(boolean success, JSONObject data, String error);
    }

    public interface ArrayCallback {
        void onResult(boolean success, JSONArray data, String error);
    }

    /**
     * onResult answers ITEM_REQUEST with the parsed body; onStatus answers ITEM_STATUS_REQUEST and
     * gets no body at all.
     */
    public interface ItemCallback {
        void onResult(boolean success, JSONObject data, String error);

        void onStatus(boolean success, String error);
    }

    public interface ResultCallback {
        void onResult(boolean success, JSONObject data, String error);
    }

    /**
     * Serves CANCEL_REQUEST with the server's answer to a cancellation.
     */
    public interface ActionCallback {
        void onCancelResult(boolean success, JSONObject data, String error);
    }

    public interface TicketCallback {
        void onResult(boolean success, boolean found, JSONObject data,
                      String error);
    }

    @Override
    public void onSuccess(int requestId, StringBuilder response) {
        // Reported as status 200 so that isHttpOk passes; the body is then parsed by the branch
        // for the request's type.
        dispatchResponse(requestId, 200, response, null);
    }

    @Override
    public void onFailure(int requestId, int httpStatus, String reason,
                          StringBuilder response) {
        // For status 500 and reason "Server Error" the callback sees "500 Server Error"; a status
        // of 0 leaves the reason unchanged. The failure body is not passed on.
        if (httpStatus != 0) {
            reason = httpStatus + " " + reason;
        }
        dispatchResponse(requestId, httpStatus, null, reason);
    }

    @Override
    public void onError(int requestId, CommunicationError error) {
        // Status -1 marks a transport error; ticket-list and barcode callbacks treat it like 404
        // and report success with nothing found.
        dispatchResponse(requestId, -1, null, error.getMessage());
    }

    @Override
    public void onRedirect(int requestId, String redirectUrl) {
        // 302 is not OK, so every callback reports failure with the text "Redirect"; the redirect
        // URL is not followed.
        dispatchResponse(requestId, 302, null, "Redirect");
    }

    /**
     * The entry is removed first, so a second event for the same id is ignored. Unknown ids and
     * null callbacks are dropped without logging. Each stored callback must implement the
     * interface its type is cast to, or a ClassCastException is thrown here. The removal takes
     * the lock under which a request is started and stored, so a fast reply waits for its entry.
     */
    public final void dispatchResponse(int requestId, int httpStatus,
                                       StringBuilder response, String errorMessage) {
        PendingRequest request;
        synchronized (httpClient.requests) {
            request = pendingRequests.remove(requestId);
        }
        if (request == null) return;

        Object callback = request.callback;
        if (callback == null) return;

        JSONObject json;
        // The case labels are the private type codes stored by the sending methods; the code
        // chooses both the cast and the callback method.
        switch (request.requestType) {
            case TICKET_LIST_REQUEST:
                TicketListCallback ticketCallback = (TicketListCallback) callback;
                // No tickets is not an error here: status 404 or -1 yields success true, found
                // false and no data.
                if (httpStatus == 404 || httpStatus == -1) {
                    ticketCallback.onResult(true, false, null, null);
                } else if (isHttpOk(httpStatus)) {
                    // Success
                    try {
                        // A body that is not a JSON object becomes success false with the parser's
                        // message.
                        ticketCallback.onResult(true, true,
                                new JSONObject(response.toString()), null);
                    } catch (JSONException e) {
                        ticketCallback.onResult(false, false, null,
                                e.getMessage());
                    }
                } else {
                    ticketCallback.onResult(false, false, null, errorMessage);
                }
                break;
            case TICKET_REQUEST:
                TicketCallback ticketDetailsCallback = (TicketCallback) callback;
                if (isHttpOk(httpStatus)) {
                    // Success
                    try {
                        ticketDetailsCallback.onResult(true, true,
                                new JSONObject(response.toString()), null);
                    } catch (JSONException e) {
                        ticketDetailsCallback.onResult(false, false, null,
                                e.getMessage());
                    }
                } else {
                    ticketDetailsCallback.onResult(false, false, null,
                            errorMessage);
                }
                break;
            case TICKET_ID_REQUEST:
                BarcodeCallback barcodeCallback = (BarcodeCallback) callback;
                // Same rule as the ticket list: 404 or a transport error means no barcode,
                // reported as success with found false.
                if (httpStatus == 404 || httpStatus == -1) {
                    barcodeCallback.onResult(true, false, null, null);
                } else if (isHttpOk(httpStatus)) {
                    try {
                        json = new JSONObject(response.toString());
                        // A 200 reply can still carry an "error" object; its "reason" becomes the
                        // error text, or an empty string when reason is absent, since optString
                        // defaults to "".
                        JSONObject jsonErrorObject = json.optJSONObject("error");
                        if (jsonErrorObject != null) {
                            // Returned an error for the barcode
                            barcodeCallback.onResult(false, false, null,
                                    jsonErrorObject.optString("reason"));
                        } else {
                            // The text is passed unparsed even though it was just checked to be
                            // valid JSON.
                            barcodeCallback.onResult(true, true,
                                    response.toString(), null);
                        }
                    } catch (JSONException e) {
                        barcodeCallback.onResult(false, false, null,
                                e.getMessage());
                    }
                } else {
                    barcodeCallback.onResult(false, false, null,
                            errorMessage);
                }
                break;
            case MESSAGE_LIST_REQUEST:
                MessageListCallback messageListCallback = (MessageListCallback) callback;
                if (isHttpOk(httpStatus)) {
                    try {
                        json = new JSONObject(response.toString());
                        messageListCallback.onResult(true, json, null);
                    } catch (JSONException e) {
                        messageListCallback.onResult(false, null,
                                e.getMessage());
                    }
                } else {
                    messageListCallback.onResult(false, null, errorMessage);
                }
                break;
            case OLD_ARRAY_REQUEST:
                // buyTicket registers this type, so an order's reply arrives through onLoad.
                MessagesCallback messagesLoadCallback = (MessagesCallback) callback;
                if (isHttpOk(httpStatus)) {
                    try {
                        json = new JSONObject(response.toString());
                        messagesLoadCallback.onLoad(true, json, null);
                    } catch (JSONException e) {
                        messagesLoadCallback.onLoad(false, null, e.getMessage());
                    }
                } else {
                    messagesLoadCallback.onLoad(false, null, errorMessage);
                }
                break;
            case MESSAGE_SYNC_REQUEST:
                MessagesCallback messagesCallback = (MessagesCallback) callback;
                if (isHttpOk(httpStatus)) {
                    try {
                        json = new JSONObject(response.toString());
                        messagesCallback.onSync(true, json, null);
                    } catch (JSONException e) {
                        messagesCallback.onSync(false, null, e.getMessage());
                    }
                } else {
                    messagesCallback.onSync(false, null, errorMessage);
                }
                break;
            case MESSAGE_UPDATE_REQUEST:
                MessagesCallback messageUpdateCallback = (MessagesCallback) callback;
                if (isHttpOk(httpStatus)) {
                    try {
                        json = new JSONObject(response.toString());
                        messageUpdateCallback.onUpdate(true, json, null);
                    } catch (JSONException e) {
                        messageUpdateCallback.onUpdate(false, null,
                                e.getMessage());
                    }
                } else {
                    messageUpdateCallback.onUpdate(false, null, errorMessage);
                }
                break;
            case RESPONSE_REQUEST:
                ResponseCallback responseCallback = (ResponseCallback) callback;
                if (isHttpOk(httpStatus)) {
                    try {
                        json = new JSONObject(response.toString());
                        responseCallback.onResult(true, json, null);
                    } catch (JSONException e) {
                        responseCallback.onResult(false, null, e.getMessage());
                    }
                } else {
                    responseCallback.onResult(false, null, errorMessage);
                }
                break;
            case RESULT_REQUEST:
                ResultCallback resultCallback = (ResultCallback) callback;
                if (isHttpOk(httpStatus)) {
                    try {
                        json = new JSONObject(response.toString());
                        resultCallback.onResult(true, json, null);
                    } catch (JSONException e) {
                        // This branch alone passes the localized parser message.
                        resultCallback.onResult(false, null,
                                e.getLocalizedMessage());
                    }
                } else {
                    resultCallback.onResult(false, null, errorMessage);
                }
                break;
            case DEVICE_REQUEST:
                DeviceCallback deviceCallback = (DeviceCallback) callback;
                if (isHttpOk(httpStatus)) {
                    try {
                        json = new JSONObject(response.toString());
                        deviceCallback.onResult(true, json, null);
                    } catch (JSONException e) {
                        deviceCallback.onResult(false, null, e.getMessage());
                    }
                } else {
                    deviceCallback.onResult(false, null, errorMessage);
                }
                break;
            case ITEM_REQUEST:
                ItemCallback itemCallback = (ItemCallback) callback;
                if (isHttpOk(httpStatus)) {
                    try {
                        json = new JSONObject(response.toString());
                        itemCallback.onResult(true, json, null);
                    } catch (JSONException e) {
                        itemCallback.onResult(false, null, e.getMessage());
                    }
                } else {
                    itemCallback.onResult(false, null, errorMessage);
                }
                break;
            case ITEM_STATUS_REQUEST:
                ItemCallback itemStatusCallback = (ItemCallback) callback;
                if (isHttpOk(httpStatus)) {
                    // No body is parsed for a status request, so any 200 reply counts as success.
                    itemStatusCallback.onStatus(true, null);
                } else {
                    itemStatusCallback.onStatus(false, errorMessage);
                }
                break;
            case ARRAY_REQUEST:
                ArrayCallback arrayCallback = (ArrayCallback) callback;
                if (isHttpOk(httpStatus)) {
                    try {
                        // The body must be a top-level JSON array; an object body fails here with
                        // the parser's message.
                        JSONArray jsonArray = new JSONArray(response.toString());
                        arrayCallback.onResult(true, jsonArray, null);
                    } catch (JSONException e) {
                        arrayCallback.onResult(false, null, e.getMessage());
                    }
                } else {
                    arrayCallback.onResult(false, null, errorMessage);
                }
                break;
            case CANCEL_REQUEST:
                ActionCallback actionCallback = (ActionCallback) callback;
                if (isHttpOk(httpStatus)) {
                    try {
                        json = new JSONObject(response.toString());
                        actionCallback.onCancelResult(true, json, null);
                    } catch (JSONException e) {
                        actionCallback.onCancelResult(false, null, e.getMessage());
                    }
                } else {
                    actionCallback.onCancelResult(false, null, errorMessage);
                }
                break;
            default:
                // An unknown code is only logged, and its callback is never called.
                Log.e(ApiClient.class.getName(), "Unknown mapping type!");
                break;
        }
    }

    /**
     * With base B, ticket T1 and a 1080x1920 display this requests
     * "B/tickets/T1?display=(1080,1920)&barcode=true"; the ticket id is inserted unencoded, so it
     * must already be URL-safe.
     */
    public int fetchBarcode(String ticketId, BarcodeCallback callback) {
        final StringBuilder sb = new StringBuilder(baseUrl);
        sb.append("/tickets/").append(ticketId)
                .append("?display=").append(displayParam())
                .append("&barcode=true");
        int requestId;
        // Sending and storing must stay in one block on this lock; storing after release would let
        // a quick reply find no entry in dispatchResponse and be dropped.
        synchronized (httpClient.requests) {
            requestId = httpClient.getWithHeaders(sb.toString(),
                    buildHeaders(), this);
            storePending(requestId, new PendingRequest(TICKET_ID_REQUEST, callback));
        }
        return requestId;
    }

    /**
     * With client C, channel 7, account A, fetchNew false and lastKnownId 42 the URL is
     * "B/mobiledevice/C/channel/7/message?accountId=A&lastId=42&"; the query always ends with "&".
     */
    public int fetchMessages(long lastKnownId, boolean fetchNew, MessageListCallback callback) {
        final StringBuilder sb = new StringBuilder(baseUrl);
        sb.append("/mobiledevice/").append(clientId).append("/")
                .append("channel/").append(channelId).append("/message?");
        // The accountId parameter is left out when StringUtils.isEmpty reports the field empty.
        if (!StringUtils.isEmpty(accountId)) {
            sb.append("accountId=").append(accountId).append("&");
        }
        // fetchNew asks for lastOnly and ignores lastKnownId; otherwise the server is given the
        // highest id already held.
        if (fetchNew) {
            sb.append("lastOnly=true&");
        } else {
            sb.append("lastId=").append(lastKnownId).append("&");
        }

        int requestId;
        synchronized (httpClient.requests) {
            requestId = httpClient.getWithHeaders(sb.toString(),
                    buildHeaders(), this);
            storePending(requestId, new PendingRequest(MESSAGE_LIST_REQUEST, callback));
        }
        return requestId;
    }

    /**
     * Requests the ticket list with display size, client, channel and barcodes; groupUtn and
     * lastKnownTicketId are optional filters added only when non-null.
     */
    public int fetchTickets(String groupUtn, String lastKnownTicketId,
                            TicketListCallback callback) {
        final StringBuilder sb = new StringBuilder(baseUrl);
        sb.append("/tickets?display=").append(displayParam());

        // Unlike fetchMessages, only a null accountId is left out; an empty one is sent as
        // "accountId=" with no value.
        if (accountId != null) {
            sb.append("&accountId=");
            sb.append(accountId);
        }
        sb.append("&clientId=");
        sb.append(clientId);
        sb.append("&channelId=");
        sb.append(channelId);
        sb.append("&barcode=true");

        if (groupUtn != null) {
            sb.append("&utn=");
            sb.append(groupUtn);
        }
        if (lastKnownTicketId != null) {
            sb.append("&lastId=");
            sb.append(lastKnownTicketId);
        }
        int requestId;
        synchronized (httpClient.requests) {
            requestId = httpClient.getWithHeaders(sb.toString(),
                    buildHeaders(), this);
            storePending(requestId, new PendingRequest(TICKET_LIST_REQUEST, callback));
        }
        return requestId;
    }

    /**
     * A 720x1280 display gives "(720,1280)"; the parentheses and comma go into the URL unencoded.
     */
    public final String displayParam() {
        return "(" + displayWidth + "," + displayHeight + ")";
    }

    /**
     * Takes no lock itself, so callers must hold httpClient.requests; a second entry under the
     * same id replaces the first.
     */
    public final void storePending(int requestId, PendingRequest request) {
        pendingRequests.put(requestId, request);
    }

    /**
     * The codes only need to be distinct; each sending method picks the one whose case in
     * dispatchResponse casts to the callback interface it was given.
     */
    private static final int TICKET_LIST_REQUEST = 3;
    private static final int TICKET_REQUEST = 14;
    private static final int TICKET_ID_REQUEST = 12;
    private static final int MESSAGE_LIST_REQUEST = 1;
    private static final int MESSAGE_SYNC_REQUEST = 4;
    private static final int MESSAGE_UPDATE_REQUEST = 5;
    private static final int ITEM_REQUEST = 10;
    private static final int ARRAY_REQUEST = 6;
    private static final int RESPONSE_REQUEST = 7;
    private static final int RESULT_REQUEST = 13;
    private static final int ITEM_STATUS_REQUEST = 11;
    private static final int DEVICE_REQUEST = 8;
    private static final int OLD_ARRAY_REQUEST = 2;
    private static final int CANCEL_REQUEST = 15;

    /**
     * An inner class, so each instance also holds a reference to its ApiClient; the callback is
     * kept as Object and cast only when its reply is dispatched.
     */
    public class PendingRequest {
        public int requestType;
        public Object callback;

        public PendingRequest(int requestType, Object callback) {
            this.requestType = requestType;
            this.callback = callback;
        }
    }

    /**
     * The map is created once and the same instance is returned and mutated on every call;
     * User-Agent, X-VER, appInstId and X-APPVER are captured at first use, so later changes to
     * those fields do not reach the headers.
     */
    public final Map<String, String> buildHeaders() {
        if (headers == null) {
            headers = new HashMap<>(10);
            headers.put("User-Agent", userAgent);
            headers.put("X-VER", apiVersion);
            headers.put("appInstId", clientId);
            headers.put("X-APPVER", appVersion);
            headers.put("Accept-Language", acceptLanguage);
            headers.put("Accept", "application/json");
            headers.put("Content-Type", "application/json");
        }
        // Accept-Language is re-put whenever the field no longer matches the cached header value.
        if (!StringUtils.isEqual(headers.get("Accept-Language"), acceptLanguage)) {
            acceptLanguage = acceptLanguage;
            headers.put("Accept-Language", acceptLanguage);
        }
        // Authorization follows accessToken on every call: a token X gives "Bearer X", and a null
        // token removes the header.
        if (accessToken != null) {
            headers.put("Authorization", "Bearer " + accessToken);
        } else {
            headers.remove("Authorization");
        }
        return headers;
    }

    /**
     * POSTs the push registration to "B/mobiledevice/{clientId}/channel/{channelId}"; the
     * accountId key is omitted when null and deviceType is fixed to ANDROID. If the body cannot be
     * built, -1 is returned and the callback is never called.
     */
    public int registerDevice(String registrationId, String barcodeTypes,
                              DeviceCallback callback) {
        final StringBuilder urlStringBuilder = new StringBuilder(baseUrl);
        urlStringBuilder.append("/mobiledevice/")
                .append(clientId)
                .append("/channel/").append(channelId);

        try {
            final JSONObject deviceObject = new JSONObject();
            if (accountId != null) deviceObject.put("accountId", accountId);
            deviceObject.put("deviceType", "ANDROID");
            deviceObject.put("pushNotificationToken", registrationId);
            deviceObject.put("notificationTypes", barcodeTypes);

            int requestId;
            synchronized (httpClient.requests) {
                requestId = httpClient.post(urlStringBuilder.toString(),
                        buildHeaders(), deviceObject, this);
                storePending(requestId, new PendingRequest(DEVICE_REQUEST, callback));
            }
            return requestId;
        } catch (final JSONException e) {
            LogHelper.logError(e, LogHelper.startMessage("Could not create JSON Object: "),
                    ApiClient.class.getName(), e);
        }
        return -1;
    }

    /**
     * POSTs an order to ".../tickets"; the reply comes through the callback's onLoad. If the body
     * cannot be built, nothing is sent, -1 is returned and the callback is never called.
     */
    public int buyTicket(String offerRef, JSONObject user, int transactionId, String transaction,
                         String invoiceMethod, String couponCode, String deviceData, boolean preview,
                         JSONObject options, JSONArray additionalUsers, MessagesCallback callback) {
        final StringBuilder urlStringBuilder = new StringBuilder(baseUrl);
        urlStringBuilder.append("/tickets");
        try {
            // org.json's put with a null value leaves the key out, so null arguments such as
            // couponCode or accountId are simply absent from the body.
            final JSONObject order = new JSONObject();
            order.put("offerRef", offerRef);
            order.put("user", user);
            // transactionId goes in as a JSON number, transaction as a string.
            order.put("transactionId", transactionId);
            order.put("transaction", transaction);
            order.put("invoice", invoiceMethod);
            order.put("coupon", couponCode);
            order.put("deviceData", deviceData);
            order.put("preview", preview);
            order.put("options", options);
            order.put("additionalUsers", additionalUsers);
            order.put("accountId", accountId);
            order.put("clientId", clientId);
            order.put("channelId", channelId);

            int requestId;
            synchronized (httpClient.requests) {
                requestId = httpClient.post(urlStringBuilder.toString(), buildHeaders(), order, this);
                storePending(requestId, new PendingRequest(OLD_ARRAY_REQUEST, callback));
            }
            return requestId;
        } catch (final JSONException e) {
            LogHelper.logError(e, LogHelper.startMessage("Could not create JSON Object: "),
                    ApiClient.class.getName(), e);
        }
        return -1;
    }

    /**
     * PUTs to ".../tickets/{ticketId}/cancel"; the reply comes through onCancelResult.
     */
    public int cancelTicket(String ticketId, ActionCallback callback) {
        return putTicketAction(ticketId, "cancel", CANCEL_REQUEST, callback);
    }

    /**
     * PUTs to ".../tickets/{ticketId}/notify" that the ticket is stored on this device. The
     * callback may be null; otherwise it hears onStatus.
     */
    public int notifyTicket(String ticketId, ItemCallback callback) {
        return putTicketAction(ticketId, "notify", ITEM_STATUS_REQUEST, callback);
    }

    /**
     * Shared PUT for ticket actions: ticket T1 with action "cancel" targets "B/tickets/T1/cancel".
     * requestType selects the dispatch branch, so callback must implement the interface that
     * branch casts to; on a body error -1 is returned.
     */
    public final int putTicketAction(String ticketId, String action, int requestType, Object callback) {
        final StringBuilder urlStringBuilder = new StringBuilder(baseUrl);
        urlStringBuilder.append("/tickets/").append(ticketId).append("/").append(action);
        try {
            final JSONObject body = new JSONObject();
            // Null ids are left out of the body, as put with null drops the key.
            body.put("accountId", accountId);
            body.put("clientId", clientId);
            body.put("channelId", channelId);

            int requestId;
            synchronized (httpClient.requests) {
                requestId = httpClient.put(urlStringBuilder.toString(), buildHeaders(), body, this);
                storePending(requestId, new PendingRequest(requestType, callback));
            }
            return requestId;
        } catch (final JSONException e) {
            LogHelper.logError(e, LogHelper.startMessage("Could not create JSON Object: "),
                    ApiClient.class.getName(), e);
        }
        return -1;
    }

    @Override
    public boolean shouldRetry(HttpManager.Request request) {
        AppSession session = AppSession.instance;
        // The refresh token comes from the stored account, not from this client's fields.
        UserSession user = session.getAccount(false);
        final StringBuilder urlStringBuilder = new StringBuilder(baseUrl);
        urlStringBuilder.append("/auth");
        // The local copy shadows the field and holds the same value.
        String clientId = this.clientId;
        String refreshToken = user.refreshToken;
        String accessToken = null;
        // A separate header map: form content type, no Authorization, and nothing cached, unlike
        // buildHeaders.
        Map<String, String> tokenHeaders = new HashMap<>(10);
        tokenHeaders.put("User-Agent", userAgent);
        tokenHeaders.put("X-VER", apiVersion);
        tokenHeaders.put("X-APPVER", appVersion);
        tokenHeaders.put("appInstId", clientId);
        tokenHeaders.put("Accept", "application/json");
        tokenHeaders.put("Content-Type", "application/x-www-form-urlencoded");
        // For client C and refresh token R this gives
        // "client_id=C&grant_type=refresh_token&refresh_token=R". Both values are form-encoded.
        String refreshPayload = "client_id=" + formEncode(clientId) + "&grant_type="
                + "refresh_token" + "&refresh_token=" + formEncode(refreshToken);
        StringBuilder responseString = new StringBuilder();
        // The reply's body is written into responseString, which is read below only for status
        // 200.
        HttpManager.Response response = httpClient.execute("POST",
                urlStringBuilder.toString(), tokenHeaders,
                refreshPayload != null ? refreshPayload : null,
                responseString);
        int responseCode = response.code;
        if (responseCode == 200) {
            try {
                JSONObject tokens = new JSONObject(responseString.toString());

                // getString throws when a key is missing, so both tokens are required for the
                // refresh to count.
                accessToken = tokens.getString("access_token");
                refreshToken = tokens.getString("refresh_token");
            } catch (final JSONException e) {
                LogHelper.logError(e,
                        LogHelper.startMessage("Could not create JSON object from response data: "),
                        TokenRefresher.class.getName(), e);
                // Clearing refreshToken makes the check below fail even when the access token was
                // already read.
                refreshToken = null;
            }
        } else if (responseCode == 302) {
            // A redirect or any other status leaves accessToken null, so the method returns false.
            Log.e(TokenRefresher.class.getName(), "Redirect not supported!");
        } else {
            String reason = response.message;
            Log.e(TokenRefresher.class.getName(), "Received error: "
                    + responseCode + " " + reason);
        }
        if (accessToken == null || refreshToken == null) {
            return false;
        }
        // Later requests pick up the new token, since buildHeaders reads this field on each send.
        this.accessToken = accessToken;
        user.refreshToken = refreshToken;
        user.accessToken = accessToken;
        // The rotated refresh token is persisted so the next refresh uses it rather than the spent
        // one.
        AppSession.instance.saveAccount(user);

        // Only the request passed in gets the new header; its retry then carries the fresh token.
        request.headers.put("Authorization", "Bearer " + accessToken);

        return true;
    }

    /**
     * URL-form-encodes in UTF-8, so "a b+c" becomes "a+b%2Bc"; null comes back as null, which the
     * concatenation in shouldRetry writes as the text "null".
     */
    private static String formEncode(String value) {
        if (value == null) return null;
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java platforms must support UTF-8, so this only satisfies the checked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * A listener that keeps the tokens from a successful reply in its own fields; every other
     * event is only logged, and shouldRetry always answers false so its requests are never
     * retried.
     */
    public class TokenRefresher implements HttpManager.ResponseListener {
        public String accessToken;
        public String refreshToken;

        @Override
        public void onSuccess(int requestId, StringBuilder response) {
            try {
                JSONObject tokens = new JSONObject(response.toString());

                // If access_token parses but refresh_token is missing, accessToken is updated and
                // refreshToken keeps its old value.
                this.accessToken = tokens.getString("access_token");
                this.refreshToken = tokens.getString("refresh_token");
            } catch (final JSONException e) {
                LogHelper.logError(e, LogHelper.startMessage("Could not create JSON object from response data: "),
                        TokenRefresher.class.getName(), e);
            }
        }

        @Override
        public void onFailure(int requestId, int responseCode, String reason,
                              StringBuilder response) {
            Log.e(TokenRefresher.class.getName(), "Received error: "
                    + responseCode + " " + reason);
        }

        @Override
        public void onError(int requestId, CommunicationError error) {
            Log.e(TokenRefresher.class.getName(),
                    LogHelper.startMessage("Received error: ").append(error.getMessage()).toString(), error);
        }

        @Override
        public void onRedirect(int requestId, String redirectUrl) {
            Log.e(TokenRefresher.class.getName(), "Redirect not supported!");
        }

        @Override
        public boolean shouldRetry(HttpManager.Request request) {
            Log.e(TokenRefresher.class.getName(), "Not authenticated, giving up!");
            return false;
        }

    }
}
