/*
 * Holds the static part of a directory entry, tag 83: authorization id, product id, product key
 * organisation id, and validity start and end. toTlv writes these five fields in that order.
 * DirectoryEntry.fromTlv reads them back in the same order, so reordering or adding a field means
 * changing both. Every field starts as a fresh default object. equals and hashCode cover all five
 * fields.
 */
package app.ber.transaction;

import java.util.ArrayList;
import java.util.List;

import app.model.vdv.Authorization;
import app.model.vdv.Product;
import app.encoding.BinaryWritable;
import app.encoding.PrintStyle;
import app.encoding.tlv.Encodable;
import app.encoding.tlv.Tlv;
import app.encoding.tlv.TlvTag;
import protocol.fields.ByteField;
import protocol.fields.WrappedShortNumber;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Verzeichniseintrag Berechtigung / Statischer Teil.
 * TLV tag '83'
 */
public class StaticEntryPart implements Encodable {

	/**
	 * Tag written by toTlv and looked up by DirectoryEntry.fromTlv when it parses the static part.
	 */
	public static final TlvTag TAG = TlvTag.of("83");
	// Berechtigungs-ID (Auth identifier)
	public Authorization authorizationId = new Authorization();
	// Product identifier
	public Product productId = new Product();
	// Produkt-Key-Organisations-ID (Product Key Organisation ID)
	public WrappedShortNumber prodKeyOrganisationId = new WrappedShortNumber();
	// Gueltigkeitsbeginn (Start of validity)
	public ByteField validFrom = new ByteField();
	// Gueltigkeitsende (End of validity)
	public ByteField validTo = new ByteField();



  public StaticEntryPart() {
  }



	@Override
	public Tlv toTlv() {
		// The list order is the byte layout of the 83 value, and it must match the reads in
		// DirectoryEntry.fromTlv. The list is converted to an array for Tlv.create.
		List<BinaryWritable> children = new ArrayList<BinaryWritable>();
		children.add(this.authorizationId);
		children.add(this.productId);
		children.add(this.prodKeyOrganisationId);
		children.add(this.validFrom);
		children.add(this.validTo);
		return Tlv.create(TAG, children.toArray(new BinaryWritable[] {}));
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
    StaticEntryPart other = (StaticEntryPart) obj;
    if (authorizationId == null) {
      if (other.authorizationId != null) {
        return false;
      }
    } else if (!authorizationId.equals(other.authorizationId)) {
      return false;
    }
		if (validFrom == null) {
			if (other.validFrom != null) {
				return false;
			}
		} else if (!validFrom.equals(other.validFrom)) {
			return false;
    }
		if (validTo == null) {
			if (other.validTo != null) {
				return false;
			}
		} else if (!validTo.equals(other.validTo)) {
			return false;
    }
		if (prodKeyOrganisationId == null) {
			if (other.prodKeyOrganisationId != null) {
				return false;
			}
		} else if (!prodKeyOrganisationId.equals(other.prodKeyOrganisationId)) {
			return false;
    }
    if (productId == null) {
      if (other.productId != null) {
        return false;
      }
    } else if (!productId.equals(other.productId)) {
      return false;
    }
    return true;
  }



	@Override
	public int hashCode() {
    // Combines the same five fields as equals, so equal parts hash equally. A null field
    // contributes 0.
    final int prime = 31;
    int result = 1;
    result = prime * result + ((authorizationId == null) ? 0 : authorizationId.hashCode());
		result = prime * result + ((validFrom == null) ? 0 : validFrom.hashCode());
		result = prime * result + ((validTo == null) ? 0 : validTo.hashCode());
		result = prime * result + ((prodKeyOrganisationId == null) ? 0 : prodKeyOrganisationId.hashCode());
    result = prime * result + ((productId == null) ? 0 : productId.hashCode());
    return result;
  }



	@Override
	public String toString() {
    // The labels are German display names, listed in encoding order. They have no effect on the
    // TLV output.
    ToStringBuilder builder = new ToStringBuilder(this, PrintStyle.STYLE);
    builder.append("berBerechtigungID", authorizationId);
		builder.append("prodProduktID", productId);
		builder.append("prodKeyOrganisationID", prodKeyOrganisationId);
		builder.append("berGueltigkeitsbeginn", validFrom);
		builder.append("berGueltigkeitsende", validTo);

		return builder.toString();
	}
}
