/*
 * Wraps a SAM number held as a wrapped medium-size field and writes that field's data to a
 * ByteBuffer. Equality and hashing use the field alone. There is no reader here; SamIdentity.read
 * builds one from a parsed field.
 */
package app.model.orga;

import protocol.fields.WrappedMediumNumber;
import app.encoding.BinaryWritable;
import app.encoding.PrintStyle;

import java.nio.ByteBuffer;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Darstellung der SAM numeric key.
 */
public final class SamNumber implements BinaryWritable {

	/**
	 * Final and set only by the constructor, which accepts null; equals and hashCode treat null as
	 * a comparable value.
	 */
	public final WrappedMediumNumber samNr;

	public SamNumber(WrappedMediumNumber samNr) {
		this.samNr = samNr;
	}

	@Override
	public void write(ByteBuffer buffer) {
		this.samNr.value.data.write(buffer);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(this.getClass() == obj.getClass()))
			return false;

		SamNumber other = (SamNumber)obj;
		WrappedMediumNumber localSamNr = this.samNr;
		WrappedMediumNumber otherSamNr = other.samNr;
		if (localSamNr == null) {
			if (otherSamNr != null)
				return false;
		} else if (!localSamNr.equals(otherSamNr))
			return false;
		return true;
	}

	public int hashCode() {
		int prime = 31;
		int result = 1;
		// Same scheme as OrgaNumber: 31 plus the field hash, or 31 when the field is null.
		int hash = prime * result;

		WrappedMediumNumber localSamNr = this.samNr;

		hash += localSamNr == null ? 0 : localSamNr.hashCode();
		return hash;
	}

	public String toString() {
		ToStringBuilder localToStringBuilder = new ToStringBuilder(this, PrintStyle.STYLE);
		localToStringBuilder.append("samNr", this.samNr);
		return localToStringBuilder.toString();
	}

}
