/*
 * Synchronizes the user's profile settings and favorites with a backend syncData endpoint for the
 * current account and channel. fetchSyncData issues a GET and pushSyncData POSTs a payload built
 * from stored preferences and the store's favorites. Both register a PendingRequest (tagged 10 for
 * fetch, 11 for push) with the ApiClient while holding the HTTP client's requests lock, which ties
 * the response to this handler. onResult writes a fetched payload back into preferences and saved
 * tickets. The store must be a TicketJsonCodec, since pushSyncData and onResult both cast it.
 */
package app.net;

import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import app.database.AppSession;
import app.database.EncryptedPrefs;
import app.rmv.controls.sync.TicketJsonCodec;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncHandler extends Handler implements ApiClient.ItemCallback {
    public ConfigStore store;

    public interface ConfigStore {
    }

    public interface Owner {
    }

    /**
     * The owner argument is not stored.
     */
    public SyncHandler(ConfigStore store, Owner owner) {
        this.store = store;
    }

    /**
     * Returns false without sending anything when no account id is set, and true once the request
     * has been started.
     */
    public boolean fetchSyncData(boolean refreshEverything) {
        ApiClient apiClient = ApiManager.instance.getApiClient();
        int requestId;
        if (apiClient.accountId == null) {
            requestId = -1;
        } else {
            StringBuilder url = new StringBuilder(apiClient.baseUrl).append("/account/").append(apiClient.accountId).append("/syncData/")
                    .append(apiClient.channelId);
            // Holding the requests lock makes starting the request and storing its PendingRequest
            // one step for any other code that locks the same map, including Request.run's final
            // removal.
            synchronized (apiClient.httpClient.requests) {
                requestId = apiClient.httpClient.getWithHeaders(url.toString(), apiClient.buildHeaders(), apiClient);
                apiClient.storePending(requestId, apiClient.new PendingRequest(10, this));
            }
        }
        if (requestId < 0) {
            Log.e(SyncHandler.class.getName(), "Get sync data from backend failed");
            return false;
        }
        return true;
    }

    public boolean pushSyncData(boolean synchronous) {
        ApiClient apiClient = ApiManager.instance.getApiClient();
        JSONObject body = new JSONObject();
        // Throws ClassCastException if the store is not a TicketJsonCodec.
        TicketJsonCodec ticketJsonCodec = (TicketJsonCodec) this.store;
        EncryptedPrefs settings = AppSession.instance.storage;
        SharedPreferences preferences = settings.prefs;
        // These defaults match those onResult uses when fields are missing from a fetched profile,
        // except the start page.
        String notifications = preferences.getString("NOTIFICATION_OPTIONS", "");
        int emailReceipt = settings.prefs.getInt("ENABLE_EMAILRECEIPT", 0);
        int eticket = settings.prefs.getInt("ENABLE_ETICKET", 1);
        int shake = settings.prefs.getInt("ENABLE_SHAKELASTTICKET", 1);
        int startPage = settings.prefs.getInt("DEFAULT_PAGE", 0);
        int tracking = settings.prefs.getInt("ENABLE_TRACKING", 1);
        boolean ok;
        try {
            JSONObject data = new JSONObject();
            JSONObject settingsJson = new JSONObject();
            JSONObject profile = new JSONObject();
            profile.put("msgs", notifications);
            profile.put("emailrcpt", emailReceipt);
            // Only the value 1 is sent as "ETICKET"; any other value is sent as an empty string,
            // which onResult reads back as 0.
            profile.put("nfc", eticket == 1 ? "ETICKET" : "");
            profile.put("shake", shake);
            // Maps the stored page number to a name: 1 to "tickets", 2 to "fav", 3 to "tt", and
            // any other value, such as 0, to "buy".
            profile.put("page", startPage != 1 ? startPage != 2 ? startPage != 3 ? "buy" : "tt" : "fav" : "tickets");
            profile.put("tracking", tracking);
            settingsJson.put("value", profile);
            data.put("profile", settingsJson);
            data.put("favorites", ticketJsonCodec.toJsonArray());
            // The whole data object is sent as a JSON string inside "value"; onResult parses that
            // string back into an object.
            body.put("value", data.toString());
            ok = true;
        } catch (JSONException e) {
            Log.e(TicketJsonCodec.class.getName(), "Could not create configuration data: " + e.getLocalizedMessage(), e);
            ok = false;
        }
        if (ok) {
            int requestId;
            if (apiClient.accountId == null) {
                requestId = -1;
            } else {
                StringBuilder url = new StringBuilder(apiClient.baseUrl).append("/account/").append(apiClient.accountId).append("/syncData/")
                        .append(apiClient.channelId);
                synchronized (apiClient.httpClient.requests) {
                    requestId = apiClient.httpClient.post(url.toString(), apiClient.buildHeaders(), body, apiClient);
                    apiClient.storePending(requestId, apiClient.new PendingRequest(11, this));
                }
            }
            if (requestId < 0) {
                Log.e(SyncHandler.class.getName(), "Post sync data to backend failed!");
                return false;
            }
            return true;
        }
        return false;
    }

    @Override
    public void onResult(boolean success, JSONObject requestResponse, String errorMessage) {
        TicketJsonCodec ticketJsonCodec = (TicketJsonCodec) this.store;
        // Failures and empty responses are ignored without touching stored settings.
        if (!success || requestResponse == null) {
            return;
        }
        try {
            String valueData = requestResponse.getString("value");
            // The string is re-encoded with the platform charset and decoded as UTF-8 before
            // parsing.
            JSONObject topLevel = new JSONObject(new String(valueData.getBytes(), "utf-8"));
            JSONObject profile = topLevel.getJSONObject("profile").getJSONObject("value");
            String notifications = profile.optString("msgs", "");
            profile.optInt("bahncard", 0);
            profile.optInt("child", 0);
            int emailReceipt = profile.optInt("emailrcpt", 0);
            // A profile without "nfc" defaults to a list containing ETICKET, so e-tickets end up
            // enabled.
            String channels = profile.optString("nfc", "GIROGO,ETICKET");
            int eticket = channels.contains("ETICKET") ? 1 : 0;
            channels.contains("GIROGO");
            int shakeTicket = profile.optInt("shake", 1);
            // The page name is turned back into a stored number by the codec.
            int startPage = ticketJsonCodec.toTypeCode(profile.optString("page", ""));
            int tracking = profile.optInt("tracking", 1);
            EncryptedPrefs settings = AppSession.instance.storage;
            // Each setting is committed on its own, so if reading favorites fails below, the
            // settings already written stay changed and the timestamp is not updated.
            SharedPreferences.Editor editor = settings.prefs.edit();
            editor.putString("NOTIFICATION_OPTIONS", notifications);
            editor.commit();
            SharedPreferences.Editor editor2 = settings.prefs.edit();
            editor2.putInt("ENABLE_EMAILRECEIPT", emailReceipt);
            editor2.commit();
            SharedPreferences.Editor editor3 = settings.prefs.edit();
            editor3.putInt("ENABLE_ETICKET", eticket);
            editor3.commit();
            SharedPreferences.Editor editor4 = settings.prefs.edit();
            editor4.putInt("ENABLE_SHAKELASTTICKET", shakeTicket);
            editor4.commit();
            SharedPreferences.Editor editor5 = settings.prefs.edit();
            editor5.putInt("DEFAULT_PAGE", startPage);
            editor5.commit();
            SharedPreferences.Editor editor6 = settings.prefs.edit();
            editor6.putInt("ENABLE_TRACKING", tracking);
            editor6.commit();
            ticketJsonCodec.saveTickets(topLevel.getJSONArray("favorites"));
            // The timestamp is written only after favorites were saved, so it marks a completed
            // apply of both settings and favorites.
            long currentTimestamp = System.currentTimeMillis();
            SharedPreferences.Editor editor7 = settings.prefs.edit();
            editor7.putLong("PROFILE_TIMESTAMP", currentTimestamp);
            editor7.commit();
        } catch (UnsupportedEncodingException | JSONException e) {
            Log.e(TicketJsonCodec.class.getName(), "Could not parse configuration data: " + e.getLocalizedMessage(), e);
        }
    }

    @Override
    public void onStatus(boolean success, String errorMessage) {
    }
}
