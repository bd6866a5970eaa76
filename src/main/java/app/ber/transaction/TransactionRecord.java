/*
 * Decodes a TLV record with tag e8 into a directory entry, a ticket container of separate
 * authorization data and an info text, and toTlv encodes it back. parse works top-down: it checks
 * the outer tag and reads the directory entry, then moves into the ticket container. There it
 * copies the tagged data entry, picks one transaction variant, and reads the key version block and
 * the SAM identity. Last it reads the info text from the outer level. A missing required part
 * throws IllegalArgumentException, except a missing transaction variant, which throws
 * NoSuchElementException.
 */
package app.ber.transaction;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import org.apache.commons.lang.builder.ToStringBuilder;

import app.encoding.PrintStyle;
import app.encoding.tlv.Encodable;
import app.encoding.tlv.Tlv;
import app.encoding.tlv.TlvContainer;
import app.encoding.tlv.TlvTag;
import app.model.orga.OrgaNumber;
import app.model.sam.SamIdentity;
import app.model.vdv.Authorization;
import app.model.vdv.LineVariant;
import app.model.vdv.Location;
import app.model.vdv.Product;
import app.model.vdv.Trip;
import app.util.LogHelper;
import protocol.fields.ByteField;
import protocol.fields.TextField;
import protocol.fields.UnsignedByte;
import protocol.fields.WrappedUnsignedByte;
import protocol.fields.WrappedIntegerField;
import protocol.fields.WrappedMediumNumber;
import protocol.fields.WrappedShortNumber;

/**
 * TLV record (tag e8) holding the directory entry, the separate authorization data and the info text.
 */
public class TransactionRecord implements Encodable {
	public static final TlvTag TAG = TlvTag.of("e8");

	/**
	 * Each field starts as a fresh instance, and parse replaces all three.
	 */
	public DirectoryEntry registryEntry = new DirectoryEntry();
	public TicketContainer separateDataAuthorization = new TicketContainer();
	public InfoTextEntry infoText = new InfoTextEntry();

