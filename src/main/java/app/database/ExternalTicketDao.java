package app.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds to the externalTickets table. Row lookup is either by _id or by ticketid.
 */
public class ExternalTicketDao extends TableDao {

	public static final String[] columns = new String[]{"ticketid", "_id", "ticketinfo", "validity", "validity_end", "provider", "sid", "snm", "did", "dnm", "format"};

	public ExternalTicketDao(DatabaseHelper dbHelper) {
		super(dbHelper, "externalTickets");
	}


	/**
	 * isSearchId selects the _id column, otherwise ticketid. Only the first matching row is
	 * returned, or null when none match.
	 */
	public TicketInfo findTicket(String ticketId, boolean isSearchId) {
		String searchField=isSearchId?"_id":"ticketid";
		String where = searchField + "=?";
		SQLiteDatabase db = getWritableDb();

		Cursor c = db.query("externalTickets", columns, where, new String[]{ticketId}, null, null, null);

		TicketInfo ticketInfo = null;
		if (c.getCount() > 0) {
			c.moveToFirst();
			ticketInfo = new TicketInfo(c.getInt(c.getColumnIndex("_id")),
					c.getString(c.getColumnIndex("provider")),
					c.getString(c.getColumnIndex("ticketid")),
					c.getString(c.getColumnIndex("ticketinfo")),
					c.getString(c.getColumnIndex("validity")),
					c.getString(c.getColumnIndex("validity_end")),
					c.getString(c.getColumnIndex("sid")),
					c.getString(c.getColumnIndex("snm")),
					c.getString(c.getColumnIndex("did")),
					c.getString(c.getColumnIndex("dnm")),
					c.getString(c.getColumnIndex("format"))
					);
		}
		c.close();

		return ticketInfo;
	}


	public List<TicketInfo> getAllTickets() {
		SQLiteDatabase db = getWritableDb();
		
		Cursor c = db.query("externalTickets", columns, null, null, null, null, null);
		int cnt = c.getCount();
		ArrayList<TicketInfo> list = new ArrayList<TicketInfo>(cnt);
		// Walking from the last row to the first returns the rows in reverse query order.
		for (c.moveToLast(); !c.isBeforeFirst(); c.moveToPrevious()) {
			TicketInfo info = new TicketInfo(c.getInt(c.getColumnIndex("_id")),
					c.getString(c.getColumnIndex("provider")),
					c.getString(c.getColumnIndex("ticketid")),
					c.getString(c.getColumnIndex("ticketinfo")),
					c.getString(c.getColumnIndex("validity")),
					c.getString(c.getColumnIndex("validity_end")),
					c.getString(c.getColumnIndex("sid")),
					c.getString(c.getColumnIndex("snm")),
					c.getString(c.getColumnIndex("did")),
					c.getString(c.getColumnIndex("dnm")));
			list.add(info);
		}
		c.close();
		return list;
	}
}
