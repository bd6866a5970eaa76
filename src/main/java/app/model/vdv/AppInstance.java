/*
 * Writes an app instance number followed by an organisation number to a ByteBuffer, and compares
 * and hashes objects by those two parts. There is no reader here. Objects start from the default
 * fields and are filled in by assignment to the public fields.
 */
package app.model.vdv;

import protocol.fields.WrappedIntegerField;
import app.model.orga.OrgaNumber;
import app.encoding.BinaryWritable;
import app.encoding.PrintStyle;

import java.nio.ByteBuffer;

import org.apache.commons.lang.builder.ToStringBuilder;

public class AppInstance implements BinaryWritable {
	public WrappedIntegerField nmAppInstanznummer = new WrappedIntegerField();
	/**
	 * Default organisation number from OrgaNumber's no-arg constructor, whose wrapped field is
	 * already non-null.
	 */
	public OrgaNumber organisationsNummer = new OrgaNumber();

	public void write(ByteBuffer buffer) {
		this.nmAppInstanznummer.value.data.write(buffer);
		// Writes the organisation number's wrapped field directly. These are the same bytes
		// OrgaNumber.write emits.
		this.organisationsNummer.orgaNr.value.data.write(buffer);
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// An exact class match is required, so instances of subclasses never compare equal to an
		// AppInstance.
		if (!(AppInstance.class == obj.getClass()))
			return false;

		AppInstance other = (AppInstance)obj;
		WrappedIntegerField localNmAppInstanznummer = this.nmAppInstanznummer;
		WrappedIntegerField otherNmInstanznummer = other.nmAppInstanznummer;
		if (localNmAppInstanznummer == null) {
			if (otherNmInstanznummer != null)
				return false;
		} else if (!localNmAppInstanznummer.equals(otherNmInstanznummer))
			return false;

		OrgaNumber localNummer = this.organisationsNummer;
		OrgaNumber otherNummer = other.organisationsNummer;
		if (localNummer == null) {
			if (otherNummer != null)
				return false;
		} else if (!localNummer.equals(otherNummer))
			return false;
		return true;
	}

	public int hashCode() {
		int prime = 31;
		int result = 1;

		WrappedIntegerField localNmAppInstanznummer = this.nmAppInstanznummer;

		// The instance number hash goes in first. Hashes 2 and 3 give (31 + 2) * 31 + 3 = 1026.
		int hash = prime * result
				+ (localNmAppInstanznummer == null ? 0 : localNmAppInstanznummer.hashCode());

		OrgaNumber localNumer = this.organisationsNummer;

		hash = prime * hash + (localNumer == null ? 0 : localNumer.hashCode());
		return hash;
	}

	public String toString() {
		ToStringBuilder localToStringBuilder = new ToStringBuilder(this, PrintStyle.STYLE);
		localToStringBuilder.append("nmAppInstanznummer", this.nmAppInstanznummer);
		localToStringBuilder.append("organisationsNummer", this.organisationsNummer);
		return localToStringBuilder.toString();
	}

}
