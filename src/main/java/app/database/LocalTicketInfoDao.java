/*
 * Binds TableDao to the localticketinfo table, whose columns are _id and deliverytime.
 */
package app.database;

public class LocalTicketInfoDao extends TableDao {
	
	public static final String columns[] = new String[]{"_id", "deliverytime"};

	public LocalTicketInfoDao(DatabaseHelper dbHelper) {
		super(dbHelper, "localticketinfo");
	}

}
