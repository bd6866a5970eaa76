/*
 * Opens the app's SQLite database "main2.db" at schema version 2 and keeps it open, together with
 * a key derived from two identity strings. The constructor creates OpenHelper and at once calls
 * getWritableDatabase, which runs onCreate for a new file or onUpgrade for an older one before
 * returning; only after that is the key derived. OpenHelper's created flag records whether
 * onCreate ran for this helper. AppSession passes this object to each of its DAOs.
 */
package app.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.util.Crypto;

public class DatabaseHelper {
    public OpenHelper helper;
    public SQLiteDatabase db;
    public final Context context;
    public byte[] key;

    public class OpenHelper extends SQLiteOpenHelper {
        public boolean created;

        public OpenHelper(Context ctx) {
            // No cursor factory and schema version 2; raising the version makes SQLiteOpenHelper
            // call onUpgrade with the old and new numbers on the next open.
            super(ctx, "main2.db", null, 2);
            this.created = false;
        }

        /**
         * Builds the whole current schema for a new file; the externalTickets and messages
         * definitions must stay identical to those in onUpgrade, or new and upgraded installs
         * would end up with different tables.
         */
        public void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE tickets (_id TEXT PRIMARY KEY NOT NULL," +
                    "ticketid TEXT," +
                    "deliverytime INTEGER," +
                    "notified INTEGER," +
                    "valid INTEGER," +
                    "shortdata TEXT," +
                    "data TEXT);");
            // The layout of the route tables is defined by RouteDao.
            RouteDao.createTable(db, "lastconnections");
            RouteDao.createTable(db, "favoriteconnections");
            db.execSQL("CREATE TABLE laststops (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                    "name TEXT," +
                    "stopid STRING," +
                    "areaid INTEGER," +
                    "type INTEGER," +
                    "lat NUMBER," +
                    "lon NUMBER," +
                    "flags INTEGER);");
            db.execSQL("CREATE TABLE localticketinfo (_id TEXT PRIMARY KEY NOT NULL," +
                    "deliverytime NUMBER);");
            db.execSQL("CREATE TABLE messages (_id TEXT PRIMARY KEY NOT NULL," +
                    "recvdtm INTEGER," +
                    "unread INTEGER," +
                    "title TEXT," +
                    "linkText TEXT," +
                    "url TEXT," +
                    "content TEXT);");
            db.execSQL("CREATE TABLE externalTickets (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                    "ticketid TEXT," +
                    "provider TEXT," +
                    "ticketinfo TEXT," +
                    "validity TEXT," +
                    "validity_end TEXT," +
                    "sid TEXT," +
                    "snm TEXT," +
                    "did TEXT," +
                    "dnm TEXT," +
                    "url TEXT," +
                    "format TEXT);");
            this.created = true;
        }

        /**
         * Moving from 1 to 2 adds externalTickets. The route tables apply their own per-version
         * steps. The messages table is created on an upgrade from version 1.
         */
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Runs only for the exact move from 1 to 2, so a later version change will not create
            // this table.
            if (oldVersion == 1 && newVersion == 2)
                db.execSQL("CREATE TABLE externalTickets (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                        "ticketid TEXT," +
                        "provider TEXT," +
                        "ticketinfo TEXT," +
                        "validity TEXT," +
                        "validity_end TEXT," +
                        "sid TEXT," +
                        "snm TEXT," +
                        "did TEXT," +
                        "dnm TEXT," +
                        "url TEXT," +
                        "format TEXT);");
            // Both route tables receive every version change, whatever the numbers are.
            RouteDao.upgradeTable(db, "lastconnections", oldVersion, newVersion);
            RouteDao.upgradeTable(db, "favoriteconnections", oldVersion, newVersion);
            // For oldVersion 1 this runs together with the externalTickets statement above, so a
            // version-1 database gains both tables in the same upgrade.
            if (oldVersion < 2)
                db.execSQL("CREATE TABLE messages (_id TEXT PRIMARY KEY NOT NULL,recvdtm INTEGER,unread INTEGER,title TEXT," +
                        "linkText TEXT," +
                        "url TEXT," +
                        "content TEXT);");
        }
    }

    public DatabaseHelper(final Context ctx, final String idString, final String secondary) {
        this.context = ctx;
        this.helper = new OpenHelper(this.context);
        // Opens or creates the file at once and runs onCreate or onUpgrade before returning, which
        // sets created on a fresh install; an error opening the file is thrown from here.
        this.db = this.helper.getWritableDatabase();
        // The key is computed after the database is open and is not used while the tables are
        // being created or upgraded.
        this.key = Crypto.deriveKey(idString, secondary);
        if (helper.created) {

        }
    }

}
