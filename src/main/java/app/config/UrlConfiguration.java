package app.config;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The server URLs as one JSON object: the production set, or with logging the URLs in use.
 */
public interface UrlConfiguration {
    JSONObject buildConfig(boolean logging) throws JSONException;
}
