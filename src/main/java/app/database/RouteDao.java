/*
 * Stores ConnectionInfo entries in one SQLite table per instance, with the table name given by the
 * caller. The static columns array fixes both the column names and their indexes. createTable,
 * fromCursor, the queries and insert all address columns by index, so the array's order must stay
 * as it is. insert gives each row a fresh time-based id, the queries turn cursor rows back into
 * ConnectionInfo objects through fromCursor, and upgradeTable adds the areaId column to tables
 * created at schema version 1. Queries and inserts go through TableDao.getWritableDb.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * database accessor for the route table.<br/>
 * supports migration from version 1 to version 2.
 */
public class RouteDao extends TableDao {
    /**
     * Index order matters: 0 is the text primary key, 4 to 8 describe the origin, 9 to 13 the
     * destination, and 15 is the area column added in version 2.
     */
    public final static String[] columns = new String[]{
            "_id",
            "name",
            "desc",
            "listorder",
            "originId",
            "originName",
            "originType",
            "originLat",
            "originLon",
            "destId",
            "destName",
            "destType",
            "destLat",
            "destLon",
            "flags",
            "areaId"
    };

    /** The id the last insert gave. */
    private static long lastId;

    public RouteDao(DatabaseHelper helper, String tableName) {
        super(helper, tableName);
    }

    /**
     * Builds the CREATE TABLE statement by pairing each column index with its SQL type. _id is
     * TEXT, so ids are stored as decimal strings.
     */
    public static void createTable(SQLiteDatabase database, String tableName) {
        database.execSQL(new StringBuilder("CREATE TABLE ")
                .append(tableName)
                .append(" (")
                .append(columns[0]).append(" TEXT PRIMARY KEY NOT NULL,")
                .append(columns[1]).append(" TEXT,")
                .append(columns[2]).append(" TEXT,")
                .append(columns[3]).append(" INTEGER,")
                .append(columns[4]).append(" TEXT,")
                .append(columns[5]).append(" TEXT,")
                .append(columns[6]).append(" INTEGER,")
                .append(columns[7]).append(" REAL,")
                .append(columns[8]).append(" REAL,")
                .append(columns[9]).append(" TEXT,")
                .append(columns[10]).append(" TEXT,")
                .append(columns[11]).append(" INTEGER,")
                .append(columns[12]).append(" REAL,")
                .append(columns[13]).append(" REAL,")
                .append(columns[14]).append(" INTEGER,")
                .append(columns[15]).append(" TEXT")
                .append(");").toString());
    }

    /**
     * Only the step from version 1 to 2 is handled; any other pair of versions leaves the table
     * unchanged.
     */
    public static void upgradeTable(SQLiteDatabase database, String tableName, int oldVersion, int newVersion) {
        if (oldVersion == 1 && newVersion == 2) {
            String[] newColumns = new String[]{
                    columns[15]
            };

            // Each added column is TEXT and starts out null in existing rows.
            for (String column : newColumns) {
                database.execSQL(new StringBuilder("ALTER TABLE ").append(tableName).append(" ADD COLUMN ").append(column).append(" TEXT;").toString());
            }

            // Existing rows get area 99, the same value the flat JSON reader in ConnectionInfo
            // uses when aid is missing.
            database.execSQL(new StringBuilder("UPDATE ").append(tableName).append(" SET ").append(columns[15]).append(" = 99 WHERE ").append(columns[15]).append(" IS NULL").toString());
        }
    }

    /**
     * Reads the current cursor row by column name, so the projection must include all sixteen
     * columns and the cursor must be positioned on a row.
     */
    public static ConnectionInfo fromCursor(Cursor c) {
        ConnectionInfo info = new ConnectionInfo();
        info.id = c.getString(c.getColumnIndex(columns[0]));
        info.name = c.getString(c.getColumnIndex(columns[1]));
        info.desc = c.getString(c.getColumnIndex(columns[2]));
        info.listOrder = c.getInt(c.getColumnIndex(columns[3]));
        info.originName = c.getString(c.getColumnIndex(columns[5]));
        info.originId = c.getString(c.getColumnIndex(columns[4]));
        info.originType = c.getInt(c.getColumnIndex(columns[6]));
        info.originLat = c.getDouble(c.getColumnIndex(columns[7]));
        info.originLon = c.getDouble(c.getColumnIndex(columns[8]));
        info.destName = c.getString(c.getColumnIndex(columns[10]));
        info.destId = c.getString(c.getColumnIndex(columns[9]));
        info.destType = c.getInt(c.getColumnIndex(columns[11]));
        info.destLat = c.getDouble(c.getColumnIndex(columns[12]));
        info.destLon = c.getDouble(c.getColumnIndex(columns[13]));
        info.flags = c.getInt(c.getColumnIndex(columns[14]));
        info.areaId = c.getString(c.getColumnIndex(columns[15]));
        return info;
    }

