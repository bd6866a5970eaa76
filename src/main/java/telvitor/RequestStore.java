package telvitor;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persists the {@link PendingRequest} in shared preferences.
 */
public class RequestStore {

    /**
     * Shared instance; the class keeps no fields, so all state lives in shared preferences.
     */
    public static final RequestStore instance = new RequestStore();

    /**
     * Loads the stored browser switch request.
     *
     * @param appContext the Context whose application context holds the preferences
     * @return the stored request or null if there is none or it cannot be parsed.
     */
    public PendingRequest loadRequest(Context appContext) {
        // The application context reaches the same preferences file from any Activity; the file
        // name and key must match saveRequest exactly as written.
        SharedPreferences prefs = appContext.getApplicationContext()
                .getSharedPreferences("com.braintreepayament.telvitor.persistentstore",
                        Context.MODE_PRIVATE);
        String storedRequest = prefs.getString("telviTor.request", null);
        PendingRequest pendingRequest = null;

        if (storedRequest != null) {
            try {
                JSONObject storedRequestJson = new JSONObject(storedRequest);
                int requestCode = storedRequestJson.getInt("requestCode");
                String uri = storedRequestJson.getString("url");
                String state = storedRequestJson.getString("state");
                // Metadata is optional and comes back null when absent, while a missing
                // requestCode, url or state throws, making the load return null.
                JSONObject metadata = storedRequestJson.optJSONObject("metadata");

                pendingRequest = new PendingRequest(requestCode, Uri.parse(uri), state, metadata);
            } catch (JSONException e) {
            }
        }

        return pendingRequest;
    }

    /**
     * Stores the details of a pending browser switch request.
     * @param request The {@link PendingRequest} to store
     * @param appContext the Context whose application context holds the preferences
     */
    public void saveRequest(PendingRequest request, Context appContext) {
        String storedRequest;
        try {
            // If serialization throws, nothing is written and any previously stored request stays.
            storedRequest = request.toJson();

            // apply writes to disk asynchronously, but a later loadRequest already sees the new
            // value in memory.
            appContext.getApplicationContext()
                    .getSharedPreferences("com.braintreepayament.telvitor.persistentstore",
                    Context.MODE_PRIVATE)
                    .edit()
                    .putString("telviTor.request", storedRequest)
                    .apply();
        } catch (JSONException e) {
        }
    }
}
