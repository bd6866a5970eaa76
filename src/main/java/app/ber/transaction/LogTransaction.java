/*
 * Converts a log transaction between its seven public fields and a TLV under TAG in both
 * directions. fromTlv reads the value bytes of the first entry with TAG as a big-endian stream,
 * one field after another, and chooses the terminal type by its code byte. toTlv hands the same
 * seven fields to Tlv.create in the same order, so the read order and the add order have to change
 * together. equals, hashCode and toString cover the same seven fields, and a new instance starts
 * with default objects and typeCode CODE000.
 */
package app.ber.transaction;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

import app.util.LogHelper;
import app.encoding.BinaryWritable;
import app.encoding.PrintStyle;
import app.encoding.tlv.Encodable;
import app.encoding.tlv.Tlv;
import app.encoding.tlv.TlvContainer;
import app.encoding.tlv.TlvTag;
import transit.codes.TerminalType;
import transit.codes.TransactionType;
import app.model.orga.OrgaNumber;
import app.model.sam.SamIdentity;
import app.model.vdv.Location;
import app.model.vdv.Terminal;
import protocol.fields.ByteField;
import protocol.fields.UnsignedByte;
import protocol.fields.WrappedShortNumber;

/**
 * Software Entity: LogTransaction
 * 
 */
public class LogTransaction implements Encodable {

	/** The Constant TAG. */
	public static final TlvTag TAG = TlvTag.of("89");

	/** Strong Entity  */
	public WrappedShortNumber applicationSeqNumber = new WrappedShortNumber();

	/** Reference to Entity: SamIdentity */
	public SamIdentity nmTransactionId = new SamIdentity();

	/** Reference to Entity */
	public WrappedShortNumber operatorId = new WrappedShortNumber();

	/** Reference to Entity */
	public Terminal terminalId = new Terminal();

	/** Strong Entity  */
	public ByteField timestamp = new ByteField();

	/** Reference to Entity */
	public Location locationId = new Location();

	/** Code Entity */
	public TransactionType typeCode = TransactionType.CODE000;

	/**
	 * Parses an instance from the data of the first entry with tag {@link #TAG} in the given container.
	 *
	 * @param tlvList the container, which must hold the tag {@link #TAG}
	 * @return the parsed instance
	 */
	public static LogTransaction fromTlv(final TlvContainer tlvList) {
		// findAll collects the entries with TAG from the container. An empty result throws
		// before any bytes are read.
		final List<Tlv> list = tlvList.findAll(TAG);
		if (list.isEmpty()) {
			throw new IllegalArgumentException(LogHelper.finishMessage(LogHelper.startMessageWithList("Cannot create instance. Given TLV list[",
					tlvList, "] does not contain tag ["), TAG, "]."));
		}
		// Only the first entry with TAG is decoded; later entries with the same tag are ignored.
		// The buffer position advances with every read below, so the reads must keep this exact
		// order to land on the right bytes.
		final ByteBuffer buffer = ByteBuffer.wrap(list.get(0).value).order(ByteOrder.BIG_ENDIAN);
		// The object keeps its default fields until each read below replaces one, and it is
		// returned only after the terminal type has matched.
		final LogTransaction logTransaction = new LogTransaction();
		logTransaction.applicationSeqNumber = WrappedShortNumber.parse(buffer);
		logTransaction.nmTransactionId = SamIdentity.read(buffer);
		logTransaction.operatorId = WrappedShortNumber.parse(buffer);
		final Terminal terminal = new Terminal();
		// The terminal is read in parts: first this single type byte, then, only once a type
		// matches, its number and owner.
		final UnsignedByte byte1 = UnsignedByte.parse(buffer);
		// Linear scan over all TerminalType constants; the first constant whose code equals the
		// byte wins, and the loop returns from inside the match.
		for (final TerminalType terminalType : TerminalType.values()) {
			if (terminalType.code.equals(byte1)) {
				terminal.terminalTyp = terminalType;
				terminal.terminalNummer = WrappedShortNumber.parse(buffer);
				terminal.terminalOwnerID = OrgaNumber.read(buffer);
				logTransaction.terminalId = terminal;
				// The remaining fields are read after the terminal, in the order toTlv adds them;
				// bytes left in the buffer after typeCode are not checked and are ignored.
				logTransaction.timestamp = ByteField.parse(buffer);
				logTransaction.locationId = Location.read(buffer);
				logTransaction.typeCode = TransactionType.read(buffer);
				return logTransaction;
			}
		}
		// Reached only when no TerminalType matches; the bytes before this point are already
		// consumed and the half-filled object is dropped, with the unmatched byte named in the
		// message.
		throw new IllegalArgumentException("There is no enum for value[" + byte1 + "].");
	}

