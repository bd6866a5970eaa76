/*
 * Pairs a line number with the organisation number of its domain and writes them line number
 * first. Instances come only from the two-argument constructor. equals and hashCode accept null
 * fields, while write dereferences both fields.
 */
package app.model.vdv;

import protocol.fields.WrappedShortNumber;
import app.model.orga.OrgaNumber;
import app.encoding.BinaryWritable;
import app.encoding.PrintStyle;

import java.nio.ByteBuffer;

import org.apache.commons.lang.builder.ToStringBuilder;

public final class Line implements BinaryWritable {
	/**
	 * Field initializers run before the constructor body, so these defaults are always replaced by
	 * the constructor arguments, nulls included.
	 */
	public WrappedShortNumber linienNummer = new WrappedShortNumber();
	public OrgaNumber linieDomaeneID = new OrgaNumber();

	public Line(WrappedShortNumber linienNummer, OrgaNumber linieDomaeneID) {
		this.linienNummer = linienNummer;
		this.linieDomaeneID = linieDomaeneID;
	}

	public void write(ByteBuffer buffer) {
		this.linienNummer.value.data.write(buffer);
		this.linieDomaeneID.orgaNr.value.data.write(buffer);
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Because Line is final, instanceof accepts only Line itself, the same as the exact-class
		// checks in the sibling classes.
		if (!(obj instanceof Line))
			return false;

		Line other = (Line)obj;
		// The domain is compared before the line number. This order only decides which mismatch
		// returns first.
		OrgaNumber localDomaeneID = this.linieDomaeneID;
		OrgaNumber otherDomaeneID = other.linieDomaeneID;
		if (localDomaeneID == null) {
			if (otherDomaeneID != null)
				return false;
		} else if (!localDomaeneID.equals(otherDomaeneID))
			return false;

		WrappedShortNumber localLinienNummer = this.linienNummer;
		WrappedShortNumber otherLinienNummer = other.linienNummer;
		if (localLinienNummer == null) {
			if (otherLinienNummer != null)
				return false;
		} else if (!localLinienNummer.equals(otherLinienNummer))
			return false;
		return true;
	}

	public int hashCode() {
		int prime = 31;
		int result = 1;

		OrgaNumber localDomaeneID = this.linieDomaeneID;

		// The domain hash comes first here, although write emits the line number first. Hashes 1
		// and 2 give 32 * 31 + 2 = 994.
		int hash = prime * result + (localDomaeneID == null ? 0 : localDomaeneID.hashCode());

		WrappedShortNumber localLinienNummer = this.linienNummer;

		hash = prime * hash + (localLinienNummer == null ? 0 : localLinienNummer.hashCode());
		return hash;
	}

	public String toString() {
		ToStringBuilder localToStringBuilder = new ToStringBuilder(this, PrintStyle.STYLE);
		localToStringBuilder.append("linienNummer", this.linienNummer);
		localToStringBuilder.append("linieDomaeneID", this.linieDomaeneID);
		return localToStringBuilder.toString();
	}

}
