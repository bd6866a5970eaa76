/*
 * Holds one saved route between an origin and a destination. It reads either a flat or a nested
 * JSON layout, and toJson writes back only the nested one. Both readers fill every field except id
 * and listOrder, using "-", 0, the current date and a derived description for gaps; RouteDao fills
 * id and listOrder from database rows. Location types are ints in memory and names in JSON:
 * parseType accepts either form and typeToString maps back. equals and hashCode compare only the
 * origin and destination id, name and type, so two entries for the same route match whatever their
 * name, flags or coordinates.
 */
package app.database;

import java.io.Serializable;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

import app.support.StringUtils;
import app.util.Crypto;
import app.util.LogHelper;

public class ConnectionInfo implements Serializable {
    /**
     * Set by RouteDao.insert from a millisecond counter; neither JSON reader sets it, and toJson
     * writes it only when it is not null.
     */
    public String id;
    /**
     * user friendly name for this connection.
     */
    public String name;
    public String desc;
    /**
     * The sort order in the database.
     */
    public int listOrder;
    public String originName;
    public String originId;
    /**
     * Type codes as parseType returns them: 0 station, 1 tariff area, 2 address, 3 POI, 7 GPS
     * location, or -1 when the type is absent or unknown.
     */
    public int originType;
    public String destName;
    public String destId;
    public int destType;
    public double originLat;
    public double originLon;
    public double destLat;
    public double destLon;
    /**
     * Date text in the CONNECTION format; today's date is used when it is missing on read and when
     * it is null in toJson.
     */
    public String saveDate;
    public int flags;
    /**
     * readJson takes it from the current session; the flat reader takes it from "aid" with "99" as
     * default. RouteDao.queryAll filters on it.
     */
    public String areaId;

    /**
     * broken selects the flat layout (from, snm, to, tnm, ...) with defaults for missing keys;
     * otherwise the nested origin/dest layout is read.
     */
    public ConnectionInfo(JSONObject connectionInfo, boolean broken) {
            // Each key is checked with has before opt, so an absent key gets the literal default
            // given here. destId defaults to "-" while originId defaults to the empty string.
            if (broken) {
                name = connectionInfo.has("name") ? connectionInfo.optString("name", "-") : "-";
                desc = connectionInfo.has("desc") ? connectionInfo.optString("desc", "-") : "-";
                originId = connectionInfo.has("from") ? connectionInfo.optString("from", "") : "";
                originType = connectionInfo.has("fromtype") ? connectionInfo.optInt("fromtype", 0) : 0;
                originName = connectionInfo.has("snm") ? connectionInfo.optString("snm", "-") : "-";
                originLat = connectionInfo.has("fromlat") ? connectionInfo.optDouble("fromlat", 0) : 0;
                originLon = connectionInfo.has("fromlon") ? connectionInfo.optDouble("fromlon", 0) : 0;
                destId = connectionInfo.has("to") ? connectionInfo.optString("to", "-") : "-";
                destType = connectionInfo.has("totype") ? connectionInfo.optInt("totype", 0) : 0;
                destName = connectionInfo.has("tnm") ? connectionInfo.optString("tnm", "-") : "-";
                destLat = connectionInfo.has("tolat") ? connectionInfo.optDouble("tolat", 0) : 0;
                destLon = connectionInfo.has("tolon") ? connectionInfo.optDouble("tolon", 0) : 0;
                flags = connectionInfo.has("flags") ? connectionInfo.optInt("flags", 0) : 0;
                areaId = connectionInfo.has("aid") ? connectionInfo.optString("aid", "99") : "99";
                if (desc == null)
                    desc = originName + " - " + destName;

                // Today's date is formatted once and used only when saveDate is absent.
                String todays = StringUtils.format(new Date(), StringUtils.DateFormatType.CONNECTION);
                saveDate = connectionInfo.has("saveDate") ? connectionInfo.optString("saveDate", todays) : todays;
            } else {
                readJson(connectionInfo);
            }
    }

    public void readJson(JSONObject json) {
            name = json.has("name") ? json.optString("name", "-") : "-";
            // desc stays null when absent, so the fallback below builds it from the two names,
            // e.g. "Central - Airport".
            desc = json.has("desc") ? json.optString("desc", null) : null;

            // The origin id goes through Crypto.optStringOrDefault with null as fallback, and the
            // type may be an int code or a name.
            JSONObject origin = json.optJSONObject("origin");
            originId = Crypto.optStringOrDefault(origin, "id", null);
            originName = origin.has("name") ? origin.optString("name", "-") : "-";
            originType = parseType(origin);
            originLat = origin.has("lat") ? origin.optDouble("lat", 0) : 0;
            originLon = origin.has("lon") ? origin.optDouble("lon", 0) : 0;

            JSONObject dest = json.optJSONObject("dest");
            destId = Crypto.optStringOrDefault(dest, "id", null);
            destName = dest.has("name") ? dest.optString("name", "-") : "-";
            destType = parseType(dest);
            destLat = dest.has("lat") ? dest.optDouble("lat", 0) : 0;
            destLon = dest.has("lon") ? dest.optDouble("lon", 0) : 0;

            // Unlike the flat layout, the area is not read from JSON. It comes from the current
            // session, so an entry read this way belongs to the area active at the time of
            // reading.
            areaId = AppSession.instance.getAreaId();

            flags = json.has("flags") ? json.optInt("flags", 0) : 0;
            if (desc == null)
                desc = originName + " - " + destName;

            String todays = StringUtils.format(new Date(), StringUtils.DateFormatType.CONNECTION);
            saveDate = json.has("saveDate") ? json.optString("saveDate", todays) : todays;
    }

