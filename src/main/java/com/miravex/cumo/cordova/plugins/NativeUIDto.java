/*
 * Collects the results of a native UI request, both station selections and raw JSON text, which
 * toJSONObject merges into one JSON object for the web layer. Setters fill the fields, and
 * stationSelectorDtoToJSONObject turns each station into a seven-key object.
 */
package com.miravex.cumo.cordova.plugins;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *
 * This DTO contains the relevant data fields of a nativeUI request. 
 * Its purpose is to pass xml/json results.
 *
 */
public class NativeUIDto extends AbstractDto implements Serializable {

	public String mUrl;
	public StationSelectorDto mOrigin;
	public StationSelectorDto mDestination;
	public StationSelectorDto mStboard;

	/**
	 * toJSONObject parses mSptsResult, mWebViewResult and mBuyTicketData as JSON object text.
	 */
	public String mSptsResult;
	public String mWebViewResult;
	public String mBuyTicketData;
	public String mXmlUrl;

	public String mTitle;

	public StationSelectorDto getDestination() {
		return this.mDestination;
	}

	public StationSelectorDto getOrigin() {
		return this.mOrigin;
	}

	public StationSelectorDto getStboard() {
		return this.mStboard;
	}

	public String getUrl(String value) {
		return this.mUrl;
	}

	public String getWebViewResult() {
		return this.mWebViewResult;
	}

	public void setBuyTicketData(String value) {
		this.mBuyTicketData = value;
	}

	public void setDestination(StationSelectorDto value) {
		this.mDestination = value;
	}

	public void setOrigin(StationSelectorDto value) {
		this.mOrigin = value;
	}

	public void setSptsResult(String value) {
		this.mSptsResult = value;
	}

	public void setStboard(StationSelectorDto value) {
		this.mStboard = value;
	}

	public void setTitle(String value) {
		this.mTitle = value;
	}

	public void setUrl(String value) {
		this.mUrl = value;
	}

	public void setWebViewResult(String value) {
		this.mWebViewResult = value;
	}

	public void setXmlUrl(String value) {
		this.mXmlUrl = value;
	}

	/**
	 * dto must be non-null because its getters are called without a check; toJSONObject checks
	 * this before each call. A JSONException goes to the caller.
	 */
	public JSONObject stationSelectorDtoToJSONObject(StationSelectorDto dto) throws JSONException {

		JSONObject json = new JSONObject();
		json.put("name", dto.getName());
		json.put("id", dto.getId());
		json.put("areaid", dto.getAreaId());
		json.put("type", dto.getType());
		json.put("lat", dto.getLatitude());
		json.put("lon", dto.getLongitude());
		json.put("requestType", dto.getRequestType());

		return json;
	}

	public JSONObject toJSONObject() {
		try {
			JSONObject json = new JSONObject();
			JSONObject resultJson = new JSONObject();

			// resultJson is one shared object, so when both stations are set, webviewresult holds
			// both together, as in {origin:{...}, destination:{...}}.
			if (this.mOrigin != null) {
				JSONObject originJson = stationSelectorDtoToJSONObject(this.mOrigin);
				json.put("origin", originJson);
				resultJson.put("origin", originJson);
				json.put("webviewresult", resultJson);
			}

			if (this.mDestination != null) {
				JSONObject destinationJson = stationSelectorDtoToJSONObject(this.mDestination);
				json.put("destination", destinationJson);
				resultJson.put("destination", destinationJson);
				json.put("webviewresult", resultJson);
			}

			if (this.mXmlUrl != null) {
				json.put("xmlurl", this.mXmlUrl);
			}

			if (this.mBuyTicketData != null) {
				json.put("buyTicket", this.mBuyTicketData);
			}

			if (this.mSptsResult != null) {
				JSONObject sptsResult = new JSONObject(this.mSptsResult);
				json.put("sptsresult", sptsResult);
			}

			// Because this runs later, a parsed mWebViewResult replaces the webviewresult built
			// from the stations.
			if (this.mWebViewResult != null) {
				JSONObject webViewResult = new JSONObject(this.mWebViewResult);
				json.put("webviewresult", webViewResult);
			}

			// mBuyTicketData appears twice, as the plain string buyTicket and parsed as
			// buyTicketData. Text that is not a JSON object makes the whole method return null.
			if (this.mBuyTicketData != null) {
				JSONObject buyTicketData = new JSONObject(this.mBuyTicketData);
				json.put("buyTicketData", buyTicketData);
			}

			return json;
		} catch (JSONException e) {
			// Any parse or put failure discards everything built so far.
			return null;
		}
	}

}
