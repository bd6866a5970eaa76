/*
 * Groups the general transaction data, a product-specific part and a status-change authorization,
 * and encodes them as a TLV under tag f9. TransactionRecord.parse builds one only when none of the
 * three transaction tags it checks first is present. toTlv does not check productSpecificPart for
 * null before building, unlike PurchaseTransaction.
 */
package app.ber.transaction;

import org.apache.commons.lang.builder.ToStringBuilder;

import app.encoding.PrintStyle;
import app.encoding.tlv.Tlv;
import app.encoding.tlv.TlvTag;

/**
 * Status change transaction, encoded as TLV with tag f9.
 */
public final class StatusChangeTransaction extends AbstractTlvObject {
	public static final TlvTag TAG = TlvTag.of("f9");

	public LogTransaction generalData = new LogTransaction();
	public AuthorizationRecord statusChangeAuthorization = new AuthorizationRecord();
	/**
	 * The field is declared as TagConstants and starts as a RawValue, and equals and hashCode cast
	 * it to RawValue. Any other non-null type therefore makes both methods throw
	 * ClassCastException.
	 */
	public TagConstants productSpecificPart = new RawValue();

	@Override
	public Tlv toTlv() {
		// Child order is general data, product-specific part, then authorization. parse fills each
		// from the same container via fromTlv.
		return Tlv.build(TAG, generalData, productSpecificPart, statusChangeAuthorization);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (StatusChangeTransaction.class != obj.getClass()) {
			return false;
		}
		final StatusChangeTransaction other = (StatusChangeTransaction) obj;
		if (generalData == null) {
			if (other.generalData != null) {
				return false;
			}
		}
		else if (!generalData.equals(other.generalData)) {
			return false;
		}
		if (statusChangeAuthorization == null) {
			if (other.statusChangeAuthorization != null) {
				return false;
			}
		}
		else if (!statusChangeAuthorization.equals(other.statusChangeAuthorization)) {
			return false;
		}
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
		// Mixes the fields as general data, then authorization, then product part, and with all
		// three null the result is 29791.
		result = prime * result + (generalData == null ? 0 : generalData.hashCode());
		result = prime * result + (statusChangeAuthorization == null ? 0 : statusChangeAuthorization.hashCode());
		result = prime * result + (productSpecificPart == null ? 0 : ((RawValue) productSpecificPart).hashCode());
		return result;
	}

	@Override
	public String toString() {
		final ToStringBuilder builder = new ToStringBuilder(this, PrintStyle.LONG_STYLE);
		builder.append("allgemeineTransaktionsdaten", generalData);
		builder.append("transaktionProduktspezifischerTeil", productSpecificPart);
		builder.append("statusaenderungBerechtigung", statusChangeAuthorization);
		return builder.toString();
	}
}
