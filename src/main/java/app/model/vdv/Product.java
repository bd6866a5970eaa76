/*
 * Holds a product number and the organisation number kept in pvID. It reads and writes them
 * product number first, and it can build a string key from both values. Equality and hashing cover
 * both fields.
 */
package app.model.vdv;

import protocol.fields.WrappedShortNumber;
import app.model.orga.OrgaNumber;
import app.encoding.BinaryWritable;
import app.encoding.PrintStyle;

import java.nio.ByteBuffer;

import org.apache.commons.lang.builder.ToStringBuilder;

public final class Product implements BinaryWritable {
	public WrappedShortNumber produktNummer = new WrappedShortNumber();
	public OrgaNumber pvID = new OrgaNumber();

	/**
	 * Appends the int value of pvID and then the int value of produktNummer in decimal with no
	 * separator, so pvID 12 and product 345 give "12345". Both fields and their wrapped values
	 * must be non-null.
	 */
	public String buildKey() {
		return new StringBuffer()
				.append(pvID.orgaNr.value.getValue()).append(produktNummer.value.getValue())
				.toString();
	}

	public static Product read(ByteBuffer buffer) {
		Product product = new Product();
		// The product number is parsed before pvID, the same order write uses.
		product.produktNummer = WrappedShortNumber.parse(buffer);
		product.pvID = OrgaNumber.read(buffer);
		return product;
	}

	public void write(ByteBuffer buffer) {
		this.produktNummer.value.data.write(buffer);
		this.pvID.orgaNr.value.data.write(buffer);
	}

	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (!(this.getClass() == obj.getClass()))
			return false;

		Product other = (Product)obj;
		WrappedShortNumber localProduktNummer = this.produktNummer;
		WrappedShortNumber otherProduktNummer = other.produktNummer;
		if (localProduktNummer == null) {
			if (otherProduktNummer != null)
				return false;
		} else if (!localProduktNummer.equals(otherProduktNummer))
			return false;

		OrgaNumber localPvID = this.pvID;
		OrgaNumber otherPvID = other.pvID;
		if (localPvID == null) {
			if (otherPvID != null)
				return false;
		} else if (!localPvID.equals(otherPvID))
			return false;
		return true;
	}

	public int hashCode() {
		int prime = 31;
		int result = 1;

		WrappedShortNumber localProduktNummer = this.produktNummer;

		// With a product hash of 3 and a pvID hash of 4, the result is (31 + 3) * 31 + 4 = 1058.
		int hash = prime * result + (localProduktNummer == null ? 0 : localProduktNummer.hashCode());

		OrgaNumber localPvID = this.pvID;

		hash = prime * hash + (localPvID == null ? 0 : localPvID.hashCode());
		return hash;
	}

	public String toString() {
		ToStringBuilder localToStringBuilder = new ToStringBuilder(this, PrintStyle.STYLE);
		localToStringBuilder.append("produktNummer", this.produktNummer);
		localToStringBuilder.append("pvID", this.pvID);
		return localToStringBuilder.toString();
	}
}
