package telvitor;

import android.net.Uri;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes an incomplete browser switch request.
 */
public class PendingRequest {

    public Uri uri;
    public String state;
    public final int requestCode;
    public JSONObject metadata;

    public PendingRequest(int requestCode, Uri linkUrl, String state, JSONObject metadata) {
        this.uri = linkUrl;
        this.state = state;
        this.requestCode = requestCode;
        this.metadata = metadata;
    }

    /**
     * Returns a serialized JSON representation of the browser switch request
     *
     * @return a JSON string representation of this request
     * @throws JSONException if the request cannot be serialized.
     */
    public String toJson() throws JSONException {
        JSONObject json = new JSONObject();

        json.put("requestCode", requestCode);
        // uri must be non-null, since toString is called on it unconditionally.
        json.put("url", this.uri.toString());
        json.put("state", state);

        // Metadata is left out when null; loadRequest then restores it as null.
        if (metadata != null) {
            json.put("metadata", metadata);
        }

        return json.toString();
    }
}