    /**
     * Empty instance for RouteDao.fromCursor, which assigns every field directly.
     */
    public ConnectionInfo() {
    }

    /**
     * Nested layout only; the same as passing false to the two-argument constructor.
     */
    public ConnectionInfo(JSONObject json) {

        readJson(json);

    }

    /**
     * Inverse of parseType for the known codes. Any other code, including -1, becomes "STATION",
     * so an unknown type read in is written back out as a station.
     */
    public final String typeToString(int type) {
        switch (type) {
            case 1:
                return "TARIFFAREA";
            case 2:
                return "ADDRESS";
            case 3:
                return "POI";
            case 7:
                return "GPSLOCATION";
            case 0:
            default:
                return "STATION";
        }
    }

    /**
     * The type key may hold an int code or a name. optInt gives -1 for a missing or non-numeric
     * value, and then the name is matched: "POI" gives 3, while "BUS" or a missing key leaves -1.
     */
    public final int parseType(JSONObject json) {
        int type = json.optInt("type", -1);
        if (type == -1) {
            String typeString = json.optString("type", null);
            if (typeString != null) {
                if ("STATION".equals(typeString))
                    return 0;
                if ("TARIFFAREA".equals(typeString))
                    return 1;
                if ("ADDRESS".equals(typeString))
                    return 2;
                if ("POI".equals(typeString))
                    return 3;
                if ("GPSLOCATION".equals(typeString))
                    return 7;
            }
        }
        return type;
    }

    public JSONObject toJson() {
        try {
            JSONObject json = new JSONObject();
            // id is included only once it is set, which happens for entries loaded from or
            // inserted into the database.
            if (id != null)
                json.put("id", id);
            json.put("name", name);
            json.put("desc", desc);
            JSONObject origin = new JSONObject();
            origin.put("id", originId);
            origin.put("name", originName);
            origin.put("type", typeToString(originType));
            origin.put("lat", originLat);
            origin.put("lon", originLon);
            json.put("origin", origin);
            JSONObject dest = new JSONObject();
            dest.put("id", destId);
            dest.put("name", destName);
            dest.put("type", typeToString(destType));
            dest.put("lat", destLat);
            dest.put("lon", destLon);
            json.put("dest", dest);
            json.put("flags", flags);
            // A missing saveDate is filled on the object itself, so later calls return the same
            // date.
            if (saveDate == null)
                saveDate = StringUtils.format(new Date(), StringUtils.DateFormatType.CONNECTION);
            json.put("saveDate", saveDate);
            return json;
        } catch (JSONException e) {
            LogHelper.logError(e, LogHelper.startMessage("Could not create JSON object: "), ConnectionInfo.class.getName(), e);
            return null;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // Requires an exact class match, so a subclass instance never equals a ConnectionInfo.
        if (o == null || ConnectionInfo.class != o.getClass())
            return false;

        ConnectionInfo that = (ConnectionInfo) o;

        // Only route identity is compared; id, name, desc, coordinates, flags, area and date are
        // ignored. Any change here must be mirrored in hashCode.
        if (originType != that.originType) {
            return false;
        }
        if (destType != that.destType) {
            return false;
        }
        if (originId != null ? !originId.equals(that.originId) : that.originId != null) {
            return false;
        }
        if (originName != null ? !originName.equals(that.originName) : that.originName != null) {
            return false;
        }
        if (destId != null ? !destId.equals(that.destId) : that.destId != null) {
            return false;
        }
        return destName != null ? destName.equals(that.destName) : that.destName == null;

    }

    @Override
    public int hashCode() {
        // Uses the same six fields as equals, combined with the usual 31 multiplier, so equal
        // objects hash alike.
        int result = originId != null ? originId.hashCode() : 0;
        result = 31 * result + (originName != null ? originName.hashCode() : 0);
        result = 31 * result + originType;
        result = 31 * result + (destId != null ? destId.hashCode() : 0);
        result = 31 * result + (destName != null ? destName.hashCode() : 0);
        result = 31 * result + destType;
        return result;
    }

    @Override
    public String toString() {
        // Returns null rather than text when toJson fails.
        JSONObject json = toJson();
        if (json != null)
            return json.toString();
        return null;
    }
}
