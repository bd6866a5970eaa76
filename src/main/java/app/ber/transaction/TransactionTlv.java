/*
 * Combines three transaction parts into one constructed TLV under its own tag. toTlv hands
 * generalData, productPart and statusChange to Tlv.build in that order, and equals, hashCode and
 * toString cover exactly these three fields.
 */
package app.ber.transaction;

import org.apache.commons.lang.builder.ToStringBuilder;

import app.encoding.PrintStyle;
import app.encoding.tlv.Tlv;
import app.encoding.tlv.TlvTag;

public final class TransactionTlv extends AbstractTlvObject {

	public static final TlvTag tag = TlvTag.of("f3");

	/**
	 * Each part starts as a default instance and can be replaced, including with null, which
	 * equals and hashCode treat as a distinct value.
	 */
	public LogTransaction    generalData = new LogTransaction();
	public TagConstants productPart = new RawValue();
	public AuthorizationRecord    statusChange = new AuthorizationRecord();

	public TransactionTlv() {
		//empty
	}

	@Override
	public Tlv toTlv() {
		// The argument order is the order of the child TLVs inside the result; reordering it
		// changes the encoding.
		return Tlv.build(
				tag,
				generalData,
				productPart,
				statusChange);
	}

	/**
	 * Requires the exact same class. It compares the three parts in a different order than toTlv
	 * writes them, which has no effect on the result.
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final TransactionTlv other = (TransactionTlv) obj;
		if (generalData == null) {
			if (other.generalData != null) {
				return false;
			}
		}
		else if (!generalData.equals(other.generalData)) {
			return false;
		}
		if (statusChange == null) {
			if (other.statusChange != null) {
				return false;
			}
		}
		else if (!statusChange.equals(other.statusChange)) {
			return false;
		}
		if (productPart == null) {
			if (other.productPart != null) {
				return false;
			}
		}
		else if (!productPart.equals(other.productPart)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Mixes the parts in the same order that equals compares them, each null adding 0.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((generalData == null) ? 0 : generalData.hashCode());
		result = prime * result + ((statusChange == null) ? 0 : statusChange.hashCode());
		result = prime * result + ((productPart == null) ? 0 : productPart.hashCode());
		return result;
	}

	@Override
	public String toString() {
		// The labels are printed in the order toTlv writes the parts.
		final ToStringBuilder b = new ToStringBuilder(this, PrintStyle.STYLE);
		b.append("allgemeineTransaktionsdaten",          generalData);
		b.append("transaktionProduktspezifischerTeil",   productPart);
		b.append("statusaenderungBerechtigung",          statusChange);
		return b.toString();
	}
}