	/**
	 * Creates the TLV entity.
	 *
	 * @return the Tlv
	 */
	@Override
	public Tlv toTlv() {
		// Seven values in the order fromTlv reads them; terminalId goes in as one value, while
		// fromTlv reads it as type byte, number and owner.
		final List<BinaryWritable> tlvList = new ArrayList<BinaryWritable>();

		tlvList.add(applicationSeqNumber);
		tlvList.add(nmTransactionId);
		tlvList.add(operatorId);
		tlvList.add(terminalId);
		tlvList.add(timestamp);
		tlvList.add(locationId);
		tlvList.add(typeCode);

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
		// Exact class comparison: because LogTransaction is not final, an instance of a subclass
		// never equals a LogTransaction, even with identical fields.
		if (LogTransaction.class != obj.getClass()) {
			return false;
		}
		final LogTransaction other = (LogTransaction) obj;
		// Fields are public and may be set to null, so each pair is compared null-safely: both
		// null match, one null does not.
		if (applicationSeqNumber == null) {
			if (other.applicationSeqNumber != null) {
				return false;
			}
		} else if (!applicationSeqNumber.equals(other.applicationSeqNumber)) {
			return false;
		}
		if (nmTransactionId == null) {
			if (other.nmTransactionId != null) {
				return false;
			}
		} else if (!nmTransactionId.equals(other.nmTransactionId)) {
			return false;
		}
		if (terminalId == null) {
			if (other.terminalId != null) {
				return false;
			}
		} else if (!terminalId.equals(other.terminalId)) {
			return false;
		}
		if (operatorId == null) {
			if (other.operatorId != null) {
				return false;
			}
		} else if (!operatorId.equals(other.operatorId)) {
			return false;
		}
		if (locationId == null) {
			if (other.locationId != null) {
				return false;
			}
		} else if (!locationId.equals(other.locationId)) {
			return false;
		}
		if (typeCode == null) {
			if (other.typeCode != null) {
				return false;
			}
		} else if (!typeCode.equals(other.typeCode)) {
			return false;
		}
		if (timestamp == null) {
			if (other.timestamp != null) {
				return false;
			}
		} else if (!timestamp.equals(other.timestamp)) {
			return false;
		}
		return true;
	}

	/**
	 * @see Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// Uses the same seven fields as equals, a null counting as 0, so equal instances hash
		// alike when each field's own hashCode agrees with its equals. Example: an
		// applicationSeqNumber hash of 7 gives 31*1 + 7 = 38, then an nmTransactionId hash of 0
		// gives 31*38 + 0 = 1178.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((applicationSeqNumber == null) ? 0 : applicationSeqNumber.hashCode());
		result = prime * result + ((nmTransactionId == null) ? 0 : nmTransactionId.hashCode());
		result = prime * result + ((terminalId == null) ? 0 : terminalId.hashCode());
		result = prime * result + ((operatorId == null) ? 0 : operatorId.hashCode());
		result = prime * result + ((locationId == null) ? 0 : locationId.hashCode());
		result = prime * result + ((typeCode == null) ? 0 : typeCode.hashCode());
		result = prime * result + ((timestamp == null) ? 0 : timestamp.hashCode());
		return result;
	}

	/**
	 * @see Object#toString()
	 */
	@Override
	public String toString() {
		// The labels differ from the Java field names, so search log output by these labels.
		final ToStringBuilder builder = new ToStringBuilder(this, PrintStyle.STYLE);
		builder.append("logApplikationSeqNummer", applicationSeqNumber);
		builder.append("logNmTransaktionID", nmTransactionId);
		builder.append("logTransaktionsOperatorID", operatorId);
		builder.append("logTerminalID", terminalId);
		builder.append("logTransaktionsZeitpunkt", timestamp);
		builder.append("logTransaktionsOrtID", locationId);
		builder.append("logTransaktionsTypCode", typeCode);
		return builder.toString();
	}
}
