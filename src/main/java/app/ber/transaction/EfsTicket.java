/*
 * Decodes and encodes a fixed-order binary ticket record carried as the value of a TLV under the
 * shared tag from TlvTagged. fromBytes parses the outer TLV from raw bytes and hands it to parse,
 * which reads seventeen fields one after another from a big-endian ByteBuffer over the value and
 * maps single codes onto enum constants. toTlv writes the same seventeen fields back in the same
 * order. All fields are public, and equals, hashCode and toString cover the same set, so the field
 * list, parse, toTlv and the three Object methods must change together.
 */
package app.ber.transaction;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

import app.encoding.BinaryWritable;
import app.encoding.PrintStyle;
import app.encoding.tlv.Tlv;
import transit.codes.Direction;
import transit.codes.Gender;
import transit.codes.PassengerType;
import transit.codes.PaymentType;
import transit.codes.TravelClass;
import transit.codes.VehicleType;
import app.model.vdv.Line;
import app.model.vdv.Location;
import app.model.orga.OrgaNumber;
import protocol.fields.Amount;
import protocol.fields.BcdDate;
import protocol.fields.BitString;
import protocol.fields.ByteArray;
import protocol.fields.IntegerField;
import protocol.fields.MediumNumber;
import protocol.fields.ShortNumber;
import protocol.fields.TextField;
import protocol.fields.UnsignedByte;
import protocol.fields.WrappedShortNumber;

/**
 * EFS ticket data, read from and encoded to a TLV with {@link TlvTagged#tag}.
 */
public class EfsTicket implements TlvTagged {

	/**
	 * The fields are listed in the order parse reads them and toTlv writes them.
	 */
	public Location       startStationId        = new Location();
	public Location       destinationStationId  = new Location();
	public Location       viaStationId          = new Location();
	public Line            lineInfo              = new Line(new WrappedShortNumber(), new OrgaNumber());
	public Direction       direction             = Direction.CODE000;
	public UnsignedByte    priceLevel            = new UnsignedByte();
	/**
	 * Final, so parse never replaces it but fills one of its unsignedByte, shortNumber,
	 * mediumNumber or integerField members in place.
	 */
	public final Amount    priceAmount           = new Amount(0x00FFFFFFL);
	public ShortNumber     vatRate               = new ShortNumber();
	public MediumNumber    ticketTypeKey         = new MediumNumber();

	public OrgaNumber      partnerId             = new OrgaNumber();

	/**
	 * Final as well; parse fills its bytes array directly, so the number of name bytes consumed
	 * equals that array's length.
	 */
	public final TextField passengerName         = new TextField(25);
	public Gender          passengerGender       = Gender.CODE00;
	public BcdDate         passengerBirthDate    = new BcdDate();
	public PassengerType   passengerType         = PassengerType.CODE000;
	public VehicleType     transportCategory     = VehicleType.CODE000;
	public TravelClass     serviceClass          = TravelClass.CODE000;

	public PaymentType     paymentType           = PaymentType.CODE000;

	/**
	 * Every field keeps the default set in its declaration until parse overwrites it, so toTlv on
	 * a new instance encodes those defaults.
	 */
	public EfsTicket() {
		// empty
	}

	@Override
	public String toString() {
		// The printed labels are the strings given here, not the field names, and follow the order
		// toTlv writes the fields.
		final ToStringBuilder b = new ToStringBuilder(this, PrintStyle.STYLE);

		b.append("efsStartortID",              startStationId);
		b.append("efsZielortID",               destinationStationId);
		b.append("efsViaOrteID1",              viaStationId);
		b.append("efsLinieID",                 lineInfo);
		b.append("efsRichtung",                direction);
		b.append("efsPreisstufe",              priceLevel);
		b.append("efsPreisLang",               priceAmount);
		b.append("efsMehrwertsteuer",          vatRate);
		b.append("efsSortenschluessel",        ticketTypeKey);
		b.append("berVertriebspartnerID",      partnerId);
		b.append("efsFahrgastNameVornameKurz", passengerName);
		b.append("efsFahrgastGeschlecht",      passengerGender);
		b.append("efsFahrgastGeburtsdatum",    passengerBirthDate);
		b.append("efsFahrgastTyp",             passengerType);
		b.append("efsVerkehrsmittelKategorie", transportCategory);
		b.append("efsServiceklasse",           serviceClass);
		b.append("berBezahlArt",               paymentType);

		return b.toString();
	}

