/*
 * Carries three key version bytes and encodes them in one TLV whose tag depends on the multiber
 * flag. toTlv writes keyVersionA, keyVersionB and keyVersionC in that order. equals and hashCode
 * compare only these three arrays, so two instances that differ only in multiber are equal even
 * though they encode under different tags.
 */
package app.ber.transaction;

import org.apache.commons.lang.builder.ToStringBuilder;

import app.encoding.PrintStyle;
import app.encoding.tlv.Encodable;
import app.encoding.tlv.Tlv;
import app.encoding.tlv.TlvTag;
import protocol.fields.ByteArray;

/**
 * Key versions of the MACs. Encoded with {@link #tagAlt} when
 * {@link #multiber} is set, otherwise with {@link #tagPlain}.
 */
public final class MultiberVersions implements Encodable {

	public static final TlvTag tagPlain = TlvTag.of("91");
	public static final TlvTag tagAlt   = TlvTag.of("92");

	/**
	 * Each version is a final one-byte ByteArray; callers change its content, not the reference.
	 */
	public final ByteArray keyVersionA = new ByteArray(1);

	public final ByteArray keyVersionB = new ByteArray(1);

	public final ByteArray keyVersionC = new ByteArray(1);

	public boolean multiber = false;

	public MultiberVersions() {
		// empty
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this, PrintStyle.STYLE)
				.append("multiber",        multiber)
				.append("versionKPvKMMAC", keyVersionA)
				.append("versionKKvpKMMAC", keyVersionB)
				.append("versionKErfKMMAC", keyVersionC)
				.toString();
	}

	@Override
	public Tlv toTlv() {
		// The tag is picked from the flag's current value on every call, so setting multiber after
		// construction changes the tag of the next encoding.
		return Tlv.create(
				multiber ? tagAlt : tagPlain,
				keyVersionA,
				keyVersionB,
				keyVersionC);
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
		final MultiberVersions other = (MultiberVersions) obj;
		if (keyVersionC == null) {
			if (other.keyVersionC != null) {
				return false;
			}
		}
		else if (!keyVersionC.equals(other.keyVersionC)) {
			return false;
		}
		if (keyVersionB == null) {
			if (other.keyVersionB != null) {
				return false;
			}
		}
		else if (!keyVersionB.equals(other.keyVersionB)) {
			return false;
		}
		if (keyVersionA == null) {
			if (other.keyVersionA != null) {
				return false;
			}
		}
		else if (!keyVersionA.equals(other.keyVersionA)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((keyVersionC == null) ? 0 : keyVersionC.hashCode());
		result = prime * result + ((keyVersionB == null) ? 0 : keyVersionB.hashCode());
		result = prime * result + ((keyVersionA == null) ? 0 : keyVersionA.hashCode());
		return result;
	}
}
