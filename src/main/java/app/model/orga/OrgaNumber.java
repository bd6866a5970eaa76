/*
 * Holds one organisation number as a wrapped short field and moves it to and from a ByteBuffer:
 * read parses it, write emits the wrapped field's data, and getOrgaNr returns it as an int. The
 * other model classes embed this type and write its orgaNr.value.data themselves, so its bytes
 * match OrgaNumber.write wherever it appears. Equality and hashing depend on that single field.
 */
package app.model.orga;

import protocol.fields.WrappedShortNumber;
import app.encoding.BinaryWritable;
import app.encoding.PrintStyle;

import java.nio.ByteBuffer;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Darstellung der organisation numeric key.
 */
public final class OrgaNumber implements BinaryWritable {
	/**
	 * Starts as a fresh default field, so the no-arg constructor never leaves it null. The field
	 * is public and can still be set to null, a case that equals and hashCode handle.
	 */
	public WrappedShortNumber orgaNr = new WrappedShortNumber();

	public OrgaNumber() {
		super();
	}

	public OrgaNumber(WrappedShortNumber orgaNr) {
		super();
		this.orgaNr = orgaNr;
	}

	public static OrgaNumber read(ByteBuffer buffer) {
		// Consumes the wrapped short number from buffer's current position and wraps the parsed
		// field without further checks.
		return new OrgaNumber(WrappedShortNumber.parse(buffer));
	}

	@Override
	public void write(ByteBuffer buffer) {
		this.orgaNr.value.data.write(buffer);
	}

	/**
	 * The wrapped number as an int.
	 */
	public int getOrgaNr() {
		return this.orgaNr.value.getValue();
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(this.getClass() == obj.getClass()))
			return false;

		OrgaNumber other = (OrgaNumber)obj;
		WrappedShortNumber localOrgaNr = this.orgaNr;
		WrappedShortNumber otherOrgaNr = other.orgaNr;
		if (localOrgaNr == null) {
			if (otherOrgaNr != null)
				return false;
		} else if (!localOrgaNr.equals(otherOrgaNr))
			return false;
		return true;
	}

	public int hashCode() {
		int prime = 31;
		int result = 1;
		// The result is 31 plus the field hash: a field hash of 5 gives 36, and a null field gives
		// 31.
		int hash = prime * result;
		WrappedShortNumber localOrgaNr = this.orgaNr;
		hash += localOrgaNr == null ? 0 : localOrgaNr.hashCode();
		return hash;
	}

	public String toString() {
		ToStringBuilder localToStringBuilder = new ToStringBuilder(this, PrintStyle.STYLE);
		localToStringBuilder.append("orgaNr", this.orgaNr);
		return localToStringBuilder.toString();
	}
}