	/**
	 * Reads the fields strictly in the order toTlv writes them, so a change to one order must be
	 * made in the other. A tag other than TlvTagged.tag, or a code with no matching enum constant,
	 * throws IllegalArgumentException.
	 */
	public static EfsTicket parse(final Tlv rawTicket) {
		// The tag is checked before the value is touched, so a TLV with the wrong tag fails
		// without reading anything.
		if (!tag.equals(rawTicket.tag)) {
			throw new IllegalArgumentException(
					"Cannot create instance. Given tag[" + rawTicket.tag + "] is not [" + tag
					+ "].");
		}

		// Each read advances the buffer position, which is what ties the read order to the byte
		// layout; big-endian means a two-byte number stored as 0x01 0x2C is read as 300.
		final ByteBuffer buffer = ByteBuffer.wrap(rawTicket.value).order(ByteOrder.BIG_ENDIAN);
		final EfsTicket ticket = new EfsTicket();

		ticket.startStationId       = Location.read(buffer);
		ticket.destinationStationId = Location.read(buffer);
		ticket.viaStationId         = Location.read(buffer);
		// The line is built from two consecutive reads, a WrappedShortNumber followed by an
		// OrgaNumber.
		ticket.lineInfo             = new Line(
				WrappedShortNumber.parse(buffer),
				OrgaNumber.read(buffer));

		// The enum is found by a linear search over values(), comparing each constant's code with
		// the byte read; a match breaks out, and if the final constant does not match either, that
		// last iteration throws IllegalArgumentException.
		final UnsignedByte directionCode = UnsignedByte.parse(buffer);
		for (final Direction direction : Direction.values()) {
			if (direction.code.equals(directionCode)) {
				ticket.direction = direction;
				break;
			}
			else if (direction == Direction.values()[Direction.values().length - 1]) {
				throw new IllegalArgumentException(
						"There is no enum for value[" + directionCode + "].");
			}
		}

		ticket.priceLevel = UnsignedByte.parse(buffer);

		// price is the same object as the new ticket's final priceAmount, so the width checks
		// below look at that object's own value, not at anything taken from the buffer.
		final Amount price = ticket.priceAmount;

		// the configured maximum value decides the width of the encoded price
		if (0x000000FFL >= price.value) {
			ticket.priceAmount.unsignedByte = UnsignedByte.parse(buffer);
		}
		else if (0x0000FFFFL >= price.value) {
			ticket.priceAmount.shortNumber = ShortNumber.parse(buffer);
		}
		else if (0x00FFFFFFL >= price.value) {
			ticket.priceAmount.mediumNumber = MediumNumber.parse(buffer);
		}
		else if (0xFFFFFFFFL >= price.value) {
			ticket.priceAmount.integerField = IntegerField.parse(buffer);
		}
		else {
			throw new IllegalArgumentException("Could not determine INT format.");
		}

		// These three follow directly after the price, each consuming as many bytes as its type's
		// reader takes.
		ticket.vatRate       = ShortNumber.parse(buffer);
		ticket.ticketTypeKey = MediumNumber.parse(buffer);
		ticket.partnerId     = OrgaNumber.read(buffer);

		// A bulk get on a ByteBuffer throws BufferUnderflowException when fewer bytes remain than
		// the array holds; this read leaves that exception as is.
		buffer.get(ticket.passengerName.bytes);

		// Gender codes are compared as an 8-bit BitString rather than an UnsignedByte, but the
		// lookup and the error for an unknown code work as for the direction.
		final BitString genderCode = new BitString(8);
		genderCode.read(buffer);
		for (final Gender gender : Gender.values()) {
			if (gender.code.equals(genderCode)) {
				ticket.passengerGender = gender;
				break;
			}
			else if (gender == Gender.values()[Gender.values().length - 1]) {

				throw new IllegalArgumentException(
						"There is no enum for value[" + genderCode + "].");
			}
		}

		// The date bytes are read straight into a fresh BcdDate's backing array; a short buffer is
		// turned into IllegalArgumentException so the caller sees the same type as for a wrong tag
		// or an unknown code.
		final BcdDate birthDate = new BcdDate();
		final ByteArray birthDateBytes = birthDate.bytes;
		try {
			buffer.get(birthDateBytes.bytes);
		}
		catch (final BufferUnderflowException e) {
			throw new IllegalArgumentException("Could not parse byte buffer.", e);
		}
		ticket.passengerBirthDate = birthDate;

		// The last four fields are each one UnsignedByte code decoded with the same
		// search-and-throw lookup used for the direction.
		final UnsignedByte passType = UnsignedByte.parse(buffer);
		for (final PassengerType type : PassengerType.values()) {
			if (type.code.equals(passType)) {
				ticket.passengerType = type;
				break;
			}
			else if (type == PassengerType.values()[PassengerType.values().length - 1]) {
				throw new IllegalArgumentException(
						"There is no enum for value[" + passType + "].");
			}
		}

		final UnsignedByte vehicleCategory = UnsignedByte.parse(buffer);
		for (final VehicleType transportCategory : VehicleType.values()) {
			if (transportCategory.code.equals(vehicleCategory)) {
				ticket.transportCategory = transportCategory;
				break;
			}
			else if (transportCategory == VehicleType.values()[VehicleType.values().length - 1]) {
				throw new IllegalArgumentException(
						"There is no enum for value[" + vehicleCategory + "].");
			}
		}

		final UnsignedByte travelClass = UnsignedByte.parse(buffer);
		for (final TravelClass travelClasses : TravelClass.values()) {
			if (travelClasses.code.equals(travelClass)) {
				ticket.serviceClass = travelClasses;
				break;
			}
			else if (travelClasses == TravelClass.values()[TravelClass.values().length - 1]) {
				throw new IllegalArgumentException(
						"There is no enum for value[" + travelClass + "].");
			}
		}

		final UnsignedByte payment = UnsignedByte.parse(buffer);
		for (final PaymentType typeOfPayment : PaymentType.values()) {
			if (typeOfPayment.code.equals(payment)) {
				ticket.paymentType = typeOfPayment;
				break;
			}
			else if (typeOfPayment == PaymentType.values()[PaymentType.values().length - 1]) {
				throw new IllegalArgumentException(
						"There is no enum for value[" + payment + "].");
			}
		}

		// Bytes left in the buffer after the payment type are not inspected, so any trailing data
		// is ignored.
		return ticket;
	}

