package app.support;

/**
 * A ticket purchase in progress: its id and the time it was started (ms). Stored as text, e.g.
 * "12345;1700000000000"; an empty or unreadable text gives id 0 and timestamp 0.
 */
public class PurchaseTransaction {
    public final int id;
    public final long timestamp;

    /** Reads the stored form that toString gives. */
    public PurchaseTransaction(String stored) {
        int readId = 0;
        long readTimestamp = 0L;
        String[] parts = stored.split(";");
        if (parts.length == 2) {
            try {
                readId = Integer.parseInt(parts[0]);
                readTimestamp = Long.parseLong(parts[1]);
            } catch (NumberFormatException e) {
                readId = 0;
                readTimestamp = 0L;
            }
        }
        this.id = readId;
        this.timestamp = readTimestamp;
    }

    /** A new transaction with this id, started now. */
    public PurchaseTransaction(int id) {
        this.id = id;
        this.timestamp = System.currentTimeMillis();
    }

    public int getId() {
        return id;
    }

    public long getTimestamp() {
        return timestamp;
    }

    @Override
    public String toString() {
        return id + ";" + timestamp;
    }
}
