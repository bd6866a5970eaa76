/*
 * Converts the favourite connections kept in AppSession to and from JSON for syncing. toJsonArray
 * writes each stored connection as an object tagged "tt": 1, and saveTickets replaces the whole
 * table with the objects of a received array. toTypeCode maps a sync category name to a number.
 */
package app.rmv.controls.sync;

import app.database.AppSession;
import app.database.ConnectionInfo;
import app.database.RouteDao;
import app.net.SyncHandler;
import app.support.StringUtils;

import app.util.LogHelper;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TicketJsonCodec implements SyncHandler.ConfigStore {

    public final JSONArray toJsonArray() {
        JSONArray jArray = new JSONArray();
        for (ConnectionInfo info : (ArrayList<ConnectionInfo>) AppSession.instance.getFavoriteConnections().queryAll(false, true)) {
            // json stays null if any put fails, so a failed entry is added as a JSON null and the
            // array keeps one slot per connection.
            JSONObject json = null;
            try {
                JSONObject entry = new JSONObject();
                entry.put("tt", 1);
                entry.put("name", info.name);
                entry.put("desc", info.desc);
                entry.put("from", info.originId);
                entry.put("fromtype", info.originType);
                entry.put("snm", info.originName);
                entry.put("fromlat", info.originLat);
                entry.put("fromlon", info.originLon);
                entry.put("to", info.destId);
                entry.put("totype", info.destType);
                entry.put("tnm", info.destName);
                entry.put("tolat", info.destLat);
                entry.put("tolon", info.destLon);
                entry.put("flags", info.flags);
                entry.put("aid", info.areaId);
                // A connection without saveDate gets the current time, written back onto the
                // ConnectionInfo object; this method does not update the stored row.
                if (info.saveDate == null) {
                    info.saveDate = StringUtils.format(new Date(), StringUtils.DateFormatType.CONNECTION);
                }
                entry.put("saveDate", info.saveDate);
                json = entry;
            } catch (JSONException e) {
                String name = ConnectionInfo.class.getName();
                LogHelper.logError(e, LogHelper.startMessage("Could not create JSON object:"), name, e);
            }
            jArray.put(json);
        }
        return jArray;
    }

    public final void saveTickets(JSONArray list) {
        // A null or empty array leaves the stored favourites untouched; otherwise the table is
        // cleared first, so entries that fail to parse are lost rather than kept.
        if (list != null && list.length() > 0) {
            RouteDao dao = AppSession.instance.getFavoriteConnections();
            dao.clearTable();
            int l = list.length();
            for (int i = 0; i < l; i++) {
                try {
                    // Each entry is inserted on its own; a bad object is logged and skipped, and
                    // the rest still go in.
                    dao.insert(new ConnectionInfo(list.getJSONObject(i), true));
                } catch (JSONException e) {
                    String name = TicketJsonCodec.class.getName();
                    LogHelper.logError(e, LogHelper.startMessage("Could not retrieve JSON object: "), name, e);
                }
            }
        }
    }

    /**
     * Unknown names map to 0, the same as "buy": "fav" gives 2 and "other" gives 0. A null type
     * throws NullPointerException.
     */
    public final int toTypeCode(String type) {
        if (type.equals("buy")) {
            return 0;
        }
        if (type.equals("tickets")) {
            return 1;
        }
        if (type.equals("fav")) {
            return 2;
        }
        if (type.equals("tt")) {
            return 3;
        }
        return 0;
    }
}
