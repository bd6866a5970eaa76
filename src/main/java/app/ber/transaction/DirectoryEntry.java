/*
 * Models the directory entry of an authorization as a TLV element, tag e9, with three children: a
 * separate-data pointer (C0), a static part (83) and a dynamic part (84). fromTlv takes one
 * element, checks its tag and reads each part from the element's children. The pointer is parsed
 * by SeparateDataPointer.fromTlv, but the static and dynamic parts are decoded here field by field
 * from their value bytes. Their toTlv methods must therefore write fields in the same order as
 * this parser reads them. toTlv passes the three parts, as Encodables, to Tlv.build.
 */
package app.ber.transaction;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.model.vdv.Authorization;
import app.model.vdv.Product;
import app.util.LogHelper;
import app.encoding.PrintStyle;
import app.encoding.tlv.Encodable;
import app.encoding.tlv.Tlv;
import app.encoding.tlv.TlvContainer;
import app.encoding.tlv.TlvTag;
import protocol.fields.ByteField;
import protocol.fields.WrappedShortNumber;
import transit.codes.MediumStatus;
import protocol.fields.WrappedUnsignedByte;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Berechtigungsdatensatz im Verzeichnis (Directory Entry of an authorization),
 * TLV tag 'e9'.
 */
public class DirectoryEntry implements Encodable {

	/**
	 * Tag checked by fromTlv against the incoming element and used by toTlv to label the output.
	 */
	public static final TlvTag TAG = TlvTag.of("e9");
	// System-specific directory part
	public SeparateDataPointer systemSpecificDirectory = new SeparateDataPointer();
	// Static information of an authorisation
	public StaticEntryPart staticEntryPart = new StaticEntryPart();
	// Dynamic information of an authorisation
	public DynamicEntryPart dynamicEntryPart = new DynamicEntryPart();

	public DirectoryEntry() {
	}

	/**
	 * Expects the e9 element itself, not a container. A wrong tag, or a missing C0, 83 or 84
	 * child, ends in IllegalArgumentException. The pointer is read first, so a missing pointer is
	 * reported before a missing static or dynamic part.
	 */
	public static DirectoryEntry fromTlv(Tlv tlv) {
		if (!TAG.equals(tlv.tag)) {
			throw new IllegalArgumentException(LogHelper.finishMessage(
					LogHelper.startMessage("Cannot create instance. Given tag[").append(tlv.tag).append("] is not ["), TAG, "]."));
		}
		TlvContainer tlvList = tlv.children;
		DirectoryEntry entity = new DirectoryEntry();
		entity.systemSpecificDirectory = SeparateDataPointer.fromTlv(tlvList);

		Tlv tlvStaticEntryPart = tlvList.get(StaticEntryPart.TAG);
		if (tlvStaticEntryPart == null) {
			throw new IllegalArgumentException(LogHelper.finishMessage(LogHelper.startMessageWithList("Cannot create instance. Given TLV list[",
					tlvList, "] does not contain tag ["), StaticEntryPart.TAG, "]."));
		}
		if (!StaticEntryPart.TAG.equals(tlvStaticEntryPart.tag)) {
			throw new IllegalArgumentException(LogHelper.finishMessage(LogHelper.startMessage("Cannot create instance. Given tag[")
					.append(tlvStaticEntryPart.tag).append("] is not ["), StaticEntryPart.TAG, "]."));
		}
		// Reads the fields in the order StaticEntryPart.toTlv writes them: authorization, product,
		// key organisation id, validity start, validity end. Any bytes after the validity end are
		// ignored.
		ByteBuffer bb = ByteBuffer.wrap(tlvStaticEntryPart.value).order(ByteOrder.BIG_ENDIAN);
		StaticEntryPart staticEntity = new StaticEntryPart();
		staticEntity.authorizationId = Authorization.read(bb);
		staticEntity.productId = Product.read(bb);
		staticEntity.prodKeyOrganisationId = WrappedShortNumber.parse(bb);
		staticEntity.validFrom = ByteField.parse(bb);
		staticEntity.validTo = ByteField.parse(bb);
		entity.staticEntryPart = staticEntity;

		Tlv tlvDynamicPart = tlvList.get(DynamicEntryPart.TAG);
		if (tlvDynamicPart == null) {
			throw new IllegalArgumentException(LogHelper.finishMessage(LogHelper.startMessageWithList("Cannot create instance. Given TLV list[",
					tlvList, "] does not contain tag ["), DynamicEntryPart.TAG, "]."));
		}
		if (!DynamicEntryPart.TAG.equals(tlvDynamicPart.tag)) {
			throw new IllegalArgumentException(LogHelper.finishMessage(LogHelper.startMessage("Cannot create instance. Given tag[")
					.append(tlvDynamicPart.tag).append("] is not ["), DynamicEntryPart.TAG, "]."));
		}
		// The dynamic value holds the status followed by the synchronisation number, matching
		// DynamicEntryPart.toTlv.
		ByteBuffer bb2 = ByteBuffer.wrap(tlvDynamicPart.value).order(ByteOrder.BIG_ENDIAN);
		DynamicEntryPart dynamicEntity = new DynamicEntryPart();
		dynamicEntity.status = MediumStatus.read(bb2);
		dynamicEntity.synchronNumber = WrappedUnsignedByte.parse(bb2);
		entity.dynamicEntryPart = dynamicEntity;
		return entity;
	}

	@Override
	public Tlv toTlv() {
		// The parts are written in pointer, static, dynamic order. Each part produces its own
		// child element, so fromTlv finds them by tag rather than by position.
		return Tlv.build(TAG, systemSpecificDirectory, staticEntryPart, dynamicEntryPart);
	}

	/**
	 * Compares all three parts null-safely. getClass is used because this class is not final, so a
	 * subclass instance never equals a plain DirectoryEntry.
	 */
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
		DirectoryEntry other = (DirectoryEntry) obj;
		if (systemSpecificDirectory == null) {
			if (other.systemSpecificDirectory != null) {
				return false;
			}
		} else if (!systemSpecificDirectory.equals(other.systemSpecificDirectory)) {
			return false;
		}
		if (dynamicEntryPart == null) {
			if (other.dynamicEntryPart != null) {
				return false;
			}
		} else if (!dynamicEntryPart.equals(other.dynamicEntryPart)) {
			return false;
		}
		if (staticEntryPart == null) {
			if (other.staticEntryPart != null) {
				return false;
			}
		} else if (!staticEntryPart.equals(other.staticEntryPart)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// Uses the same three parts as equals, with a null part contributing 0.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((systemSpecificDirectory == null) ? 0 : systemSpecificDirectory.hashCode());
		result = prime * result + ((dynamicEntryPart == null) ? 0 : dynamicEntryPart.hashCode());
		result = prime * result + ((staticEntryPart == null) ? 0 : staticEntryPart.hashCode());
		return result;
	}

	@Override
	public String toString() {
		// The labels are German display names and have no effect on encoding.
		ToStringBuilder builder = new ToStringBuilder(this, PrintStyle.STYLE);
		builder.append("systemspezifischerVerzeichnisteil", systemSpecificDirectory);
		builder.append("verzeichniseintragBerechtigungStatischerTeil", staticEntryPart);
		builder.append("verzeichniseintragBerechtigungDynamischerTeil", dynamicEntryPart);
		return builder.toString();
	}
}
