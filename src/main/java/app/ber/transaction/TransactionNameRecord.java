/*
 * Wraps one SamIdentity, held in transactionName, as a TLV under TAG, with equals, hashCode and
 * toString based on that single field.
 */
package app.ber.transaction;

import org.apache.commons.lang.builder.ToStringBuilder;

import app.encoding.PrintStyle;
import app.encoding.tlv.Encodable;
import app.encoding.tlv.Tlv;
import app.encoding.tlv.TlvTag;
import app.model.sam.SamIdentity;

/**
 * Final and holding one field, so equality needs the exact class and rests only on
 * transactionName.
 */
public final class TransactionNameRecord implements Encodable {

	/** The Constant TAG. */
	public static final TlvTag TAG = TlvTag.of("99");

	/** Reference to Entity: SamIdentity */
	public SamIdentity transactionName = new SamIdentity();

	/**
	 * Creates the TLV entity.
	 *
	 * @return the Tlv
	 */
	@Override
	public Tlv toTlv() {
		return Tlv.create(TAG, transactionName);
	}

	/**
	 * @see Object#hashCode()
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Example: a transactionName hash of 9 gives 31*1 + 9 = 40, while null gives 31.
		result = prime * result + ((transactionName == null) ? 0 : transactionName.hashCode());
		return result;
	}

	/**
	 * @see Object#equals(Object)
	 */
	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (TransactionNameRecord.class != obj.getClass()) {
			return false;
		}
		final TransactionNameRecord other = (TransactionNameRecord) obj;
		// transactionName is public and may be set to null; two nulls compare equal.
		if (transactionName == null) {
			if (other.transactionName != null) {
				return false;
			}
		} else if (!transactionName.equals(other.transactionName)) {
			return false;
		}
		return true;
	}

	/**
	 * @see Object#toString()
	 */
	@Override
	public String toString() {
		final ToStringBuilder builder = new ToStringBuilder(this, PrintStyle.STYLE);
		// The label differs from the field name, which matters when searching log output.
		builder.append("nmTransaktionID", transactionName);
		return builder.toString();
	}
}