	/**
	 * Parses the given TLV.
	 *
	 * @param tlv The encoded TLV bytes that are being parsed.
	 * @return Returns an instance of {@link TransactionRecord}.
	 */
	public static TransactionRecord parse(final byte[] tlv) {
		// ByteBuffer.wrap reads the array in place without copying it, in big-endian order. The
		// tag of the parsed result is checked again below even though Tlv.parse receives the
		// expected tag.
		final ByteBuffer buffer = ByteBuffer.wrap(tlv).order(ByteOrder.BIG_ENDIAN);
		final Tlv e8Tlv = Tlv.parse(buffer, TAG);
		if (!TAG.equals(e8Tlv.tag)) {
			throw new IllegalArgumentException(LogHelper.finishMessage(LogHelper.startMessage("Cannot create instance. Given tag[")
					.append(e8Tlv.tag).append("] is not ["), TAG, "]."));
		}

		final TlvContainer container = e8Tlv.children;

		final TransactionRecord record = new TransactionRecord();

		// The directory entry is required, and if it is missing the method throws before any other
		// part is read.
		final Tlv registryEntryTlv = container.get(DirectoryEntry.TAG);
		if (registryEntryTlv != null) {
			record.registryEntry = DirectoryEntry.fromTlv(registryEntryTlv);
		}
		else {
			throw new IllegalArgumentException(LogHelper.finishMessage(LogHelper.startMessageWithList("Cannot create instance. Given TLV list[",
					container, "] does not contain tag ["), DirectoryEntry.TAG, "]."));
		}

		// The ticket container is required, and every later part except the info text is read from
		// its children.
		final Tlv separateDataTlv = container.get(TicketContainer.tag);
		if (separateDataTlv == null) {
			throw new IllegalArgumentException(LogHelper.finishMessage(LogHelper.startMessageWithList("Cannot create instance. Given TLV list[",
					container, "] does not contain tag ["), TicketContainer.tag, "]."));
		}
		if (!TicketContainer.tag.equals(separateDataTlv.tag)) {
			throw new IllegalArgumentException(LogHelper.finishMessage(LogHelper.startMessage("Cannot create instance. Given tag[")
					.append(separateDataTlv.tag).append("] is not ["), TicketContainer.tag, "]."));
		}
		final TlvContainer separateDataContainer = separateDataTlv.children;
		final TicketContainer separateData = new TicketContainer();

		final Tlv dataEntryTlv = separateDataContainer.get(TlvTagged.tag);
		if (dataEntryTlv == null) {
			throw new IllegalArgumentException(LogHelper.finishMessage(LogHelper.startMessageWithList("Cannot create instance. Given TLV list[",
					separateDataContainer, "] does not contain tag ["), TlvTagged.tag, "]."));
		}
		if (!TlvTagged.tag.equals(dataEntryTlv.tag)) {
			throw new IllegalArgumentException(LogHelper.finishMessage(LogHelper.startMessage("Cannot create instance. Given tag[")
					.append(dataEntryTlv.tag).append("] is not ["), TlvTagged.tag, "]."));
		}
		// The value is assigned, not copied, and its bytes are kept without being decoded.
		final BinaryTlv dataEntry = new BinaryTlv();
		dataEntry.value = dataEntryTlv.value;
		separateData.authorizationPart = dataEntry;

		// The first transaction type present in the container is used.
		final AbstractTlvObject transaction;
		// The variant tags are tested in a fixed order: f1 purchase, then TransactionContainer,
		// then TransactionTlv, then f9 status change. If several are present, only the first one
		// in this order is used.
		if (separateDataContainer.get(PurchaseTransaction.TAG) != null) {
			final Tlv transactionTlv = separateDataContainer.get(PurchaseTransaction.TAG);
			if (transactionTlv == null) {
				throw new IllegalArgumentException(LogHelper.finishMessage(LogHelper.startMessageWithList("Cannot create instance. Given TLV list[",
						separateDataContainer, "] does not contain tag ["), PurchaseTransaction.TAG, "]."));
			}
			if (!PurchaseTransaction.TAG.equals(transactionTlv.tag)) {
				throw new IllegalArgumentException(LogHelper.finishMessage(LogHelper.startMessage("Cannot create instance. Given tag[")
						.append(transactionTlv.tag).append("] is not ["), PurchaseTransaction.TAG, "]."));
			}
			final TlvContainer transactionContainer = transactionTlv.children;
			final PurchaseTransaction purchase = new PurchaseTransaction();
			transaction = purchase;
			purchase.generalData = LogTransaction.fromTlv(transactionContainer);
			purchase.productSpecificPart = RawValue.fromTlv(transactionContainer);
			// Only the first trip-data TLV is decoded, and any later ones with the same tag are
			// ignored.
			final ArrayList<Tlv> tripDataTlvs = (ArrayList<Tlv>) transactionContainer.findAll(AuthorizationTransaction.TAG);
			if (tripDataTlvs.isEmpty()) {
				throw new IllegalArgumentException(LogHelper.finishMessage(LogHelper.startMessageWithList("Cannot create instance. Given TLV list[",
						transactionContainer, "] does not contain tag ["), AuthorizationTransaction.TAG, "]."));
			}
			// Decodes a fixed sequence: log sequence number, trip, authorization, line variant,
			// product number and organisation, trip-start log, previous-stop log, then the MAC and
			// version bytes. The final array reads throw BufferUnderflowException if the value
			// runs short, and leftover bytes are not checked.
			final ByteBuffer tripDataBuffer = ByteBuffer.wrap(tripDataTlvs.get(0).value).order(ByteOrder.BIG_ENDIAN);
			final AuthorizationTransaction tripData = new AuthorizationTransaction();
			tripData.logSeqNumber = WrappedShortNumber.parse(tripDataBuffer);
			tripData.tripId = Trip.read(tripDataBuffer);
			tripData.authorizationId = Authorization.read(tripDataBuffer);
			// The line variant is a short number followed by one unsigned byte.
			tripData.lineVariantId = new LineVariant(WrappedShortNumber.parse(tripDataBuffer), new WrappedUnsignedByte(UnsignedByte.parse(tripDataBuffer)));
			final Product product = new Product();
			product.produktNummer = WrappedShortNumber.parse(tripDataBuffer);
			product.pvID = OrgaNumber.read(tripDataBuffer);
			tripData.productId = product;
			// Reads in the same order in which BerLogEntry.write writes: timestamp, station,
			// sequence number.
			final BerLogEntry tripStartLog = new BerLogEntry();
			tripStartLog.logTimestamp = ByteField.parse(tripDataBuffer);
			tripStartLog.stationId = Location.read(tripDataBuffer);
			tripStartLog.sequenceNumber = WrappedShortNumber.parse(tripDataBuffer);
			tripData.tripSectionStart = tripStartLog;
			// Reads in the same order as BerLogStopEntry.write: timestamp, then station.
			final BerLogStopEntry stopLog = new BerLogStopEntry();
			stopLog.logTimestamp = ByteField.parse(tripDataBuffer);
			stopLog.stationId = Location.read(tripDataBuffer);
			tripData.tripSectionPrevious = stopLog;
			// Each get consumes exactly the length of the array already present, so the preset
			// array sizes decide how many bytes these two fields take.
			tripDataBuffer.get(tripData.macControl.bytes);
			tripDataBuffer.get(tripData.versionControl.bytes);
			purchase.tripData = tripData;
		}
		else if (separateDataContainer.get(TransactionContainer.TAG) != null) {
			final Tlv transactionTlv = separateDataContainer.get(TransactionContainer.TAG);
			if (transactionTlv == null) {
				throw new IllegalArgumentException(LogHelper.finishMessage(LogHelper.startMessageWithList("Cannot create instance. Given TLV list[",
						separateDataContainer, "] does not contain tag ["), TransactionContainer.TAG, "]."));
			}
			if (!TransactionContainer.TAG.equals(transactionTlv.tag)) {
				throw new IllegalArgumentException(LogHelper.finishMessage(LogHelper.startMessage("Cannot create instance. Given tag[")
						.append(transactionTlv.tag).append("] is not ["), TransactionContainer.TAG, "]."));
			}
			final TlvContainer transactionContainer = transactionTlv.children;
			final TransactionContainer detailed = new TransactionContainer();
			transaction = detailed;
			detailed.generalData = LogTransaction.fromTlv(transactionContainer);
			detailed.productData = RawValue.fromTlv(transactionContainer);
			// Only the first detail TLV is used, and only its sequence number is read from it.
			final ArrayList<Tlv> detailTlvs = (ArrayList<Tlv>) transactionContainer.findAll(ProdLogSamRecord.TAG);
			if (detailTlvs.isEmpty()) {
				throw new IllegalArgumentException(LogHelper.finishMessage(LogHelper.startMessageWithList("Cannot create instance. Given TLV list[",
						transactionContainer, "] does not contain tag ["), ProdLogSamRecord.TAG, "]."));
			}
			final ByteBuffer detailBuffer = ByteBuffer.wrap(detailTlvs.get(0).value).order(ByteOrder.BIG_ENDIAN);
			final ProdLogSamRecord detail = new ProdLogSamRecord();
			detail.samSeqNumber = WrappedIntegerField.parse(detailBuffer);
			detailed.issueData = detail;
			// The status change authorization comes from the same container as the general data,
			// not from the detail TLV.
			detailed.statusChange = AuthorizationRecord.fromTlv(transactionContainer);
		}
		else if (separateDataContainer.get(TransactionTlv.tag) != null) {
			final Tlv transactionTlv = separateDataContainer.get(TransactionTlv.tag);
			if (transactionTlv == null) {
				throw new IllegalArgumentException(LogHelper.finishMessage(LogHelper.startMessageWithList("Cannot create instance. Given TLV list[",
						separateDataContainer, "] does not contain tag ["), TransactionTlv.tag, "]."));
			}
			// This branch does not check the tag of the transaction TLV, unlike the two branches
			// above, and it reads all three parts through fromTlv.
			final TlvContainer transactionContainer = transactionTlv.children;
			final TransactionTlv simple = new TransactionTlv();
			transaction = simple;
			simple.generalData = LogTransaction.fromTlv(transactionContainer);
			simple.productPart = RawValue.fromTlv(transactionContainer);
			simple.statusChange = AuthorizationRecord.fromTlv(transactionContainer);
		}
		else {
			// Reaching this point means none of the three earlier tags was found. If f9 is missing
			// too, the method throws NoSuchElementException rather than IllegalArgumentException.
			if (separateDataContainer.get(StatusChangeTransaction.TAG) == null) {
				throw new NoSuchElementException("Could not create KA Transaktion. No KA Transkation in TLV list (" + separateDataContainer
						+ ") found.");
			}
			final Tlv transactionTlv = separateDataContainer.get(StatusChangeTransaction.TAG);
			if (transactionTlv == null) {
				throw new IllegalArgumentException(LogHelper.finishMessage(LogHelper.startMessageWithList("Cannot create instance. Given TLV list[",
						separateDataContainer, "] does not contain tag ["), StatusChangeTransaction.TAG, "]."));
			}
			final TlvContainer transactionContainer = transactionTlv.children;
			final StatusChangeTransaction statusChange = new StatusChangeTransaction();
			transaction = statusChange;
			statusChange.generalData = LogTransaction.fromTlv(transactionContainer);
			statusChange.productSpecificPart = RawValue.fromTlv(transactionContainer);
			statusChange.statusChangeAuthorization = AuthorizationRecord.fromTlv(transactionContainer);
		}
		// By this point exactly one branch has assigned transaction, because every other path has
		// thrown.
		separateData.lastTransaction = transaction;

		// Falls back to the multober tag and marks the block as such.
		Tlv dataBlockTlv = separateDataContainer.get(MultiberVersions.tagPlain);
		final MultiberVersions dataBlock = new MultiberVersions();
		if (dataBlockTlv == null) {
			dataBlockTlv = separateDataContainer.get(MultiberVersions.tagAlt);
			if (dataBlockTlv == null) {
				throw new IllegalArgumentException(LogHelper.finishMessage(LogHelper.startMessageWithList("Cannot create instance. Given TLV list[",
						separateDataContainer, "] does not contain tag [").append(MultiberVersions.tagPlain).append("] and not the multober tag ["), MultiberVersions.tagAlt, "]."));
			}
			// multiber is true only when the plain tag is absent, and when both tags are present
			// the plain one is used.
			dataBlock.multiber = true;
		}
		// The three key versions are read back to back in the order A, B, C, each for the length
		// of its preset array.
		final ByteBuffer dataBlockBuffer = ByteBuffer.wrap(dataBlockTlv.value).order(ByteOrder.BIG_ENDIAN);
		dataBlockBuffer.get(dataBlock.keyVersionA.bytes);
		dataBlockBuffer.get(dataBlock.keyVersionB.bytes);
		dataBlockBuffer.get(dataBlock.keyVersionC.bytes);
		separateData.keyVersion = dataBlock;

		// The SAM identity entry is required, and SamIdentity.read decodes it starting at the
		// beginning of the value.
		final Tlv samEntryTlv = separateDataContainer.get(TransactionNameRecord.TAG);
		if (samEntryTlv == null) {
			throw new IllegalArgumentException(LogHelper.finishMessage(LogHelper.startMessageWithList("Cannot create instance. Given TLV list[",
					separateDataContainer, "] does not contain tag ["), TransactionNameRecord.TAG, "]."));
		}
		final ByteBuffer samEntryBuffer = ByteBuffer.wrap(samEntryTlv.value).order(ByteOrder.BIG_ENDIAN);
		final TransactionNameRecord samEntry = new TransactionNameRecord();
		samEntry.transactionName = SamIdentity.read(samEntryBuffer);
		separateData.issuanceId = samEntry;
		// The ticket container is attached to the record only after all its parts have been read.
		record.separateDataAuthorization = separateData;

		// The info text sits at the outer e8 level next to the directory entry, not inside the
		// ticket container.
		final Tlv infoTextTlv = container.get(InfoTextEntry.TAG);
		if (infoTextTlv == null) {
			throw new IllegalArgumentException(LogHelper.finishMessage(LogHelper.startMessageWithList("Cannot create instance. Given TLV list[",
					container, "] does not contain tag ["), InfoTextEntry.TAG, "]."));
		}
		final ByteBuffer infoTextBuffer = ByteBuffer.wrap(infoTextTlv.value).order(ByteOrder.BIG_ENDIAN);
		final InfoTextEntry infoTextEntry = new InfoTextEntry();
		// Creates the text field with the TLV's length value instead of the default 40 and fills
		// it with that many bytes. If the value holds fewer bytes, get throws
		// BufferUnderflowException.
		infoTextBuffer.get((infoTextEntry.infoText = new TextField(infoTextTlv.length.value)).bytes);
		record.infoText = infoTextEntry;

		return record;
	}

