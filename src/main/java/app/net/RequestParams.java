package app.net;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * As a Hashtable, it throws on null keys or values, and entry order in the query string is not
 * fixed.
 */
public class RequestParams extends Hashtable<String, String> {

    /**
     * <p>
     * Converts all query string pairs into a string separated with ampersands
     * (&).
     * </p>
     * 
     * @return A string containing all RequestParams query string pairs joined
     *         by an ampersand (&).
     */
    public String toQueryString() {
        List<String> qparts;
        qparts = new ArrayList();
        for (Map.Entry<String, String> param : entrySet()) {
            // No encoding happens here; login, changePassword and synchronize URL-encode their
            // values before putting them.
            qparts.add(String.format("%s=%s", param.getKey(), param.getValue()));
        }
        return TextUtils.join("&", qparts);
    }

    /**
     * <p>
     * Helper method; retrieves a parameter as an int value.
     * </p>
     * 
     * @param key
     *            The parameter key.
     * @param defaultValue
     *            The default value if parameter does not exist or is unparsable
     *            as an int.
     * @return The parameter value, or defaultValue if parameter is not
     *         available.
     */
    public int getInt(String key, int defaultValue) {
        int v = defaultValue;
        String s = get(key);
        if (s != null) {
            try {
                v = Integer.valueOf(s);
            } catch (NumberFormatException ex) {
                v = defaultValue;
            }
        }
        return v;
    }

    /**
     * The map is cleared first, so a parse failure leaves it empty and returns false. Every value
     * is stored as a string, e.g. 5 becomes "5".
     */
    public boolean fromJson(String jsonData) {
        boolean success = true;
        clear();
        try {
            JSONObject json = new JSONObject(jsonData);
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                put(key, json.getString(key));
            }
        } catch (JSONException ex) {
            success = false;
        }
        return success;
    }
}
