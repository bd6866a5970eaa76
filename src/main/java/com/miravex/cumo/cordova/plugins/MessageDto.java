/*
 * Turns a message into the JSON object that the JavaScript side receives, replacing null strings
 * and a null date with empty strings.
 */
package com.miravex.cumo.cordova.plugins;

import app.util.LogHelper;
import app.support.StringUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * This DTO contains the relevant data fields of a message. 
 * Its purpose is to pass a message to non-Java components only.
 *
 */
public class MessageDto {

	public String title;
	public Date date;
	public String content;
	public String linkText;
	public long id;
	public boolean unread;
	public String url;

	public JSONObject toJson() {
		JSONObject json = new JSONObject();
		try {
			json.put("title", this.title != null ? this.title : "");
			// The date becomes text through StringUtils in its MESSAGE_BOX format, so the JSON
			// never carries a raw timestamp.
			json.put("date", this.date != null ? StringUtils.format(this.date, StringUtils.DateFormatType.MESSAGE_BOX) : "");
			json.put("linkText", this.linkText != null ? this.linkText : "");
			json.put("id", this.id);
			json.put("unread", this.unread);
			json.put("url", this.url != null ? this.url : "");
			json.put("content", this.content != null ? this.content : "");
		} catch (JSONException e) {
			// On a JSONException the error is logged and the object built so far is returned.
			LogHelper.logError(e, LogHelper.startMessage("Could not create JSON object: "), MessageDto.class.getName());
		}
		return json;
	}

}