	/**
	 * Tlv.parse is given the expected tag, and parse checks the tag of the resulting TLV again
	 * before reading the value.
	 */
	public static EfsTicket fromBytes(final byte[] rawEfsTicket) {
		final Tlv rawTicket =
			Tlv.parse(ByteBuffer.wrap(rawEfsTicket).order(ByteOrder.BIG_ENDIAN), tag);
			return EfsTicket.parse(rawTicket);
	}

	@Override
	public Tlv toTlv() {
		// The list order must match the read order in parse exactly; every field, the enums
		// included, is added as a BinaryWritable, and Tlv.create receives them in this sequence.
		final List<BinaryWritable> properties = new ArrayList<>();
		properties.add(startStationId);
		properties.add(destinationStationId);
		properties.add(viaStationId);
		properties.add(lineInfo);
		properties.add(direction);
		properties.add(priceLevel);
		properties.add(priceAmount);
		properties.add(vatRate);
		properties.add(ticketTypeKey);
		properties.add(partnerId);
		properties.add(passengerName);
		properties.add(passengerGender);
		properties.add(passengerBirthDate);
		properties.add(passengerType);
		properties.add(transportCategory);
		properties.add(serviceClass);
		properties.add(paymentType);

		return Tlv.create(tag, properties.toArray(new BinaryWritable[0]));
	}

