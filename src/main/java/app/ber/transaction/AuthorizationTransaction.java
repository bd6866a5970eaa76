/*
 * Holds the nine values of one authorization transaction as public fields and encodes them as one
 * TLV under TAG. Every field starts as a fresh default object, so a new instance can be encoded
 * before a caller sets anything. toTlv fixes the order in which the values are handed to
 * Tlv.create. equals, hashCode and toString cover the same nine fields, so instances that compare
 * equal also hash alike.
 */
package app.ber.transaction;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

import app.encoding.BinaryWritable;
import app.encoding.PrintStyle;
import app.encoding.tlv.Encodable;
import app.encoding.tlv.Tlv;
import app.encoding.tlv.TlvTag;
import app.model.vdv.Authorization;
import app.model.vdv.LineVariant;
import app.model.vdv.Product;
import app.model.vdv.Trip;
import protocol.fields.ByteArray;
import protocol.fields.WrappedUnsignedByte;
import protocol.fields.WrappedShortNumber;

/**
 * Software Entity: AuthorizationTransaction
 * 
 */
public final class AuthorizationTransaction implements Encodable {

	/** The Constant TAG. */
	public static final TlvTag TAG = TlvTag.of("8b");

	/** Strong Entity  */
	public WrappedShortNumber logSeqNumber = new WrappedShortNumber();

	/** Reference to Entity */
	public Authorization authorizationId = new Authorization();

	/** Reference to Entity */
	public Product productId = new Product();

	/** Reference to Entity */
	public LineVariant lineVariantId = new LineVariant(new WrappedShortNumber(), new WrappedUnsignedByte());

	/** Reference to Entity */
	public Trip tripId = new Trip();

	/** Reference to Entity */
	public BerLogEntry tripSectionStart = new BerLogEntry();

	/** Reference to Entity */
	public BerLogStopEntry tripSectionPrevious = new BerLogStopEntry();

	/** Strong Entity  */
	public final ByteArray macControl = new ByteArray(8);

	/** Strong Entity  */
	public final ByteArray versionControl = new ByteArray(1);

	/**
	 * Creates the TLV entity.
	 *
	 * @return the Tlv
	 */
	@Override
	public Tlv toTlv() {
		// The add order below is the order in which the nine values are handed to Tlv.create, so
		// moving a line changes what is encoded under TAG; equals and hashCode visit the fields in
		// a different order, which does not change their results.
		final List<BinaryWritable> tlvList = new ArrayList<BinaryWritable>();

		tlvList.add(logSeqNumber);
		tlvList.add(authorizationId);
		tlvList.add(productId);
		tlvList.add(lineVariantId);
		tlvList.add(tripId);
		tlvList.add(tripSectionStart);
		tlvList.add(tripSectionPrevious);
		// macControl and versionControl are final and built once with ByteArray(8) and
		// ByteArray(1), so callers can replace the seven other fields but never these two.
		tlvList.add(macControl);
		tlvList.add(versionControl);

		// toArray with a zero-length array lets the list size the returned array itself, nine
		// entries here.
		return Tlv.create(TAG, tlvList.toArray(new BinaryWritable[0]));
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
		// Exact class comparison; the class is final, so only another AuthorizationTransaction can
		// ever match.
		if (AuthorizationTransaction.class != obj.getClass()) {
			return false;
		}
		final AuthorizationTransaction other = (AuthorizationTransaction) obj;
		// Fields are public and may be set to null by a caller, so each pair is compared
		// null-safely: two nulls match, one null against a value does not.
		if (authorizationId == null) {
			if (other.authorizationId != null) {
				return false;
			}
		} else if (!authorizationId.equals(other.authorizationId)) {
			return false;
		}
		if (tripId == null) {
			if (other.tripId != null) {
				return false;
			}
		} else if (!tripId.equals(other.tripId)) {
			return false;
		}
		if (lineVariantId == null) {
			if (other.lineVariantId != null) {
				return false;
			}
		} else if (!lineVariantId.equals(other.lineVariantId)) {
			return false;
		}
		if (logSeqNumber == null) {
			if (other.logSeqNumber != null) {
				return false;
			}
		} else if (!logSeqNumber.equals(other.logSeqNumber)) {
			return false;
		}
		if (tripSectionStart == null) {
			if (other.tripSectionStart != null) {
				return false;
			}
		} else if (!tripSectionStart.equals(other.tripSectionStart)) {
			return false;
		}
		if (tripSectionPrevious == null) {
			if (other.tripSectionPrevious != null) {
				return false;
			}
		} else if (!tripSectionPrevious.equals(other.tripSectionPrevious)) {
			return false;
		}
		// macControl and versionControl are final and initialised at construction, so their null
		// branches cannot be taken and they always compare through ByteArray.equals.
		if (macControl == null) {
			if (other.macControl != null) {
				return false;
			}
		} else if (!macControl.equals(other.macControl)) {
			return false;
		}
		if (productId == null) {
			if (other.productId != null) {
				return false;
			}
		} else if (!productId.equals(other.productId)) {
			return false;
		}
		if (versionControl == null) {
			if (other.versionControl != null) {
				return false;
			}
		} else if (!versionControl.equals(other.versionControl)) {
			return false;
		}
		return true;
	}

	/**
	 * @see Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Combines the same nine fields as equals, a null field adding 0, so equal instances hash
		// alike as long as each field's hashCode agrees with its equals. Example of the first two
		// steps: 31*1 + 4 = 35 for an authorizationId hash of 4, then 31*35 + 0 = 1085 for a
		// tripId hash of 0; later steps may overflow and int arithmetic simply wraps.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((authorizationId == null) ? 0 : authorizationId.hashCode());
		result = prime * result + ((tripId == null) ? 0 : tripId.hashCode());
		result = prime * result + ((lineVariantId == null) ? 0 : lineVariantId.hashCode());
		result = prime * result + ((logSeqNumber == null) ? 0 : logSeqNumber.hashCode());
		result = prime * result + ((tripSectionStart == null) ? 0 : tripSectionStart.hashCode());
		result = prime * result + ((tripSectionPrevious == null) ? 0 : tripSectionPrevious.hashCode());
		result = prime * result + ((macControl == null) ? 0 : macControl.hashCode());
		result = prime * result + ((productId == null) ? 0 : productId.hashCode());
		result = prime * result + ((versionControl == null) ? 0 : versionControl.hashCode());
		return result;
	}

	/**
	 * @see Object#toString()
	 */
	@Override
	public String toString() {
		// The labels passed to append differ from the Java field names and follow another order
		// than toTlv, so search log output by these labels, not by field names.
		final ToStringBuilder builder = new ToStringBuilder(this, PrintStyle.STYLE);
		builder.append("berBerechtigungId", authorizationId);
		builder.append("berLogFahrtID", tripId);
		builder.append("berLogLinieVarianteID", lineVariantId);
		builder.append("berLogSeqNummer", logSeqNumber);
		builder.append("fahrtabschnitttransaktionFahrtbeginn", tripSectionStart);
		builder.append("fahrtabschnitttransaktionVorgaenger", tripSectionPrevious);
		builder.append("prodProduktId", productId);
		builder.append("macKontrolle", macControl);
		builder.append("versionKKontrolle", versionControl);
		return builder.toString();
	}
}
