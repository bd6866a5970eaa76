/*
 * Groups four encodable parts of a ticket into one constructed TLV. Each field starts with a
 * default part object. toTlv refuses to encode when either of the first two parts is null, and
 * otherwise passes all four, in declaration order, to Tlv.build under the container tag. equals
 * and hashCode use exactly these four fields and require the same concrete class.
 */
package app.ber.transaction;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

import app.encoding.PrintStyle;
import app.encoding.tlv.Encodable;
import app.encoding.tlv.Tlv;
import app.encoding.tlv.TlvTag;

/**
 * BER ticket container holding the product-specific part, the last
 * transaction, the key versions and the issuance transaction identifier.
 */
public class TicketContainer implements Encodable {

	/**
	 * toTlv writes the four parts as child TLVs under this tag.
	 */
	public static final TlvTag tag = TlvTag.of("ea");

	/**
	 * Static product-specific part
	 */
	public TlvTagged authorizationPart = new BinaryTlv();

	/**
	 * Last transaction
	 */
	public AbstractTlvObject lastTransaction = new TransactionContainer();

	/**
	 * Key versions
	 */
	public MultiberVersions keyVersion = new MultiberVersions();

	/**
	 * Issuance transaction identifier
	 */
	public TransactionNameRecord issuanceId = new TransactionNameRecord();

	public TicketContainer() {
		// empty
	}

	@Override
	public Tlv toTlv() {
		// A null in either of these two parts fails with IllegalStateException before any child is
		// encoded.
		if (authorizationPart == null) {
			throw new IllegalStateException(
					"Cannot create TLV. SeparateDatenBerechtigungReferenzStatischerProduktspezifischerTeil"
							+ " is null, but must be set.");
		}
		if (lastTransaction == null) {
			throw new IllegalStateException("Cannot create TLV. TetzteTransaktion is null, but must be set.");
		}

		// The list order fixes the order of the child TLVs: authorization part, last transaction,
		// key versions, issuance identifier.
		final List<Encodable> properties = new ArrayList<>();
		properties.add(authorizationPart);
		properties.add(lastTransaction);
		properties.add(keyVersion);
		properties.add(issuanceId);

		return Tlv.build(tag, properties.toArray(new Encodable[0]));
	}

	@Override
	public boolean equals(final Object obj) {
		// A null field matches only a null field; the fields are compared in a different order
		// than toTlv writes them, which has no effect on the result.
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		final TicketContainer other = (TicketContainer) obj;
		if (issuanceId == null) {
			if (other.issuanceId != null) {
				return false;
			}
		}
		else if (!issuanceId.equals(other.issuanceId)) {
			return false;
		}
		if (lastTransaction == null) {
			if (other.lastTransaction != null) {
				return false;
			}
		}
		else if (!lastTransaction.equals(other.lastTransaction)) {
			return false;
		}
		if (keyVersion == null) {
			if (other.keyVersion != null) {
				return false;
			}
		}
		else if (!keyVersion.equals(other.keyVersion)) {
			return false;
		}
		if (authorizationPart == null) {
			if (other.authorizationPart != null) {
				return false;
			}
		}
		else if (!authorizationPart.equals(other.authorizationPart)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Folds in the same four fields that equals compares, using 0 for a null field, so equal
		// containers get equal hashes.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((issuanceId == null) ? 0 : issuanceId.hashCode());
		result = prime * result + ((lastTransaction == null) ? 0 : lastTransaction.hashCode());
		result = prime * result + ((keyVersion == null) ? 0 : keyVersion.hashCode());
		result = prime * result + ((authorizationPart == null) ? 0 : authorizationPart.hashCode());
		return result;
	}

	/**
	 * Prints the four parts in the order toTlv writes them.
	 */
	@Override
	public String toString() {
		final ToStringBuilder b = new ToStringBuilder(this, PrintStyle.STYLE);
		b.append("separateDatenBerechtigungStatischerProduktspezifischerTeil", authorizationPart);
		b.append("letzteTransaktion", lastTransaction);
		b.append("schluesselversion", keyVersion);
		b.append("ausgabetransaktionskennung", issuanceId);
		return b.toString();
	}
}
