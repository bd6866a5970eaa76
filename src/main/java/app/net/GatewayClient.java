/*
 * Talks to the gateway backend: each request method builds a RequestParams set and sends it
 * through ServerConnector.sendWithRetry to the URL resolved by ApiManager. A return of 0 counts as
 * success, after which the JSON body is loaded into the caller's response table. The inner
 * Runnable tasks run these methods on background threads and report each step to a ResultCallback
 * under a numeric request code, stopping when the thread is interrupted or the callback returns
 * false. login stores userId and token on the client and later calls add them to their parameters,
 * and requestThread is shared by the tasks and cancel(), which interrupts it.
 */
package app.net;

import android.location.Location;
import android.util.Log;

import app.database.AppSession;
import app.error.CommunicationError;
import app.support.BackendType;
import app.support.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class GatewayClient {

    public int screenWidth;
    public int densityDpi;
    public String clientId;
    /**
     * Set by login from the response, and overwritten by ApiManager.getGatewayClient on each call
     * with the session's values; synchronize and sendDisplayInfo send it only together with token.
     */
    public String userId;
    public String token;
    public String userName;
    public LocationMode locationMode;
    public RequestParams baseParams;
    public ServerConnector connector;
    /**
     * Holds the running one-off task's thread for cancel(). Tasks clear it when they finish, and
     * changePassword replaces it without stopping an earlier thread, so cancel reaches only the
     * latest one.
     */
    public Thread requestThread;
    /**
     * Cleared by AccountIdTask only after its final MA step completes without interruption.
     */
    public Thread accountThread;

    public enum LocationMode {
        GetStopNames,
        GetLocations
    }

    /**
     * Chains four requests on one thread: login (code 1), display info (2), data download (13) and
     * device registration (11). Each next step runs only when the callback returned true for the
     * previous one and that step did not fail; a thread interrupt ends the chain with no further
     * callback. requestThread is cleared on every exit.
     */
    public class LoginTask implements Runnable {
        public final String userName;
        public final String password;
        public final String machineId;
        public final String pushToken;
        public final String notificationType;
        public ResultCallback callback;

        public LoginTask(String userName, String password, String machineId, String pushToken, String notificationType, ResultCallback callback) {
            this.userName = userName;
            this.password = password;
            this.machineId = machineId;
            this.pushToken = pushToken;
            this.notificationType = notificationType;
            this.callback = callback;
        }

        public void run() {
            boolean success;
            boolean proceed;
            boolean stepSuccess;
            RequestParams response = new RequestParams();
            try {
                success = GatewayClient.this.login(this.userName, this.password, this.machineId, response);
                if (!Thread.currentThread().isInterrupted()) {
                    proceed = this.callback.onResult(1, success, response, null, null);
                } else {
                    // Interrupted: no callback is made, and proceed=false ends the chain at the
                    // check below.
                    proceed = false;
                    success = true;
                }
            } catch (CommunicationError e) {
                this.callback.onResult(1, false, response, e.getMessage(), e);
                success = true;
                proceed = false;
            }
            if (proceed && success) {
                // The user id from the login answer is copied into the connector's params table
                // before the following steps.
                if (response.get("UI") != null) {
                    GatewayClient.this.connector.params.put("UI", response.get("UI"));
                }
                response.clear();
                try {
                    stepSuccess = GatewayClient.this.sendDisplayInfo(response);
                    if (!Thread.currentThread().isInterrupted()) {
                        proceed = this.callback.onResult(2, stepSuccess, response, null, null);
                    } else {
                        proceed = false;
                        stepSuccess = true;
                    }
                } catch (CommunicationError e) {
                    this.callback.onResult(2, false, response, e.getMessage(), e);
                    stepSuccess = true;
                    proceed = true;
                }
                if (proceed && stepSuccess) {
                    response.clear();
                    try {
                        success = GatewayClient.this.synchronize(response, (StringBuffer) null);
                        if (!Thread.currentThread().isInterrupted()) {
                            proceed = this.callback.onResult(13, success, response, null, null);
                        } else {
                            proceed = false;
                        }
                    } catch (CommunicationError e) {
                        this.callback.onResult(13, false, response, e.getMessage(), e);
                        success = true;
                    }
                    if (proceed && success) {
                        response.clear();
                        try {
                            stepSuccess = GatewayClient.this.registerDevice(this.pushToken, this.notificationType, response);
                            if (!Thread.currentThread().isInterrupted()) {
                                this.callback.onResult(11, stepSuccess, response, null, null);
                            }
                        } catch (CommunicationError e) {
                            this.callback.onResult(11, false, response, e.getMessage(), e);
                        }
                        GatewayClient.this.requestThread = null;
                        return;
                    }
                    GatewayClient.this.requestThread = null;
                    return;
                }
                GatewayClient.this.requestThread = null;
                return;
            }
            GatewayClient.this.requestThread = null;
        }
    }

    public class ChangePasswordTask implements Runnable {
        public final String oldPassword;
        public final String newPassword;
        public ResultCallback callback;

        public ChangePasswordTask(String oldPassword, String newPassword, ResultCallback callback) {
            this.oldPassword = oldPassword;
            this.newPassword = newPassword;
            this.callback = callback;
        }

        public void run() {
            RequestParams response = new RequestParams();
            try {
                boolean success = GatewayClient.this.changePassword(this.oldPassword, this.newPassword, response);
                if (!Thread.currentThread().isInterrupted()) {
                    this.callback.onResult(7, success, response, null, null);
                }
            } catch (CommunicationError e) {
                this.callback.onResult(7, false, response, e.getMessage(), e);
            }
            // Cleared even after an error, so cancel() no longer sees this thread.
            GatewayClient.this.requestThread = null;
        }
    }

    /**
     * Runs requestLocations once and reports under code 5; action names the gateway request sent,
     * and an interrupt suppresses the callback.
     */
    public class LocationTask implements Runnable {
        public ResultCallback callback;
        public final String cityName;
        public final String stopName;
        public final Location location;
        public final String dataType;
        public final String action;

        public LocationTask(String cityName, String stopName, Location location, String dataType, String action, ResultCallback callback) {
            this.cityName = cityName;
            this.stopName = stopName;
            this.location = location;
            this.dataType = dataType;
            this.action = action;
            this.callback = callback;
        }

        public void run() {
            RequestParams response = new RequestParams();
            try {
                boolean success = GatewayClient.this.requestLocations(response, this.cityName, this.stopName, this.location, this.dataType, this.action);
                if (!Thread.currentThread().isInterrupted()) {
                    this.callback.onResult(5, success, response, null, null);
                }
            } catch (CommunicationError e) {
                this.callback.onResult(5, false, response, e.getMessage(), e);
            }
            GatewayClient.this.requestThread = null;
        }
    }

    /**
     * Run on its own daemon thread by synchronizeAsync; callback may be null, and neither thread
     * field is touched, so cancel() cannot interrupt it.
     */
    public class SyncDataTask implements Runnable {
        public StringBuffer data;
        public int requestCode;
        public ResultCallback callback;

        public SyncDataTask(StringBuffer data, ResultCallback callback) {
            this.callback = callback;
            this.data = data;
            // Upload when data is given, download otherwise
            this.requestCode = this.data == null ? 13 : 14;
        }

        public void run() {
            RequestParams response = new RequestParams();
            try {
                boolean success = GatewayClient.this.synchronize(response, this.data);
                if (!Thread.currentThread().isInterrupted() && this.callback != null) {
                    this.callback.onResult(this.requestCode, success, response, null, null);
                }
            } catch (CommunicationError e) {
                if (this.callback != null) {
                    this.callback.onResult(this.requestCode, false, response, e.getMessage(), e);
                }
            }
        }
    }

    /**
     * Runs up to three requests in order: a plain GET of primaryUrl (code 6), a GET of
     * secondaryUrl (code 10) and the gateway MA request (code 8). A null URL skips its GET, while
     * a GET whose callback returns false, or that is interrupted, stops the task before the next
     * step.
     */
    public class AccountIdTask implements Runnable {
        public final String primaryUrl;
        public final String secondaryUrl;
        public final String accountId;
        public final ResultCallback callback;

        public AccountIdTask(String primaryUrl, String secondaryUrl, String accountId, ResultCallback callback) {
            this.primaryUrl = primaryUrl;
            this.secondaryUrl = secondaryUrl;
            this.accountId = accountId;
            this.callback = callback;
        }

        /**
         * Returns the callback's answer, which decides whether run() continues; an interrupt after
         * the GET returns false without any callback.
         */
        public final boolean fetch(String url, int requestCode) {
            boolean proceed;
            RequestParams response = null;
            try {
                response = new RequestParams();
                GatewayClient.this.connector.get(url);
                response.fromJson(GatewayClient.this.connector.getResponseBody());
                if (Thread.currentThread().isInterrupted()) {
                    return false;
                }
                proceed = this.callback.onResult(requestCode, true, response, null, null);
            } catch (CommunicationError e) {
                proceed = this.callback.onResult(requestCode, false, response, e.getMessage(), e);
            }
            return proceed;
        }

        public void run() {
            if (this.primaryUrl == null || fetch(this.primaryUrl, 6)) {
                if (this.secondaryUrl == null || fetch(this.secondaryUrl, 10)) {
                    RequestParams response = null;
                    try {
                        response = new RequestParams();
                        String url = GatewayClient.this.getGatewayUrl();
                        RequestParams params = new RequestParams();
                        if (this.accountId != null) {
                            params.put("ID", this.accountId);
                        }
                        boolean success;
                        // ID is sent only when an account id was given, and 0 from sendWithRetry
                        // means the call succeeded.
                        if (GatewayClient.this.connector.sendWithRetry(url, "MA", params, 30000, true) == 0) {
                            response.fromJson(GatewayClient.this.connector.getResponseBody());
                            success = true;
                        } else {
                            success = false;
                        }
                        // An interrupt returns here before accountThread is cleared, while an
                        // error still reaches the clearing line.
                        if (Thread.currentThread().isInterrupted()) {
                            return;
                        }
                        this.callback.onResult(8, success, response, null, null);
                    } catch (CommunicationError e) {
                        this.callback.onResult(8, false, response, e.getMessage(), e);
                    }
                    GatewayClient.this.accountThread = null;
                }
            }
        }
    }

    /**
     * The 320 and 100 defaults stand until ApiManager overwrites them with device values. appId,
     * channel and clientId must be non-null, because Hashtable rejects null values. clientVersion
     * goes out as the X-VER header; the server URL is looked up per request.
     */
    public GatewayClient(String clientVersion, String channel, String appId, String clientId) {
        this.screenWidth = 320;
        this.densityDpi = 100;
        this.locationMode = LocationMode.GetLocations;
        this.baseParams = new RequestParams();
        this.baseParams.put("AID", appId);
        this.baseParams.put("CH", channel);
        this.baseParams.put("CID", clientId);
        this.clientId = clientId;
        this.connector = new ServerConnector(clientVersion, this.baseParams);
    }

    /**
     * Resolved on every request, so a stored endpoint override takes effect without rebuilding the
     * client; ApiManager.instance must be set.
     */
    public final String getGatewayUrl() {
        return ApiManager.instance.getUrl(BackendType.GATEWAY);
    }

    /**
     * On a 0 result the returned UI and ATK values become userId and token, and the name without
     * its test suffix becomes userName; absent keys leave those fields null. success reflects only
     * the send result, not whether the body parsed.
     */
    public boolean login(String userName, String password, String machineId, RequestParams response) {
        boolean success = false;
        RequestParams params = new RequestParams();
        // Cuts at the first occurrence of the suffix, e.g. "user@test" becomes "user".
        if (userName.endsWith("@test")) {
            userName = userName.substring(0, userName.indexOf("@test"));
        }
        // If UTF-8 encoding fails, UN and PW are left out and the request is still sent.
        try {
            params.put("UN", URLEncoder.encode(userName, "UTF-8"));
            params.put("PW", URLEncoder.encode(password, "UTF-8"));
        } catch (UnsupportedEncodingException e) {
            Log.e(GatewayClient.class.getName(), "Unsupported Encoding UTF-8: " + e.getMessage());
        }
        params.put("CID", this.clientId);
        params.put("RS", "3");
        // Omitted when null, because the Hashtable-based parameter table rejects null values.
        if (machineId != null) {
            params.put("MI", machineId);
        }
        if (this.connector.sendWithRetry(getGatewayUrl(), "CK", params, 30000, true) == 0) {
            response.fromJson(this.connector.getResponseBody());
            String responseUserId = response.get("UI");
            String accessToken = response.get("ATK");
            String externalId = response.get("EXTID");
            this.userId = responseUserId;
            this.token = accessToken;
            this.userName = userName;
            success = true;
        }
        return success;
    }

    public boolean sendDisplayInfo(RequestParams response) {
        boolean success = false;
        RequestParams params = new RequestParams();
        params.put("SR", "TL");
        // The token goes out under the PW key, and only when both id and token are known.
        if (!(this.userId == null || this.token == null)) {
            params.put("UI", this.userId);
            params.put("PW", this.token);
        }
        // Sends the pair as text, e.g. width 1080 and density 420 give "(1080,420)".
        params.put("display", "(" + this.screenWidth + "," + this.densityDpi + ")");
        if (this.connector.sendWithRetry(getGatewayUrl(), "TA", params, 30000, false) == 0) {
            response.fromJson(this.connector.getResponseBody());
            success = true;
        }
        return success;
    }

    public boolean registerDevice(String pushToken, String notificationType, RequestParams response) {
        boolean success = false;
        String url = getGatewayUrl();
        RequestParams params = new RequestParams();
        // Null push token and type become empty strings since the parameter table cannot hold
        // null, and a missing user id is sent as "0".
        if (pushToken == null) {
            pushToken = "";
        }
        params.put("PNT", pushToken);
        if (notificationType == null) {
            notificationType = "";
        }
        params.put("NTYPE", notificationType);
        params.put("UI", this.userId == null ? "0" : this.userId);
        params.put("DT", "ANDROID");
        if (AppSession.instance.userAgent != null) {
            params.put("UA", AppSession.instance.userAgent);
        }
        if (this.connector.sendWithRetry(url, "UDR", params, 30000, true) == 0) {
            response.fromJson(this.connector.getResponseBody());
            success = true;
        }
        return success;
    }

    /**
     * Uploads when data is non-null (SYNPUT with DATA URL-encoded) and downloads otherwise
     * (SYNGET); an encoding failure returns false before anything is sent.
     */
    public boolean synchronize(RequestParams response, StringBuffer data) {
        boolean success = false;
        RequestParams params = new RequestParams();
        if (data != null) {
            try {
                params.put("DATA", URLEncoder.encode(data.toString(), "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                Log.e(GatewayClient.class.getName(), "Unsupported encoding: " + e.getMessage(), e);
                return false;
            }
        }
        if (!(this.userId == null || this.token == null)) {
            params.put("UI", this.userId);
            params.put("PW", this.token);
        }
        String action = data != null ? "SYNPUT" : "SYNGET";
        if (this.connector.sendWithRetry(getGatewayUrl(), action, params, 30000, true) == 0) {
            response.fromJson(this.connector.getResponseBody());
            success = true;
        }
        return success;
    }

    /**
     * Starts a fresh daemon thread per call without recording it, and returns true whether or not
     * the request later succeeds.
     */
    public synchronized boolean synchronizeAsync(StringBuffer data, ResultCallback callback) {
        Thread thread;
        thread = new Thread(new SyncDataTask(data, callback));
        thread.setName("Synchronize data");
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    /**
     * Runs ChangePasswordTask on the request thread; the answer comes under request code 7.
     */
    public synchronized void changePassword(String oldPassword, String newPassword, ResultCallback callback) {
        // Any previous request thread is not interrupted; the field simply points to the new one.
        this.requestThread = new Thread(new ChangePasswordTask(oldPassword, newPassword, callback));
        this.requestThread.setName("Change password");
        this.requestThread.setDaemon(true);
        this.requestThread.start();
    }

    public boolean changePassword(String oldPassword, String newPassword, RequestParams response) {
        boolean success = false;
        // An empty user id or password returns false with no request sent, which the task reports
        // as a failed code 7 callback.
        if (StringUtils.isEmpty(this.userId) || StringUtils.isEmpty(oldPassword) || StringUtils.isEmpty(newPassword)) {
            return false;
        }
        try {
            RequestParams params = new RequestParams();
            params.put("UI", this.userId);
            params.put("PW", URLEncoder.encode(oldPassword, "UTF-8"));
            params.put("NPW", URLEncoder.encode(newPassword, "UTF-8"));
            params.put("RS", "3");
            if (this.connector.sendWithRetry(getGatewayUrl(), "UPW", params, 30000, false) == 0) {
                response.fromJson(this.connector.getResponseBody());
                success = true;
            }
            return success;
        } catch (UnsupportedEncodingException e) {
            Log.e(GatewayClient.class.getName(), "Unsported encoding UTF-8: " + e.getMessage());
            return false;
        }
    }

    public boolean requestLocations(RequestParams response, String cityName, String stopName, Location location, String dataType, String action) {
        String url = getGatewayUrl();
        RequestParams params = new RequestParams();
        // dataType must be non-null since the Hashtable-based table rejects null; the city
        // defaults to empty, and the stop name and coordinates are sent only when given.
        params.put("DTP", dataType);
        if (cityName == null) {
            cityName = "";
        }
        params.put("CN", cityName);
        if (stopName != null) {
            params.put("SN", stopName);
        }
        if (location != null) {
            // Coordinates are formatted with Double.toString, e.g. 52.5 becomes "52.5".
            params.put("LAT", Double.toString(location.getLatitude()));
            params.put("LON", Double.toString(location.getLongitude()));
        }
        if (this.connector.sendWithRetry(url, action, params, 30000, true) != 0) {
            return false;
        }
        response.fromJson(this.connector.getResponseBody());
        return true;
    }

    /**
     * Only requestThread is interrupted; tasks check the flag after their network call and then
     * skip the callback, while synchronizeAsync threads and the thread in accountThread are not
     * interrupted.
     */
    public synchronized void cancel() {
        if (this.requestThread != null) {
            this.requestThread.interrupt();
        }
    }
}
