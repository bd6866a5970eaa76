/*
 * Holds an opaque byte payload and encodes it as a TLV under the shared TlvTagged tag, with
 * equality, hashing and printing based only on the bytes.
 */
package app.ber.transaction;

import java.util.Arrays;

import org.apache.commons.lang.builder.ToStringBuilder;

import app.encoding.PrintStyle;
import de.sydetra.s_chip.common.util.codec.HexCodec;
import app.encoding.tlv.Tlv;
import app.encoding.tlv.TlvTag;

public final class BinaryTlv implements TlvTagged {

	/**
	 * Raw payload that toTlv writes as is; it starts empty and, being public and non-final, may be
	 * replaced, including with null.
	 */
	public byte[] value = new byte[0];

	public BinaryTlv() {
		// empty
	}

	@Override
	public Tlv toTlv() {
		return new Tlv(tag, value);
	}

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
		final BinaryTlv other = (BinaryTlv) obj;
		if (!Arrays.equals(value, other.value)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + Arrays.hashCode(value);
		return result;
	}

	@Override
	public String toString() {
		final ToStringBuilder b = new ToStringBuilder(this, PrintStyle.STYLE);
		// A null array is appended unencoded; any other array is printed as hex.
		if (value == null) {
			b.append("value", value);
		}
		else {
			b.append("value", HexCodec.encode(value));
		}
		return b.toString();
	}
}
