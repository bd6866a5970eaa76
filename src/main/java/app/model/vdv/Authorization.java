/*
 * Holds an authorization number plus an organisation number kept in kvpID. read and write take the
 * two from, or put them into, a ByteBuffer in the same order: authorization number first, then
 * kvpID. read starts from a default instance and replaces both fields with parsed ones. Equality
 * and hashing use both fields.
 */
package app.model.vdv;

import protocol.fields.WrappedIntegerField;
import app.model.orga.OrgaNumber;
import app.encoding.BinaryWritable;
import app.encoding.PrintStyle;

import java.nio.ByteBuffer;

import org.apache.commons.lang.builder.ToStringBuilder;

public final class Authorization implements BinaryWritable {
	public WrappedIntegerField berechtigungNummer = new WrappedIntegerField();
	public OrgaNumber kvpID = new OrgaNumber();

	public static Authorization read(ByteBuffer buffer) {
		Authorization authorization = new Authorization();
		// Parsed with WrappedIntegerField.parse directly, whereas SamIdentity wraps an
		// IntegerField itself. The number must be read before kvpID to match write.
		authorization.berechtigungNummer = WrappedIntegerField.parse(buffer);
		authorization.kvpID = OrgaNumber.read(buffer);
		return authorization;
	}

	public void write(ByteBuffer buffer) {
		this.berechtigungNummer.value.data.write(buffer);
		// Writes kvpID's wrapped field directly, the same data OrgaNumber.write produces.
		this.kvpID.orgaNr.value.data.write(buffer);

	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(this.getClass() == obj.getClass()))
			return false;

		Authorization other = (Authorization)obj;
		WrappedIntegerField localBerechtigungNummer = this.berechtigungNummer;
		WrappedIntegerField otherBerechtigungNummer = other.berechtigungNummer;
		if (localBerechtigungNummer == null) {
			if (otherBerechtigungNummer != null)
				return false;
		} else if (!localBerechtigungNummer.equals(otherBerechtigungNummer))
			return false;

		OrgaNumber localKvpID = this.kvpID;
		OrgaNumber otherKvpID = other.kvpID;
		if (localKvpID == null) {
			if (otherKvpID != null)
				return false;
		} else if (!localKvpID.equals(otherKvpID))
			return false;
		return true;
	}

	public int hashCode() {
		int prime = 31;
		int result = 1;

		WrappedIntegerField localBerechtigungNummer = this.berechtigungNummer;

		// The authorization number comes first. Hashes 4 and 0 (null kvpID) give (31 + 4) * 31 + 0
		// = 1085.
		int hash = prime * result + (localBerechtigungNummer == null ? 0 : localBerechtigungNummer.hashCode());

		OrgaNumber localKvpID = this.kvpID;

		hash = prime * hash + (localKvpID == null ? 0 : localKvpID.hashCode());
		return hash;
	}

	public String toString() {
		ToStringBuilder localToStringBuilder = new ToStringBuilder(this, PrintStyle.STYLE);
		localToStringBuilder.append("berechtigungNummer", this.berechtigungNummer);
		localToStringBuilder.append("kvpID", this.kvpID);
		return localToStringBuilder.toString();
	}

}
