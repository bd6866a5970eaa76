/*
 * Reads and updates rows of a messages table, turning each row into a MessageRecord. getMessages
 * lists rows newest first and setUnread changes the unread flag of one row.
 */
package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MessageDao extends TableDao {
    public static final String[] columns = new String[]{"_id", "recvdtm", "unread", "title", "content", "linkText", "url"};

    public MessageDao(DatabaseHelper dbHelper, String tableName) {
        super(dbHelper, tableName);
    }

    /**
     * An empty table gives an empty list, since isBeforeFirst is true at once.
     */
    public List<MessageRecord> getMessages() {
        SQLiteDatabase db = getWritableDb();

        // Sorted by recvdtm ascending and walked backwards, so the newest message comes first.
        Cursor c = db.query("messages", columns, null, null, null, null, "recvdtm");
        ArrayList<MessageRecord> list = new ArrayList<>(c.getCount());
        for (c.moveToLast(); !c.isBeforeFirst(); c.moveToPrevious()) {
            MessageRecord rec = new MessageRecord();
            rec.id = c.getLong(c.getColumnIndex("_id"));
            // recvdtm is read as milliseconds since the epoch.
            rec.recvDate = new Date(c.getLong(c.getColumnIndex("recvdtm")));
            rec.content = c.getString(c.getColumnIndex("content"));
            rec.title = c.getString(c.getColumnIndex("title"));
            rec.linkText = c.getString(c.getColumnIndex("linkText"));
            rec.url = c.getString(c.getColumnIndex("url"));
            // Only the value 1 counts as unread.
            rec.unread = c.getInt(c.getColumnIndex("unread")) == 1;
            list.add(rec);
        }
        c.close();

        return list;
    }

    public boolean setUnread(long id, boolean state) {
        SQLiteDatabase db = getWritableDb();
        ContentValues cv = new ContentValues();
        // true stores 1 and false stores 0, as getMessages reads it. Returns whether any row with
        // that _id was updated.
        cv.put("unread", state ? 1 : 0);
        String where = "_id=?";
        String[] whereArgs = new String[]{Long.toString(id)};
        int count = db.update(this.tableName, cv, where, whereArgs);
        return count > 0;
    }
}
