/*
 * Holds the content of one marketing message; toJson turns it into a JSONObject and returns null
 * if building the object fails. The start and end dates are not included.
 */
package com.miravex.cumo.cordova.plugins;

import android.util.Log;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class MarketingDataDto {
	public String title;
	public String text;
	public String linkText;
	public String link;
	public int id;
	public String cancelText;
	public String postponeText;
	public Date start;
	public Date end;

    public JSONObject toJson() {
        JSONObject resultObject = new JSONObject();
        try {
            // JSONObject.put with a null value leaves the key out, so unset text fields are absent
            // rather than null.
            resultObject.put("id", id);
            resultObject.put("title", title);
            resultObject.put("text", text);
            resultObject.put("linkText", linkText);
            resultObject.put("link", link);
            resultObject.put("cancelText", cancelText);
            resultObject.put("postponeText", postponeText);
        } catch (JSONException e) {
            Log.e(MarketingDataDto.class.getName(), "Could not create JSON object: " + e.getMessage());
            return null;
        }
        return resultObject;
    }
}
