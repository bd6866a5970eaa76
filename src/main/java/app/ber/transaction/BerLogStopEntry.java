/*
 * Holds a log record made of a timestamp and a station, with no sequence number, and writes the
 * two fields as raw bytes into a ByteBuffer. TransactionRecord.parse reads the same two fields in
 * the same order for the previous trip section, so the write order and the read order must stay
 * aligned. equals and hashCode cover exactly these two fields.
 */
package app.ber.transaction;

import java.nio.ByteBuffer;

import org.apache.commons.lang.builder.ToStringBuilder;

import app.encoding.BinaryWritable;
import app.encoding.PrintStyle;
import app.model.vdv.Location;
import protocol.fields.ByteField;

/**
 * Log entry with a log timestamp and a stop ID.
 */
public final class BerLogStopEntry implements BinaryWritable {

	public ByteField logTimestamp = new ByteField();
	public Location stationId = new Location();

	@Override
	public void write(final ByteBuffer buffer) {
		logTimestamp.write(buffer);
		stationId.write(buffer);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// The runtime class must match exactly before any field is compared.
		if (BerLogStopEntry.class != obj.getClass()) {
			return false;
		}
		final BerLogStopEntry other = (BerLogStopEntry) obj;
		if (stationId == null) {
			if (other.stationId != null) {
				return false;
			}
		}
		else if (!stationId.equals(other.stationId)) {
			return false;
		}
		if (logTimestamp == null) {
			if (other.logTimestamp != null) {
				return false;
			}
		}
		else if (!logTimestamp.equals(other.logTimestamp)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// With both fields null the result is (1*31+0)*31+0 = 961, and the field order matches
		// equals.
		final int prime = 31;
		int result = 1;
		result = prime * result + (stationId == null ? 0 : stationId.hashCode());
		result = prime * result + (logTimestamp == null ? 0 : logTimestamp.hashCode());
		return result;
	}

	@Override
	public String toString() {
		final ToStringBuilder builder = new ToStringBuilder(this, PrintStyle.SHORT_STYLE);
		builder.append("berLogHaltestelleID", stationId);
		builder.append("logTransaktionsZeitpunkt", logTimestamp);
		return builder.toString();
	}
}
