/*
 * Maps rows of a stop table to StopInfo objects and trims the table to its newest entries.
 */
package app.database;

import android.database.Cursor;

public class StopDao extends TableDao {

    public static final String[] columns = new String[]{"_id", "name", "stopid", "areaid", "type", "flags", "lat", "lon"}; 
    public static final String[] idColumns = new String[]{"_id", "stopid"}; 

    public StopDao(DatabaseHelper dbHelper, String tableName) {
        super(dbHelper, tableName);
    }

    /**
     * The cursor must sit on a row holding every column read here; a missing column gives index -1
     * and the read fails.
     */
    public static StopInfo fromCursor(Cursor c) {
    	StopInfo stopInfo = new StopInfo();
    	stopInfo.id = c.getInt(c.getColumnIndex("_id"));
    	stopInfo.stopId = c.getString(c.getColumnIndex("stopid"));
    	stopInfo.name = c.getString(c.getColumnIndex("name"));
    	stopInfo.type = c.getInt(c.getColumnIndex("type"));
    	stopInfo.areaId = c.getInt(c.getColumnIndex("areaid"));

    	stopInfo.setLocation(c.getDouble(c.getColumnIndex("lat")), c.getDouble(c.getColumnIndex("lon")));
    	stopInfo.flags = c.getInt(c.getColumnIndex("flags"));
    	return stopInfo;
    }

    /**
     * Keeps the 30 newest stops (highest _id), as remembering a stop does.
     */
    public void cleanUp() {
        // The limit is bound as an argument; with _id 1 to 35, rows 1 to 5 go, and with 30 rows or
        // fewer nothing is deleted.
        getWritableDb().execSQL("DELETE FROM " + tableName + " WHERE _id NOT IN (SELECT _id FROM " + tableName
                + " ORDER BY _id DESC LIMIT ?);", new Object[]{30});
    }
}
