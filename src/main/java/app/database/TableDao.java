/*
 * Base for table accessors: it keeps the helper and the table name, and hands subclasses the
 * helper's database through getWritableDb, which throws IllegalStateException when no helper was
 * given.
 */
package app.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.util.LogHelper;

public abstract class TableDao {
    public final DatabaseHelper database;
    public final String tableName;

    public SQLiteDatabase getWritableDb() {
        if (database == null) {
            throw new IllegalStateException("Database not initialized yet");
        }
        return database.db;
    }

    public TableDao(DatabaseHelper database, String tableName) {
        this.database = database;
        this.tableName = tableName;
    }

    /**
     * Counts the entries in the table
     *
     * @return the number of entries in this table
     */
    public int count() {
        // Counts by running a query over all columns and taking the cursor's size.
        Cursor c = getWritableDb().query(tableName,
                null, null, null, null, null, "_id");
        int result = c.getCount();
        c.close();
        return result;
    }

    /**
     * Clears this table
     */
    public void clearTable() {
        // Deletes all rows; the table and its schema remain.
        database.db.execSQL(LogHelper.startMessage("DELETE FROM ").append(tableName).append(";").toString());
    }
}
