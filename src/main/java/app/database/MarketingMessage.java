/*
 * Parses one marketing message from JSON, choosing its texts by language, and decides through
 * isDue whether it should show now. isDue combines the active flag, the start-to-end window, and
 * the last shown id and re-show time kept in the session preferences under MA_ID and MA_AGAIN.
 */
package app.database;

import android.util.Log;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketingMessage implements Serializable {
    public final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    
    /**
     * Stays -1, with active false, when the raw text is not valid JSON, so isDue returns false.
     */
    public int id = -1;
    public boolean active = false;
    public Date start;
    public Date end;
    public String title;
    public String text;
    public String url;
    public String yes;
    public String no;
    public String later;

    public boolean isDue() {
        if (active == false) {
            return false;
        }
        Date now = new Date();
        // Both bounds count as inside. start and end are never null because parseDate falls back
        // to the current time; with END absent, end is the construction time and the message is
        // not due afterwards.
        if (now.before(start) || now.after(end)) {
            return false;
        }
        int maid = AppSession.instance.storage.prefs.getInt("MA_ID", 0);
        long last = AppSession.instance.storage.prefs.getLong("MA_AGAIN", 0L);
        // A newer id is due at once, the same id only once MA_AGAIN has passed. E.g. MA_ID 4: id 5
        // is due, id 4 is due after MA_AGAIN, id 3 never.
        if (this.id > maid) {
            return true;
        }
        if (id == maid && last < System.currentTimeMillis()) {
            return true;
        }
        return false;
    }
        
    public MarketingMessage(String raw, String lang) {
        super();
        JSONObject info = null;
        try {
            JSONObject json = new JSONObject(raw);
            this.id = json.optInt("ID", 0);
            this.active =  json.optInt("ACTIVE", 0) == 1;
            this.start = parseDate(json.optString("START", null));
            this.end = parseDate(json.optString("END", null));
            // INFO is required: when it is missing, or empty with no language match, the
            // JSONException is logged and the texts stay null.
            JSONArray jsonInfoList = json.getJSONArray("INFO");
            // Tries the requested language, then EN, then the first entry.
            info = findByLang(jsonInfoList, lang);
            if (info == null) {
                info = findByLang(jsonInfoList, "EN");
            }
            if (info == null) {
                info = jsonInfoList.getJSONObject(0);
            }
            if (info != null) {
            	this.title = info.optString("TITLE");
            	this.text = info.optString("TEXT");
            	this.url = info.optString("URL");
            	this.yes = info.optString("YES");
            	this.no = info.optString("NO");
            	this.later = info.optString("LATER");
            }
			
		} catch (JSONException e) {
			Log.e(MarketingMessage.class.getName(), "Error parsing marketing data " + e, e);
		}
    }
    
    public final JSONObject findByLang(JSONArray list, String lang) throws JSONException {
        int len = list.length();
        for (int i = 0; i < len; i++) {
            JSONObject json = list.getJSONObject(i);
            String lan = json.optString("LANG", "");
            // Codes match ignoring case; an entry without LANG never matches a non-empty lang.
            if (lan.equalsIgnoreCase(lang)) {
                return json;
            }
        }
        return null;
    }
    
    /**
     * Gives the current time for a null or unparsable string rather than null.
     */
    public Date parseDate(String dateStr) {
        if (dateStr == null) {
            return new Date();
        }
        Date date = new Date();
        try {
            date = dateFormat.parse(dateStr);
        }
        catch (ParseException e) {
        	System.err.println("Wrong date string: " + e.getMessage());
        }
        return date;
    }

}
