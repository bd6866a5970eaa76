/*
 * Holds one trip-start log record and writes it as raw bytes into a ByteBuffer that the caller
 * supplies: first the log timestamp, then the station, then the sequence number.
 * TransactionRecord.parse reads these three fields back in the same order from the trip data
 * buffer, so a change to one side needs the same change on the other. equals and hashCode use the
 * same three fields, and a null field equals only a null field.
 */
package app.ber.transaction;

import java.nio.ByteBuffer;

import org.apache.commons.lang.builder.ToStringBuilder;

import app.encoding.BinaryWritable;
import app.encoding.PrintStyle;
import app.model.vdv.Location;
import protocol.fields.ByteField;
import protocol.fields.WrappedShortNumber;

/**
 * Log entry for the start of a trip: log timestamp, stop ID and sequence number.
 */
public final class BerLogEntry implements BinaryWritable {

	/**
	 * Each field starts as a fresh instance, and TransactionRecord.parse replaces all three with
	 * values read from the buffer.
	 */
	public ByteField logTimestamp = new ByteField();
	public Location stationId = new Location();
	public WrappedShortNumber sequenceNumber = new WrappedShortNumber();

	@Override
	public void write(final ByteBuffer buffer) {
		logTimestamp.write(buffer);
		stationId.write(buffer);
		// Goes through sequenceNumber.value.data, so a null at any of these levels throws
		// NullPointerException.
		sequenceNumber.value.data.write(buffer);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Requires the exact runtime class, so an instance of another class is never equal even if
		// its fields match.
		if (BerLogEntry.class != obj.getClass()) {
			return false;
		}
		final BerLogEntry other = (BerLogEntry) obj;
		if (stationId == null) {
			if (other.stationId != null) {
				return false;
			}
		}
		else if (!stationId.equals(other.stationId)) {
			return false;
		}
		if (sequenceNumber == null) {
			if (other.sequenceNumber != null) {
				return false;
			}
		}
		else if (!sequenceNumber.equals(other.sequenceNumber)) {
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
		// With all three fields null the result is ((1*31+0)*31+0)*31+0 = 29791, and a field's
		// position in this sequence changes its weight.
		final int prime = 31;
		int result = 1;
		result = prime * result + (stationId == null ? 0 : stationId.hashCode());
		result = prime * result + (sequenceNumber == null ? 0 : sequenceNumber.hashCode());
		result = prime * result + (logTimestamp == null ? 0 : logTimestamp.hashCode());
		return result;
	}

	@Override
	public String toString() {
		final ToStringBuilder builder = new ToStringBuilder(this, PrintStyle.SHORT_STYLE);
		builder.append("berLogHaltestelleID", stationId);
		builder.append("berLogSeqNummerFahrtbeginn", sequenceNumber);
		builder.append("logTransaktionsZeitpunkt", logTimestamp);
		return builder.toString();
	}
}
