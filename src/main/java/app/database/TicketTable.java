package app.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;
import android.util.Base64;

import app.util.Crypto;
import app.util.LogHelper;
import rmv.eticket.ticketing.TicketJsonMapper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;

/**
 * DAO for the "tickets" table. Each row keeps a plain JSON summary in "shortdata" and the full
 * ticket, encrypted with the helper password and Base64 encoded, in "data".
 */
public class TicketTable extends TableDao {

	/** Database projection for ticket listing */
	public static final String[] projectionFull = new String[] {"_id", "ticketid", "shortdata"};
	public static final String[] projectionIds = new String[] {"_id", "ticketid"};
	public static final String[] projectionData = new String[] {"_id", "ticketid", "data"};

	public TicketTable(DatabaseHelper helper) {
		super(helper, "tickets");
	}

	/**
	 * Delete all tickets where the ticket id is not in the parameter list.
	 * 
	 * @param tickets a list of tickets that will be kept.
	 */
	public void removeTicketsNotIn(List<String> tickets) {
		// List current tickets
		List<String> ticketList = getTicketIds();
		List<String> toDeleteList = new ArrayList<String>();
		for (String ticketInDb: ticketList) {
			// A linear lookup per stored id. Ids missing from the keep list are collected for
			// deletion, and a null keep list throws NullPointerException.
			if (tickets.indexOf(ticketInDb) < 0) {
				toDeleteList.add(ticketInDb);
			}
		}
		// With nothing to delete, the statement is skipped, so an empty "in ()" clause is never
		// built.
		if(toDeleteList.size() > 0) {
			SQLiteDatabase db = getWritableDb();
			// ticket ids are passed as bound arguments
			String sql = String.format("DELETE FROM %s WHERE %s in (%s);", "tickets", "ticketid", TextUtils.join(",", Collections.nCopies(toDeleteList.size(), "?")));
			// One placeholder per id: three ids give "DELETE FROM tickets WHERE ticketid in
			// (?,?,?);" with the ids bound in order.
			db.execSQL(sql, toDeleteList.toArray());
		}
	}

	/**
	 * Stores a ticket in db format.
	 * This encrypts the ticket with the db password and saves it.
	 * 
	 * @param ticket input ticket in session (unencrypted) format
	 * @return ticket id on success, else null
	 */
	public String saveTicket(String ticket, TicketJsonMapper ticketConverter) {
		Ticket convertedTicket = Ticket.parse(ticket);
		String result = null;
		try {
			ContentValues values = new ContentValues();
			// ID is ticketid as 15 digit number in string representation
			// (dots in the ticket id are replaced by zeros)
			String tid = convertedTicket.getTicketId();
			// Zero padding to 15 characters makes text order match numeric order for the "_id"
			// sorting below. For example, "12.34" becomes "12034" and then "000000000012034". A
			// non-numeric id throws NumberFormatException, which the JSONException handler does
			// not catch.
			values.put("_id", tid == null ? null: String.format("%015d", Long.parseLong(tid.replace('.', '0'))));
			values.put("ticketid", convertedTicket.getTicketId());
			values.put("deliverytime", System.currentTimeMillis());
			values.put("shortdata", ticketConverter.toJson(convertedTicket).toString());
			DatabaseHelper helper = database;
			if (helper == null) {
				throw new IllegalStateException("Database not initialized yet");
			}
			// The whole input string is encrypted, not the summary. getTicket decrypts it with the
			// same helper password.
			values.put("data", Base64.encodeToString(Crypto.encrypt(ticket, helper.key), Base64.DEFAULT));
	
			SQLiteDatabase db = getWritableDb();
			// CONFLICT_REPLACE makes saving an existing "_id" overwrite that row. A return of -1
			// means the insert failed and the result stays null.
			if (db.insertWithOnConflict("tickets", null, values, SQLiteDatabase.CONFLICT_REPLACE) != -1) {
				result = convertedTicket.getTicketId();
			}		
		} catch (JSONException jex) {
			LogHelper.logError(jex, LogHelper.startMessage("Error importing ticket: "), TicketTable.class.getName());
			return null;
		}
		return result;
	}

	/**
	 * Retrieve a ticket by ticket id.
	 * 
	 * @param ticketId id of the ticket to load
	 * @return ticket in session (unencrypted) format
	 */
	public Ticket getTicket(String ticketId, boolean stringifyObjects) {
		SQLiteDatabase db = getWritableDb();
		Cursor cursor = db.query("tickets", projectionData, "ticketid=?", new String[]{ticketId}, null, null, null);
		Ticket result = null;
		// An unknown ticket id returns null.
		if (cursor.getCount() > 0) {
			cursor.moveToFirst();
			String base64Ticket = cursor.getString(cursor.getColumnIndex("data"));
			byte[] ticketBinary = Base64.decode(base64Ticket, Base64.DEFAULT);
			DatabaseHelper helper = database;
			if (helper == null) {
				throw new IllegalStateException("Database not initialized yet");
			}
			// Passing stringifyObjects through decides whether nested JSON objects come back as
			// text or as JSONObject.
			result = Ticket.fromJson(Crypto.decrypt(ticketBinary, helper.key), stringifyObjects);
			int colIndex = cursor.getColumnIndex("_id");
			result.rowId = cursor.getString(colIndex);
		}
		cursor.close();
		return result;
	}

	/** Return the ticket with the highest id */
	public Ticket getLatestTicket() {
		SQLiteDatabase db = getWritableDb();
		// Return the last ticket in the list (based on id)
		Cursor cursor = db.query("tickets", projectionFull, null, null, null, null, "_id");
		Ticket result = null;
		if (cursor.getCount() > 0) {
			// Move to last ticket
			cursor.moveToLast();
			result = Ticket.parse(cursor.getString(cursor.getColumnIndex("shortdata")));
			int colIndex = cursor.getColumnIndex("_id");
			result.rowId = cursor.getString(colIndex);
		}
		cursor.close();
		return result;		
	}

	/** Return a list of all ticket ids */
	public List<String> getTicketIds() {
		SQLiteDatabase db = getWritableDb();
		// Return the ticket ids, latest first
		Cursor cursor = db.query("tickets", projectionIds, null, null, null, null, "_id");
		int count = cursor.getCount();
		List<String> result = new ArrayList<String>(count);
		String ticketId;
		// Move to last ticket
		cursor.moveToLast();
		while (!cursor.isBeforeFirst()) {
			ticketId = cursor.getString(cursor.getColumnIndex("ticketid"));
			result.add(ticketId);
			cursor.moveToPrevious();
		}
		cursor.close();
		return result;
	}

	/** Return all tickets, latest first */
	public List<Ticket> getAllTickets() {
		SQLiteDatabase db = getWritableDb();
		// Tickets ordered by id
		Cursor cursor = db.query("tickets", projectionFull, null, null, null, null, "_id");
		int count = cursor.getCount();
		List<Ticket> result = new ArrayList<Ticket>(count);
		Ticket ticket;
		// Move to last ticket
		cursor.moveToLast();
		while (!cursor.isBeforeFirst()) {
			// Built from the unencrypted summary only. The full ticket needs getTicket.
			ticket = Ticket.parse(cursor.getString(cursor.getColumnIndex("shortdata")));
			int colIndex = cursor.getColumnIndex("_id");
			ticket.rowId = cursor.getString(colIndex);
			result.add(ticket);
			cursor.moveToPrevious();
		}
		cursor.close();
		return result;
	}
}
