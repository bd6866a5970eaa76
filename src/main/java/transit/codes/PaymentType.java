/*
 * Maps payment methods, including cash, cards, invoicing, vouchers and units of value, to
 * UnsignedByte codes with labels; write emits only the code, and toString shows the code and the
 * label.
 */
package transit.codes;

import java.nio.ByteBuffer;

import org.apache.commons.lang.builder.ToStringBuilder;

import app.encoding.BinaryWritable;
import app.encoding.PrintStyle;
import protocol.fields.UnsignedByte;

public enum PaymentType implements BinaryWritable {

    /**
     * CODE019 to CODE023 share the same label, so a label does not identify a constant; only the
     * code does. The codes are sparse, and 2 and 4, for example, have no constant.
     */
    CODE000(new UnsignedByte(0), "keine Angabe (no information)"), CODE001(new UnsignedByte(1), "Bar (cash)"), CODE003(
            new UnsignedByte(3), "Kreditkarte (credit card)"), CODE005(new UnsignedByte(5), "POB/PEB"), CODE006(
            new UnsignedByte(6), "ec-Karte (Lastschrift) (debit)"), CODE007(new UnsignedByte(7),
            "Rechnung (Invoicing)"), CODE008(new UnsignedByte(8), "Werteinheiten (units of value)"), CODE014(
            new UnsignedByte(14), "Gutschein (Voucher)"), CODE017(new UnsignedByte(17), "ec cash"), CODE019(
            new UnsignedByte(19), "RFU CEN"), CODE020(new UnsignedByte(20), "RFU CEN"), CODE021(new UnsignedByte(21),
            "RFU CEN"), CODE022(new UnsignedByte(22), "RFU CEN"), CODE023(new UnsignedByte(23), "RFU CEN"), CODE024(
            new UnsignedByte(24), "GeldKarte"), CODE025(new UnsignedByte(25), "Mastercard"), CODE026(new UnsignedByte(26),
            "VISA card");

    public UnsignedByte code;

    public String message;

    @Override
    public void write(ByteBuffer buf) {
        // Delegates to the value held in code; the label is never serialized.
        code.value.write(buf);
    }

    private PaymentType(UnsignedByte code, String message) {
        this.code = code;
        this.message = message;
    }

    @Override
    public String toString() {
        // getValue prints the plain number rather than the UnsignedByte object.
        return new ToStringBuilder(this, PrintStyle.STYLE).append("code", code.getValue())
                .append("msg", message).toString();
    }

}