	@Override
	public Tlv toTlv() {
		// Children are emitted as directory entry, then ticket container, then info text, and a
		// null field is handed to Tlv.build unchanged.
		final List<Encodable> tlvList = new ArrayList<>();

		tlvList.add(registryEntry);
		tlvList.add(separateDataAuthorization);
		tlvList.add(infoText);

		return Tlv.build(TAG, tlvList.toArray(new Encodable[0]));
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		// The class check is exact, so an instance of a subclass never equals an instance of this
		// class.
		if (TransactionRecord.class != obj.getClass()) {
			return false;
		}
		final TransactionRecord other = (TransactionRecord) obj;
		if (infoText == null) {
			if (other.infoText != null) {
				return false;
			}
		}
		else if (!infoText.equals(other.infoText)) {
			return false;
		}
		if (separateDataAuthorization == null) {
			if (other.separateDataAuthorization != null) {
				return false;
			}
		}
		else if (!separateDataAuthorization.equals(other.separateDataAuthorization)) {
			return false;
		}
		if (registryEntry == null) {
			if (other.registryEntry != null) {
				return false;
			}
		}
		else if (!registryEntry.equals(other.registryEntry)) {
			return false;
		}
		return true;
	}

	@Override
	public int hashCode() {
		// The field order matches equals, and with all three fields null the result is 29791.
		final int prime = 31;
		int result = 1;
		result = prime * result + (infoText == null ? 0 : infoText.hashCode());
		result = prime * result + (separateDataAuthorization == null ? 0 : separateDataAuthorization.hashCode());
		result = prime * result + (registryEntry == null ? 0 : registryEntry.hashCode());
		return result;
	}

	@Override
	public String toString() {
		// Uses LONG_STYLE like the other TLV types, while the two binary log entries use
		// SHORT_STYLE.
		final ToStringBuilder builder = new ToStringBuilder(this, PrintStyle.LONG_STYLE);
		builder.append("verzeichniseintragBer", registryEntry);
		builder.append("separateDatenBerechtigung", separateDataAuthorization);
		builder.append("infotext", infoText);
		return builder.toString();
	}
}
