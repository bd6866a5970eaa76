/*
 * Holds one ticket as a map of keys to values taken from a JSON object. fromJson fills the map.
 * The getters read values back as strings with fallbacks. The date checks compare stored dates
 * with the current time. Equality and hashing use only the map, so rowId and timestamp do not
 * affect them.
 */
package app.database;

import java.io.Serializable;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

import app.support.StringUtils;
import app.util.LogHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains Ticket data.
 */
public class Ticket implements Serializable {
	/** key-value data of the ticket */
	public HashMap<String, Object> data = new HashMap<String, Object>();
	
	/** local database id of the ticket */
	public String rowId;
	public long timestamp;

	/** Returns the value as string, or the key enclosed in '!' if absent. */
	public String getValue(String key) {
		// For a missing "layout" key this returns "!layout!", so callers get a marker string
		// rather than null.
		return getValueOrDefault(key, "!"+key+"!");
	}

	/** Returns the value as string, or the given default if absent or of another type. */
	public String getValueOrDefault(String key, String defaultValue) {
		// Strings come back unchanged. Integer, Long and Boolean values come back as text, and a
		// JSONObject as its JSON text. Any other type, such as Double, gives the default; for
		// example, 12L becomes "12".
		Object object = data.get(key);
		if (data.get(key) == null)
			return defaultValue;
		
		if (object instanceof String)
			return (String)object;

		if (object instanceof Integer)
			return Integer.toString((Integer) object);

		if (object instanceof Long)
			return Long.toString((Long) object);

		if (object instanceof JSONObject)
			return object.toString();
		
		if (object instanceof Boolean){
			if((Boolean)object == true){
				return "true";
			}
			else{
				return "false";
			}
		}

		
		return defaultValue;
	}
	
	public String getLayout() {
		return getValueOrDefault("layout", "RMV.2");
	}
	
	public boolean isIpsi() {
		return getValue("layout") != null && getValue("layout").startsWith("IPSI");
	}

	public String getTicketId() {
		// "TI" wins over "id", and "" is returned when neither key is present; for example, {id:
		// 5} gives "5".
		return getValueOrDefault("TI", getValueOrDefault("id", ""));
	}

	public Date getValidityEnd() {
		String validityDate = getValueOrDefault("validityEnd", null);
		if (validityDate != null) {
			Date result = StringUtils.parseDate(validityDate, StringUtils.DateFormatType.TICKET_VALIDITY_END);
			// When the date is missing or cannot be parsed, the current time is returned. That
			// Date is not after one created later, so isValid then returns false.
			return result == null ? new Date() : result;
		} else {
			return new Date();
		}
	}

	/**  Checks if valid ticket */
	public boolean isValid() {
		// An IPSI ticket is valid for 26 hours from validityStart; a start at 10:00 stays valid
		// until 12:00 the next day. A missing or unparseable start counts as now.
		if (getValue("layout") != null && getValue("layout").startsWith("IPSI")) {
			Date validityStart = null;
			String validityStartValue = getValueOrDefault("validityStart", null);
			if (validityStartValue != null) {
				validityStart = StringUtils.parseDate(validityStartValue, StringUtils.DateFormatType.TICKET_VALIDITY_END);
				if (validityStart == null) {
					validityStart = new Date();
				}
			} else {
				validityStart = new Date(); 
			}
			//Add 24h+2h
			Calendar validityDate = Calendar.getInstance();
			validityDate.setTime(validityStart);
			// Adding to HOUR_OF_DAY rolls over into the following days.
			validityDate.add(Calendar.HOUR_OF_DAY, 26);
			Calendar currentDate = Calendar.getInstance();
			validityDate.before(currentDate);
			return validityDate.after(currentDate);
		}
		else{
			if (getValidityEnd().after(new Date()))
				return true;
			else
				return false;
		}

	}

	/**  Checks if data needs to be downloaded again */
	public boolean needsRefresh() {
		String refreshDate = getValue("refreshAfter");
		Date refreshTimeDate;
		if (refreshDate == null) {
			refreshTimeDate = null;
		} else {
			refreshTimeDate = StringUtils.parseDate(refreshDate, StringUtils.DateFormatType.CALENDAR_DATETIME_ZONE2);
		}
		
		boolean isAfterCurrentDate = false;
		if (refreshTimeDate != null) {
			Calendar refreshDateCalendar = Calendar.getInstance();
			refreshDateCalendar.setTime(refreshTimeDate);
			
			Calendar currentDate = Calendar.getInstance();
			currentDate.setTime(new Date());

			// This is true only when now is strictly later than the parsed refresh time; a null
			// parse result leaves it false.
			isAfterCurrentDate = currentDate.after(refreshDateCalendar);
		}
		
		return isAfterCurrentDate;
	}
	
	public boolean isExpired() {
		String isExpired = getValueOrDefault("EXP", getValueOrDefault("EXP", null));
		
		if (isExpired == null)
			return false;
		
		// Only the exact text "true" counts, and a stored Boolean true converts to that text.
		return isExpired.equals("true");
	}
	
	/** Create ticket from JSON data */
	public static Ticket parse(String value) {
		return fromJson(value, false);
	}
	
	/** Create ticket from JSON data */
	public static Ticket fromJson(String json, boolean stringifyObjects) {
		JSONObject json_data;
		try {
			json_data = new JSONObject(json);
		} catch (JSONException e) {
			// For input that is not valid JSON, the error is logged and null is returned.
			LogHelper.logError(e, LogHelper.startMessage("Could not parse ticket data! "), "TicketInfo", e);
			return null;
		}
		try {
			Ticket resultTicket = new Ticket();
			String key;
			Object obj;
			// Loop over all entries
			@SuppressWarnings("unchecked") 
			Iterator<String> jsonIter = json_data.keys();
			while (jsonIter.hasNext()) {
				key = jsonIter.next();
				obj = json_data.get(key);
				// With stringifyObjects set, nested objects are stored as JSON text; otherwise the
				// JSONObject itself is kept. getValueOrDefault yields the same string either way.
				if (obj instanceof JSONObject && stringifyObjects) {
					resultTicket.data.put(key, obj.toString());
				} else {
					resultTicket.data.put(key, obj);
				}
			}
			return resultTicket;
		} catch (JSONException e) {
			// If a key's value cannot be read, no partial ticket is returned.
			e.printStackTrace();
		}
		return null;
	}
	
	/** equality based on the ticket data */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// The classes must match exactly, so an instance of a subclass never equals a Ticket.
		if (Ticket.class != obj.getClass())
			return false;
		Ticket other = (Ticket) obj;
		if (data == null) {
			if (other.data != null)
				return false;
		} else if (!data.equals(other.data))
			return false;
		return true;
	}

	/** hash based on the ticket data */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// rowId and timestamp are left out, which keeps this consistent with equals.
		result = prime * result + ((data == null) ? 0 : data.hashCode());
		return result;
	}

	public JSONObject toJson() throws JSONException {
		JSONObject result = new JSONObject();
		for (String key : data.keySet()) {
			// Every map entry is copied as is, so a ticket built by fromJson without stringifying
			// gets its keys and values back.
			result.put(key, data.get(key));
		}
		return result;
	}
}
