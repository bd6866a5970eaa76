/*
 * Pairs a line ID, held as a wrapped short number, with a variant number held as a wrapped
 * unsigned byte, and writes them line ID first. Equality and hashing use both fields. The two
 * fields are different wrapped types, so write reaches their bytes through different member paths.
 */
package app.model.vdv;

import protocol.fields.WrappedUnsignedByte;
import protocol.fields.WrappedShortNumber;
import app.encoding.BinaryWritable;
import app.encoding.PrintStyle;

import java.nio.ByteBuffer;

import org.apache.commons.lang.builder.ToStringBuilder;

public final class LineVariant implements BinaryWritable {
	/**
	 * Replaced by the constructor argument; the only constructor sets both fields, so these
	 * defaults never survive.
	 */
	public WrappedShortNumber linieID = new WrappedShortNumber();
	/**
	 * Written through value.value.write rather than value.data.write like the other fields.
	 */
	public WrappedUnsignedByte variantenNummer = new WrappedUnsignedByte();

	public LineVariant(WrappedShortNumber linieID, WrappedUnsignedByte variantenNummer) {
		this.linieID = linieID;
		this.variantenNummer = variantenNummer;
	}

	public void write(ByteBuffer buffer) {
		// The line ID must precede the variant number; code reading this output must consume them
		// in the same order.
		this.linieID.value.data.write(buffer);
		this.variantenNummer.value.value.write(buffer);
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Exact class match; instances of other types are never equal.
		if (!(getClass() == obj.getClass()))
			return false;

		LineVariant other = (LineVariant)obj;
		WrappedShortNumber localLinieID = this.linieID;
		WrappedShortNumber otherLinieID = other.linieID;
		if (localLinieID == null) {
			if (otherLinieID != null)
				return false;
		} else if (!localLinieID.equals(otherLinieID))
			return false;

		WrappedUnsignedByte localVariantenNummer = this.variantenNummer;
		WrappedUnsignedByte otherVariantenNummer = other.variantenNummer;
		if (localVariantenNummer == null) {
			if (otherVariantenNummer != null)
				return false;
		} else if (!localVariantenNummer.equals(otherVariantenNummer))
			return false;
		return true;
	}

	public int hashCode() {
		int prime = 31;
		int result = 1;

		WrappedShortNumber localLinieID = this.linieID;

		// With a line ID hash of 7 and a variant hash of 1, the result is (31 + 7) * 31 + 1 =
		// 1179.
		int hash = prime * result + (localLinieID == null ? 0 : localLinieID.hashCode());

		WrappedUnsignedByte localVariantenNummer = this.variantenNummer;

		hash = prime * hash + (localVariantenNummer == null ? 0 : localVariantenNummer.hashCode());
		return hash;
	}

	public String toString() {
		ToStringBuilder localToStringBuilder = new ToStringBuilder(this, PrintStyle.STYLE);
		localToStringBuilder.append("linieID", this.linieID);
		localToStringBuilder.append("variantenNummer", this.variantenNummer);
		return localToStringBuilder.toString();
	}

}
