/*
 * Pairs a sequence number with a SAM number and reads or writes them as one record, sequence
 * number first. read and write use the same field order, so bytes written here are consumed in the
 * order they were produced. Equality and hashing cover both parts.
 */
package app.model.sam;

import protocol.fields.IntegerField;
import protocol.fields.WrappedIntegerField;
import protocol.fields.WrappedMediumNumber;
import app.model.orga.SamNumber;
import app.encoding.BinaryWritable;
import app.encoding.PrintStyle;

import java.nio.ByteBuffer;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Darstellung der SAM Identität.
 */
public class SamIdentity implements BinaryWritable {
	public WrappedIntegerField samSequenznummer = new WrappedIntegerField();
	/**
	 * The default wraps an empty medium number, so samID and its samNr are non-null on a new
	 * instance.
	 */
	public SamNumber samID = new SamNumber(new WrappedMediumNumber());

	public static SamIdentity read(ByteBuffer buffer) {
		SamIdentity identity = new SamIdentity();
		// The integer is parsed and then wrapped, and it must come before the SAM number because
		// write emits the two in that order.
		identity.samSequenznummer = new WrappedIntegerField(IntegerField.parse(buffer));
		identity.samID = new SamNumber(WrappedMediumNumber.parse(buffer));
		return identity;
	}

	public void write(ByteBuffer buffer) {
		this.samSequenznummer.value.data.write(buffer);
		// Reaches through SamNumber to its wrapped field, which writes the same data
		// SamNumber.write does.
		this.samID.samNr.value.data.write(buffer);
	}

	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// Requires the exact class SamIdentity, so an instance of a subclass never equals a plain
		// SamIdentity.
		if (SamIdentity.class != obj.getClass()) {
			return false;
		}
		SamIdentity other = (SamIdentity) obj;
		if (this.samID == null) {
			if (other.samID != null) {
				return false;
			}
		} else if (!this.samID.equals(other.samID)) {
			return false;
		}
		if (this.samSequenznummer == null) {
			if (other.samSequenznummer != null) {
				return false;
			}
		} else if (!this.samSequenznummer.equals(other.samSequenznummer)) {
			return false;
		}
		return true;
	}

	public int hashCode() {
		int result = 1;
		// With a samID hash of 2 and a sequence hash of 3, the result is (31 + 2) * 31 + 3 = 1026.
		// Int overflow wraps silently.
		result = 31 * result + (this.samID == null ? 0 : this.samID.hashCode());
		result = 31 * result + (this.samSequenznummer == null ? 0 : this.samSequenznummer.hashCode());
		return result;
	}

	public String toString() {
		ToStringBuilder builder = new ToStringBuilder(this, PrintStyle.STYLE);
		builder.append("samSequenznummer", this.samSequenznummer);
		builder.append("samID", this.samID);
		return builder.toString();
	}

}
