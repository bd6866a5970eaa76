/*
 * Holds a trip number, as a wrapped medium number, together with the organisation number of the
 * trip's operator. read and write handle the trip number first, then the operator. Equality and
 * hashing use both fields.
 */
package app.model.vdv;

import protocol.fields.WrappedMediumNumber;
import app.model.orga.OrgaNumber;
import app.encoding.BinaryWritable;
import app.encoding.PrintStyle;

import java.nio.ByteBuffer;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * A trip: trip number and operator ID.
 */
public final class Trip implements BinaryWritable {
	/**
	 * read replaces both defaults with parsed values; only instances built with new Trip() keep
	 * them.
	 */
	public WrappedMediumNumber fahrtNummer = new WrappedMediumNumber();
	public OrgaNumber fahrtBetreiberID = new OrgaNumber();

	/**
	 * Reads the trip number, then the operator ID: the order write uses.
	 */
	public static Trip read(ByteBuffer buffer) {
		Trip trip = new Trip();
		trip.fahrtNummer = WrappedMediumNumber.parse(buffer);
		trip.fahrtBetreiberID = OrgaNumber.read(buffer);
		return trip;
	}

	public void write(ByteBuffer buffer) {
		this.fahrtNummer.value.data.write(buffer);
		// Writes the operator's wrapped field directly, the same data OrgaNumber.write produces.
		this.fahrtBetreiberID.orgaNr.value.data.write(buffer);
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(getClass() == obj.getClass()))
			return false;

		Trip other = (Trip)obj;
		// The operator is compared before the trip number, the reverse of the write order; either
		// mismatch returns false.
		OrgaNumber localBetriebID = this.fahrtBetreiberID;
		OrgaNumber otherBetriebID = other.fahrtBetreiberID;
		if (localBetriebID == null) {
			if (otherBetriebID != null)
				return false;
		} else if (!localBetriebID.equals(otherBetriebID))
			return false;

		WrappedMediumNumber localFahrtNummer = this.fahrtNummer;
		WrappedMediumNumber otherFahrtNummer = other.fahrtNummer;
		if (localFahrtNummer == null) {
			if (otherFahrtNummer != null)
				return false;
		} else if (!localFahrtNummer.equals(otherFahrtNummer))
			return false;
		return true;
	}

	public int hashCode() {
		int prime = 31;
		int result = 1;

		OrgaNumber localBetriebID = this.fahrtBetreiberID;

		// The operator hash comes first. An operator hash of 2 and a trip hash of 9 give (31 + 2)
		// * 31 + 9 = 1032.
		int hash = prime * result + (localBetriebID == null ? 0 : localBetriebID.hashCode());

		WrappedMediumNumber localFahrtNummer = this.fahrtNummer;

		hash = prime * hash + (localFahrtNummer == null ? 0 : localFahrtNummer.hashCode());
		return hash;
	}

	public String toString() {
		ToStringBuilder localToStringBuilder = new ToStringBuilder(this, PrintStyle.STYLE);
		// Lists the operator before the trip number, the reverse of the write order.
		localToStringBuilder.append("fahrtBetreiberID", this.fahrtBetreiberID);
		localToStringBuilder.append("fahrtNummer", this.fahrtNummer);
		return localToStringBuilder.toString();
	}

}
