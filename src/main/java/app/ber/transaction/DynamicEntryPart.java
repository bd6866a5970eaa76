/*
 * Holds the dynamic part of a directory entry, tag 84: a status code and a synchronisation number.
 * toTlv writes the status first, then the number. DirectoryEntry.fromTlv reads them back in that
 * order, so both sides must change together. The defaults are CODE000 and a fresh number object,
 * so a new instance encodes without setup.
 */
package app.ber.transaction;

import app.encoding.PrintStyle;
import app.encoding.tlv.Encodable;
import app.encoding.tlv.Tlv;
import app.encoding.tlv.TlvTag;
import protocol.fields.WrappedUnsignedByte;
import transit.codes.MediumStatus;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Verzeichniseintrag Berechtigung / Dynamischer Teil. TLV tag '84'.
 */
public final class DynamicEntryPart implements Encodable {
	public static final TlvTag TAG = TlvTag.of("84");
	public MediumStatus status = MediumStatus.CODE000;
	public WrappedUnsignedByte synchronNumber = new WrappedUnsignedByte();

	public DynamicEntryPart() {
	}

	@Override
	public Tlv toTlv() {
		// The field order here is the wire layout that DirectoryEntry.fromTlv depends on.
		return Tlv.create(TAG, status, synchronNumber);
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
		DynamicEntryPart other = (DynamicEntryPart) obj;
		if (status == null) {
			if (other.status != null) {
				return false;
			}
		} else if (!status.equals(other.status)) {
			return false;
		}
		if (synchronNumber == null) {
			if (other.synchronNumber != null) {
				return false;
			}
		} else if (!synchronNumber.equals(other.synchronNumber)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((status == null) ? 0 : status.hashCode());
		result = prime * result + ((synchronNumber == null) ? 0 : synchronNumber.hashCode());
		return result;
	}

	@Override
	public String toString() {
		ToStringBuilder builder = new ToStringBuilder(this, PrintStyle.STYLE);
		builder.append("berStatus", status);
		builder.append("berSynchronNummer", synchronNumber);
		return builder.toString();
	}
}
