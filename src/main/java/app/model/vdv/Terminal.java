/*
 * Describes a terminal as a type code, a terminal number and the organisation number of its owner,
 * and writes them to a ByteBuffer in that order. There is no reader here. Instances start from the
 * defaults (CODE000, an empty number and an empty organisation number) and are filled in by
 * assignment. Equality and hashing use all three fields.
 */
package app.model.vdv;

import protocol.fields.WrappedShortNumber;
import transit.codes.TerminalType;
import app.model.orga.OrgaNumber;
import app.encoding.BinaryWritable;
import app.encoding.PrintStyle;

import java.nio.ByteBuffer;

import org.apache.commons.lang.builder.ToStringBuilder;

public final class Terminal implements BinaryWritable {
	/**
	 * The default type is CODE000; write emits its code unless the field is reassigned.
	 */
	public TerminalType terminalTyp = TerminalType.CODE000;
	public WrappedShortNumber terminalNummer = new WrappedShortNumber();
	public OrgaNumber terminalOwnerID = new OrgaNumber();

	public void write(ByteBuffer buffer) {
		// The type goes through code.value, as in Location, while both numbers go through
		// value.data.
		this.terminalTyp.code.value.write(buffer);
		this.terminalNummer.value.data.write(buffer);
		this.terminalOwnerID.orgaNr.value.data.write(buffer);
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(getClass() == obj.getClass()))
			return false;

		Terminal other = (Terminal)obj;
		// Compares the number, then the owner, then the type. This differs from the write order
		// and only affects which mismatch returns first.
		WrappedShortNumber localTerminalNummer = this.terminalNummer;
		WrappedShortNumber otherTerminalNummer = other.terminalNummer;
		if (localTerminalNummer == null) {
			if (otherTerminalNummer != null)
				return false;
		} else if (!localTerminalNummer.equals(otherTerminalNummer))
			return false;

		OrgaNumber localTerminalOwnerID = this.terminalOwnerID;
		OrgaNumber otherTerminalOwnerID = other.terminalOwnerID;
		if (localTerminalOwnerID == null) {
			if (otherTerminalOwnerID != null)
				return false;
		} else if (!localTerminalOwnerID.equals(otherTerminalOwnerID))
			return false;

		TerminalType localTerminalTyp = this.terminalTyp;
		TerminalType otherTerminalTyp = other.terminalTyp;
		if (localTerminalTyp == null) {
			if (otherTerminalTyp != null)
				return false;
		} else if (!localTerminalTyp.equals(otherTerminalTyp))
			return false;
		return true;
	}

	public int hashCode() {
		int prime = 31;
		int result = 1;

		WrappedShortNumber localTerminalNummer = this.terminalNummer;

		// With number, owner and type hashes of 4, 5 and 6, the result is ((31 + 4) * 31 + 5) * 31
		// + 6 = 33796.
		int hash = prime * result + (localTerminalNummer == null ? 0 : localTerminalNummer.hashCode());

		OrgaNumber localTerminalOwnerID = this.terminalOwnerID;

		hash = prime * hash + (localTerminalOwnerID == null ? 0 : localTerminalOwnerID.hashCode());

		TerminalType localTerminalTyp = this.terminalTyp;

		hash = prime * hash + (localTerminalTyp == null ? 0 : localTerminalTyp.hashCode());
		return hash;
	}

	public String toString() {
		ToStringBuilder localToStringBuilder = new ToStringBuilder(this, PrintStyle.STYLE);
		localToStringBuilder.append("terminalTyp", this.terminalTyp);
		localToStringBuilder.append("terminalNummer", this.terminalNummer);
		localToStringBuilder.append("terminalOwnerID", this.terminalOwnerID);
		return localToStringBuilder.toString();
	}
}
