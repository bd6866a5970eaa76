/*
 * Reads and prunes rows of the externalTickets table, turning each row into a TicketInfo.
 * findTicket returns one row matched by either key column, getAllTickets returns every row in
 * reverse cursor order, and cleanUp deletes rows whose end date lies more than 30 days back.
 */
package app.database;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.support.StringUtils;

public class ExternalTicketDao extends TableDao {

	public static final String[] columns = new String[]{"ticketid", "_id", "ticketinfo", "validity", "validity_end", "provider", "sid", "snm", "did", "dnm", "url", "format"};

	public ExternalTicketDao(DatabaseHelper dbHelper) {
		super(dbHelper, "externalTickets");
	}


	public TicketInfo findTicket(String ticketId, boolean isSearchId) {
		// isSearchId matches the _id column, otherwise ticketid; the value is bound as an
		// argument, only the first matching row is read, and no match returns null.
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
			// url is not a constructor argument, so it is set after construction.
			ticketInfo.url = c.getString(c.getColumnIndex("url"));
		}
		c.close();

		return ticketInfo;
	}


	public List<TicketInfo> getAllTickets() {
		SQLiteDatabase db = getWritableDb();
		
		Cursor c = db.query("externalTickets", columns, null, null, null, null, null);
		int cnt = c.getCount();
		ArrayList<TicketInfo> list = new ArrayList<TicketInfo>(cnt);
		// Walks from the last row back to the first, so the list is the cursor order reversed;
		// with no rows isBeforeFirst is true at once and the list stays empty.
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
					c.getString(c.getColumnIndex("dnm")),
					c.getString(c.getColumnIndex("format")));
			info.url = c.getString(c.getColumnIndex("url"));
			list.add(info);
		}
		c.close();
		return list;
	}

	/**
	 * Deletes the tickets whose validity ended more than 30 days ago. Tickets without a readable
	 * end stay.
	 */
	public void cleanUp() {
		// 30L keeps the product long: 30 days is 2,592,000,000 ms, more than an int can hold.
		long limit = System.currentTimeMillis() - 30L * 24 * 60 * 60 * 1000;
		SQLiteDatabase db = getWritableDb();
		Cursor c = db.query("externalTickets", new String[]{"_id", "validity_end"}, null, null, null, null, null);
		List<String> expired = new ArrayList<String>();
		// Ids are collected first and deleted only after the cursor is closed, so no row is
		// removed while the cursor walks the table.
		for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
			Date end = StringUtils.parseDate(c.getString(c.getColumnIndex("validity_end")), StringUtils.DateFormatType.TICKET_VALIDITY_END);
			if (end != null && end.getTime() < limit) {
				expired.add(c.getString(c.getColumnIndex("_id")));
			}
		}
		c.close();
		for (String rowId : expired) {
			db.delete("externalTickets", "_id=?", new String[]{rowId});
		}
	}
}
