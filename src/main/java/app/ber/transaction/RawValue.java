/*
 * Carries an arbitrary byte array under tag 8a, a tag inherited from TagConstants. fromTlv takes
 * the element's value array without copying it, and toTlv wraps the current array in a new Tlv.
 * Equality and hashing work on the array's contents, not its identity.
 */
package app.ber.transaction;

import java.util.Arrays;

import app.util.LogHelper;
import app.encoding.PrintStyle;
import de.sydetra.s_chip.common.util.codec.HexCodec;
import app.encoding.tlv.Tlv;
import app.encoding.tlv.TlvContainer;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Raw value bytes stored under the tag '8a'.
 */
public final class RawValue implements TagConstants {
	/**
	 * Starts empty rather than null. A null value is still handled by equals, hashCode and
	 * toString.
	 */
	public byte[] value = new byte[0];

	public RawValue() {
	}

	public static RawValue fromTlv( TlvContainer tlvList) {
		 // Throws IllegalArgumentException if the container has no 8a element, or if the returned
		 // element's tag differs from 8a.
		 Tlv tlv = tlvList.get(TAG);
		if (tlv == null) {
			throw new IllegalArgumentException(LogHelper.finishMessage(LogHelper.startMessageWithList(
					"Cannot create instance. Given TLV list[", tlvList, "] does not contain tag ["), TAG, "]."));
		}
		if (!TAG.equals(tlv.tag)) {
			throw new IllegalArgumentException(LogHelper.finishMessage(LogHelper.startMessage("Cannot create instance. Given tag[")
					.append(tlv.tag).append("] is not ["), TAG, "]."));
		}
		RawValue instance = new RawValue();
		// Assigns the element's array by reference, so changes to either one show in the other.
		instance.value = tlv.value;
		return instance;
	}

	@Override
	public Tlv toTlv() {
		Tlv tlv = new Tlv(TAG, value);
		return tlv;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		RawValue other = (RawValue) obj;
		// Arrays.equals compares contents, and treats two null arrays as equal.
		if (!Arrays.equals(value, other.value)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// With the default empty array, Arrays.hashCode gives 1, so the result is 31 + 1 = 32. A
		// null value hashes to 0, giving 31.
		result = prime * result + Arrays.hashCode(value);
		return result;
	}

	@Override
	public String toString() {
		ToStringBuilder builder = new ToStringBuilder(this, PrintStyle.STYLE);
		// value is public and may be set to null. Null is printed as is, because only non-null
		// bytes are passed to HexCodec.
		if (value == null) {
			builder.append("value", value);
		} else {
			builder.append("value", HexCodec.encode(value));
		}
		return builder.toString();
	}
}
