/*
 * Wraps a single text field and encodes it as a TLV under tag c7. TransactionRecord.parse builds
 * one from the value of the c7 TLV at the outer e8 level.
 */
package app.ber.transaction;

import org.apache.commons.lang.builder.ToStringBuilder;

import app.encoding.PrintStyle;
import app.encoding.tlv.Encodable;
import app.encoding.tlv.Tlv;
import app.encoding.tlv.TlvTag;
import protocol.fields.TextField;

/**
 * Info text entry, encoded as TLV with tag c7.
 */
public final class InfoTextEntry implements Encodable {
	public static final TlvTag TAG = TlvTag.of("c7");

	/**
	 * New instances get a text field created with size 40, and parse replaces it with one sized
	 * from the TLV's length, so parsed entries need not have that size.
	 */
	public TextField infoText = new TextField(40);

	@Override
	public Tlv toTlv() {
		return Tlv.create(TAG, infoText);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (InfoTextEntry.class != obj.getClass()) {
			return false;
		}
		final InfoTextEntry other = (InfoTextEntry) obj;
		if (infoText == null) {
			if (other.infoText != null) {
				return false;
			}
		}
		else if (!infoText.equals(other.infoText)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// With infoText null the hash is 31*1+0 = 31.
		result = prime * result + (infoText == null ? 0 : infoText.hashCode());
		return result;
	}

	@Override
	public String toString() {
		final ToStringBuilder builder = new ToStringBuilder(this, PrintStyle.LONG_STYLE);
		builder.append("infotext", infoText);
		return builder.toString();
	}
}
