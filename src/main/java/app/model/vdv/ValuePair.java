/*
 * Pairs an integer field with an organisation number and writes first, then second, to a
 * ByteBuffer. Equality and hashing use both fields. toString builds its text by hand instead of
 * through PrintStyle.
 */
package app.model.vdv;

import protocol.fields.WrappedIntegerField;
import app.model.orga.OrgaNumber;
import app.encoding.BinaryWritable;

import java.nio.ByteBuffer;

public final class ValuePair implements BinaryWritable {
	public WrappedIntegerField first = new WrappedIntegerField();
	/**
	 * Defaults to an OrgaNumber whose wrapped field is already non-null, so write works on a fresh
	 * instance.
	 */
	public OrgaNumber second = new OrgaNumber();

	public void write(ByteBuffer buffer) {
		first.value.data.write(buffer);
		second.orgaNr.value.data.write(buffer);
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(getClass() == obj.getClass()))
			return false;

		ValuePair other = (ValuePair)obj;
		WrappedIntegerField localValue = this.first;
		WrappedIntegerField otherValue = other.first;
		if (localValue == null) {
			if (otherValue != null)
				return false;
		} else if (!localValue.equals(otherValue))
			return false;

		OrgaNumber localDomainID = this.second;
		OrgaNumber otherDomainID = other.second;
		if (localDomainID == null) {
			if (otherDomainID != null)
				return false;
		} else if (!localDomainID.equals(otherDomainID))
			return false;
		return true;
	}

	public int hashCode() {
		int prime = 31;
		int result = 1;

		WrappedIntegerField localValue = this.first;

		// With hashes of 2 for first and 5 for second, the result is (31 + 2) * 31 + 5 = 1028.
		int hash = prime * result + (localValue == null ? 0 : localValue.hashCode());

		OrgaNumber localDomainID = this.second;

		hash = prime * hash + (localDomainID == null ? 0 : localDomainID.hashCode());
		return hash;
	}

	public String toString() {
		// Calls toString on both fields directly, so both must be non-null here, unlike in equals
		// and hashCode.
		return ValuePair.class.getName() + " - values [" + first.toString() + ", " + second.toString()
				+ "]";
	}
}