	@Override
	public boolean equals(final Object obj) {
		// Uses instanceof rather than an exact class check, so an instance of a subclass can be
		// equal to a plain EfsTicket. Each field is compared null-safely, a null field matching
		// only a null field, and the order of the checks does not affect the result.
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (!(obj instanceof EfsTicket)) {
			return false;
		}
		final EfsTicket other = (EfsTicket) obj;
		if (paymentType == null) {
			if (other.paymentType != null) {
				return false;
			}
		}
		else if (!paymentType.equals(other.paymentType)) {
			return false;
		}
		if (partnerId == null) {
			if (other.partnerId != null) {
				return false;
			}
		}
		else if (!partnerId.equals(other.partnerId)) {
			return false;
		}
		if (passengerBirthDate == null) {
			if (other.passengerBirthDate != null) {
				return false;
			}
		}
		else if (!passengerBirthDate.equals(other.passengerBirthDate)) {
			return false;
		}
		if (passengerGender == null) {
			if (other.passengerGender != null) {
				return false;
			}
		}
		else if (!passengerGender.equals(other.passengerGender)) {
			return false;
		}
		if (passengerName == null) {
			if (other.passengerName != null) {
				return false;
			}
		}
		else if (!passengerName.equals(other.passengerName)) {
			return false;
		}
		if (passengerType == null) {
			if (other.passengerType != null) {
				return false;
			}
		}
		else if (!passengerType.equals(other.passengerType)) {
			return false;
		}
		if (lineInfo == null) {
			if (other.lineInfo != null) {
				return false;
			}
		}
		else if (!lineInfo.equals(other.lineInfo)) {
			return false;
		}
		if (vatRate == null) {
			if (other.vatRate != null) {
				return false;
			}
		}
		else if (!vatRate.equals(other.vatRate)) {
			return false;
		}
		if (priceAmount == null) {
			if (other.priceAmount != null) {
				return false;
			}
		}
		else if (!priceAmount.equals(other.priceAmount)) {
			return false;
		}
		if (priceLevel == null) {
			if (other.priceLevel != null) {
				return false;
			}
		}
		else if (!priceLevel.equals(other.priceLevel)) {
			return false;
		}
		if (direction == null) {
			if (other.direction != null) {
				return false;
			}
		}
		else if (!direction.equals(other.direction)) {
			return false;
		}
		if (serviceClass == null) {
			if (other.serviceClass != null) {
				return false;
			}
		}
		else if (!serviceClass.equals(other.serviceClass)) {
			return false;
		}
		if (ticketTypeKey == null) {
			if (other.ticketTypeKey != null) {
				return false;
			}
		}
		else if (!ticketTypeKey.equals(other.ticketTypeKey)) {
			return false;
		}
		if (startStationId == null) {
			if (other.startStationId != null) {
				return false;
			}
		}
		else if (!startStationId.equals(other.startStationId)) {
			return false;
		}
		if (transportCategory == null) {
			if (other.transportCategory != null) {
				return false;
			}
		}
		else if (!transportCategory.equals(other.transportCategory)) {
			return false;
		}
		if (viaStationId == null) {
			if (other.viaStationId != null) {
				return false;
			}
		}
		else if (!viaStationId.equals(other.viaStationId)) {
			return false;
		}
		if (destinationStationId == null) {
			if (other.destinationStationId != null) {
				return false;
			}
		}
		else if (!destinationStationId.equals(other.destinationStationId)) {
			return false;
		}
		return true;
	}

	/**
	 * Hashes the same seventeen fields that equals compares. A field added to one must also be
	 * added to the other, and to toTlv, parse and toString.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Each step multiplies the running result by 31 and adds the field's hash, with 0 for a
		// null field.
		result = prime * result + ((paymentType == null) ? 0 : paymentType.hashCode());
		result = prime * result + ((partnerId == null) ? 0 : partnerId.hashCode());
		result = prime * result + ((passengerBirthDate == null) ? 0 : passengerBirthDate.hashCode());
		result = prime * result + ((passengerGender == null) ? 0 : passengerGender.hashCode());
		result = prime * result + ((passengerName == null) ? 0 : passengerName.hashCode());
		result = prime * result + ((passengerType == null) ? 0 : passengerType.hashCode());
		result = prime * result + ((lineInfo == null) ? 0 : lineInfo.hashCode());
		result = prime * result + ((vatRate == null) ? 0 : vatRate.hashCode());
		result = prime * result + ((priceAmount == null) ? 0 : priceAmount.hashCode());
		result = prime * result + ((priceLevel == null) ? 0 : priceLevel.hashCode());
		result = prime * result + ((direction == null) ? 0 : direction.hashCode());
		result = prime * result + ((serviceClass == null) ? 0 : serviceClass.hashCode());
		result = prime * result + ((ticketTypeKey == null) ? 0 : ticketTypeKey.hashCode());
		result = prime * result + ((startStationId == null) ? 0 : startStationId.hashCode());
		result = prime * result + ((transportCategory == null) ? 0 : transportCategory.hashCode());
		result = prime * result + ((viaStationId == null) ? 0 : viaStationId.hashCode());
		result = prime * result + ((destinationStationId == null) ? 0 : destinationStationId.hashCode());
		return result;
	}
}
