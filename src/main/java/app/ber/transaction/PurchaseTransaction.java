/*
 * Groups the general transaction data, a product-specific part and the trip transaction data of
 * one purchase, and encodes them as a TLV under tag f1. toTlv emits the children as general data,
 * then product-specific part, then trip data, which differs from the field order.
 * TransactionRecord.parse fills generalData and productSpecificPart from the f1 children through
 * fromTlv and builds tripData field by field from the first trip-data TLV.
 */
package app.ber.transaction;

import org.apache.commons.lang.builder.ToStringBuilder;

import app.encoding.PrintStyle;
import app.encoding.tlv.Tlv;
import app.encoding.tlv.TlvTag;

/**
 * Transaction with general trip transaction data, encoded as TLV with tag f1.
 */
public class PurchaseTransaction extends AbstractTlvObject {
	public static final TlvTag TAG = TlvTag.of("f1");

	public LogTransaction generalData = new LogTransaction();
	public AuthorizationTransaction tripData = new AuthorizationTransaction();
	public TagConstants productSpecificPart = new RawValue();

	@Override
	public Tlv toTlv() {
		// Only productSpecificPart is checked here; generalData and tripData go to Tlv.build
		// unchecked.
		if (productSpecificPart == null) {
			throw new IllegalStateException("Cannot create TLV. TransaktionProduktspezifischerTeil is null, but must be set.");
		}
		return Tlv.build(TAG, generalData, productSpecificPart, tripData);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (PurchaseTransaction.class != obj.getClass()) {
			return false;
		}
		final PurchaseTransaction other = (PurchaseTransaction) obj;
		if (tripData == null) {
			if (other.tripData != null) {
				return false;
			}
		}
		else if (!tripData.equals(other.tripData)) {
			return false;
		}
		if (generalData == null) {
			if (other.generalData != null) {
				return false;
			}
		}
		else if (!generalData.equals(other.generalData)) {
			return false;
		}
		// productSpecificPart is declared as TagConstants but is compared and hashed as RawValue,
		// so a non-null value of any other type makes equals and hashCode throw
		// ClassCastException.
		if (productSpecificPart == null) {
			if (other.productSpecificPart != null) {
				return false;
			}
		}
		else if (!((RawValue) productSpecificPart).equals(other.productSpecificPart)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + (tripData == null ? 0 : tripData.hashCode());
		result = prime * result + (generalData == null ? 0 : generalData.hashCode());
		result = prime * result + (productSpecificPart == null ? 0 : ((RawValue) productSpecificPart).hashCode());
		return result;
	}

	@Override
	public String toString() {
		final ToStringBuilder builder = new ToStringBuilder(this, PrintStyle.LONG_STYLE);
		builder.append("allgemeineTransaktionsdaten", generalData);
		builder.append("transaktionProduktspezifischerTeil", productSpecificPart);
		builder.append("allgemeineFahrttransaktionsdaten", tripData);
		return builder.toString();
	}
}
