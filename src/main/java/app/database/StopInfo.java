/*
 * Holds one stop or location with name, type code, flags, area and coordinates. It is built from a
 * JSON object with uppercase keys, from a lowercase-keyed result list in parseList, or by StopDao
 * from a table row, and toJson writes the form the JSON constructor reads back.
 */
package app.database;

import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StopInfo implements Serializable {

	public long id;
	public String stopId = null;
    public String name;
	public int type = 0;
    public boolean visible = true;
    /** For a stop a page hands over: true for the origin, false for the destination. */
    public boolean isOrigin;
    public int flags = 0;
    public int areaId;
    public double latitude;
    public double longitude;
    
    public StopInfo(String json) {
        super();
        try {
            JSONObject stopJson = new JSONObject(json);
            // Prefers lowercase id, which toJson writes, then ID; absent LAT or LON becomes NaN,
            // and invalid JSON leaves the field defaults.
            this.stopId = stopJson.has("id")?stopJson.getString("id"):stopJson.optString("ID");
            this.name = stopJson.optString("NM");
            this.type = stopJson.optInt("DTP");
            this.flags = stopJson.optInt("TT");
            this.areaId = stopJson.optInt("AID", 0);
            this.latitude = stopJson.optDouble("LAT");
            this.longitude = stopJson.optDouble("LON");
        } catch (JSONException e) { }
    }

    public StopInfo() {
	}
    
    public static List<StopInfo> parseList(JSONArray json) {
    	ArrayList<StopInfo> list = new ArrayList<StopInfo>();
    	int len = json.length();
    	for (int i = 0; i < len; i++) {
    		try {
    			JSONObject obj = json.getJSONObject(i);
    			StopInfo stopInfo = new StopInfo();
    			stopInfo.name = obj.getString("name");
    			stopInfo.stopId = obj.getString("id");
    			String type = obj.getString("type");
    			// Station 0, Tariffarea 1, Address 2, Poi 3; any other type also gives 0.
    			stopInfo.type = type.equals("Station")?0:type.equals("Address")?2:type.equals("Tariffarea")?1:type.equals("Poi")?3:0;
    			// Without lat and lon the coordinates stay 0.0, which toJson writes out.
    			if (obj.has("lat") && obj.has("lon")) {
    				stopInfo.setLocation(obj.getDouble("lat"), obj.getDouble("lon"));
    			}
    			
    			list.add(stopInfo);
    		} catch (JSONException e) {
    			Log.e("StopInfo", "Could not get location from location array: "+e, e);
    		}
    	}
    	return list;
    }

	public Double getLatitude() {
		return latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	/**
	 * The arguments are unboxed, so a null throws NullPointerException.
	 */
	public void setLocation(Double latitude, Double longitude) {
		this.latitude = latitude;
		this.longitude = longitude;
	}


    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", stopId);
        json.put("NM", name);
        json.put("DTP", type);
        json.put("TT", flags);
        json.put("AID", areaId);
        // NaN coordinates, as from JSON without LAT or LON, are left out.
        if (!Double.isNaN(latitude)) {
            json.put("LAT", latitude);
        }
        if (!Double.isNaN(longitude)) {
            json.put("LON", longitude);
        }
        return json;
    }

    @Override
    public String toString() {
        try {
            return toJson().toString();
        } catch (JSONException e) {
            // Returns null when the JSON cannot be built.
            return null;
        }
    }
	
}