    public List<ConnectionInfo> queryByOrigin(ConnectionInfo stored) {
        // Matches the six fields that ConnectionInfo.equals compares, so the result holds the
        // stored entries for the same route. Types are passed as decimal strings, e.g. 7 becomes
        // "7".
        String selection = columns[4] + "=? AND "
                + columns[5] + "=? AND "
                + columns[6] + "=? AND "
                + columns[9] + "=? AND "
                + columns[10] + "=? AND "
                + columns[11] + "=?";
        String[] selectionArgs = new String[]{
                stored.originId,
                stored.originName,
                Integer.toString(stored.originType),
                stored.destId,
                stored.destName,
                Integer.toString(stored.destType)
        };

        Cursor cursor = getWritableDb().query(tableName, columns, selection, selectionArgs, null, null, null);
        int entries = cursor.getCount();
        List<ConnectionInfo> result = new ArrayList<ConnectionInfo>(entries);
        // On an empty cursor, moveToFirst leaves it after the last row, so the loop never runs and
        // an empty list is returned.
        cursor.moveToFirst();
        while (!cursor.isAfterLast()) {
            result.add(fromCursor(cursor));
            cursor.moveToNext();
        }
        cursor.close();
        return result;
    }

    /**
     * reverse gives the newest entries first: rows are sorted by _id as text in ascending order
     * and then read backwards. allAreas false limits the rows to the session's current area.
     */
    public List<ConnectionInfo> queryAll(boolean reverse, boolean allAreas) {
        String selection = null;
        String[] selectionArgs = null;
        if (!allAreas) {
            selection = columns[15] + "=?";
            selectionArgs = new String[]{
                    AppSession.instance.getAreaId()
            };
        }
        Cursor cursor = getWritableDb().query(tableName, columns, selection, selectionArgs, null, null, "_id");
        int entries = cursor.getCount();
        List<ConnectionInfo> result = new ArrayList<ConnectionInfo>(entries);
        if (reverse) {
            // On an empty cursor the position stays before the first row, so nothing is added.
            cursor.moveToLast();
            while (!cursor.isBeforeFirst()) {
                result.add(fromCursor(cursor));
                cursor.moveToPrevious();
            }
        } else {
            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                result.add(fromCursor(cursor));
                cursor.moveToNext();
            }
        }
        cursor.close();
        return result;
    }

    public boolean insert(ConnectionInfo connectionInfo) {
        // Any existing id is overwritten with the current time in ms, or one more than the last id
        // given where that is later, so inserts in the same millisecond keep their own ids.
        synchronized (RouteDao.class) {
            // Locking on the class guards the static counter across every RouteDao instance. For
            // example, two inserts at time 1000 get ids 1000 and 1001.
            lastId = Math.max(System.currentTimeMillis(), lastId + 1);
            connectionInfo.id = String.valueOf(lastId);
        }

        ContentValues values = new ContentValues();

        values.put(columns[0], connectionInfo.id);
        values.put(columns[1], connectionInfo.name);
        values.put(columns[2], connectionInfo.desc);
        values.put(columns[3], connectionInfo.listOrder);
        values.put(columns[5], connectionInfo.originName);
        values.put(columns[4], connectionInfo.originId);
        values.put(columns[6], connectionInfo.originType);
        values.put(columns[7], connectionInfo.originLat);
        values.put(columns[8], connectionInfo.originLon);
        values.put(columns[9], connectionInfo.destId);
        values.put(columns[11], connectionInfo.destType);
        values.put(columns[10], connectionInfo.destName);
        values.put(columns[12], connectionInfo.destLat);
        values.put(columns[13], connectionInfo.destLon);
        values.put(columns[14], connectionInfo.flags);
        values.put(columns[15], connectionInfo.areaId);

        // CONFLICT_IGNORE makes a clash on _id return -1 instead of throwing, so the method
        // reports false. The caller's object keeps the new id either way.
        return getWritableDb().insertWithOnConflict(tableName, null, values, SQLiteDatabase.CONFLICT_IGNORE) != -1;
    }

    public boolean deleteById(String id) {
        // Returns true only if at least one row with that _id was removed.
        return getWritableDb().delete(tableName, columns[0] + "=?", new String[]{
                id
        }) > 0;
    }
}
