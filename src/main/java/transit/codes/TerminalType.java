/*
 * Maps kinds of terminal, such as check-in devices, vending machines, inspection devices and
 * ticket servers, to UnsignedByte codes with German labels; write emits only the code, and
 * toString shows the code and the label.
 */
package transit.codes;

import java.nio.ByteBuffer;

import org.apache.commons.lang.builder.ToStringBuilder;

import app.encoding.BinaryWritable;
import app.encoding.PrintStyle;
import protocol.fields.UnsignedByte;

public enum TerminalType implements BinaryWritable {

    /**
     * Codes 0 to 9 run without gaps, 10 to 12 have no constant, and 13 to 19 follow. From CODE013
     * on, the ordinal trails the code by three: CODE013 has ordinal 10.
     */
    CODE000(new UnsignedByte(0), "Unbestimmt"), CODE001(new UnsignedByte(1),
            "Erfassungsterminal f\u00fcr (CICO/BIBO)"), CODE002(new UnsignedByte(2),
            "Verkaufsautomat (z. B. Berechtigungen)"), CODE003(new UnsignedByte(3),
            "Kontrollterminal (mobil, personalbedient)"), CODE004(new UnsignedByte(4),
            "Kartenausgabeterminal"), CODE005(new UnsignedByte(5), "Kartenr\u00fcckgabeterminal"), CODE006(
            new UnsignedByte(6), "Einstiegskontrollger\u00e4t/Entwerter"), CODE007(new UnsignedByte(7),
            "Multifunktionsterminal"), CODE008(new UnsignedByte(8), "Informationsterminal"), CODE009(
            new UnsignedByte(9), "Ladeterminal f\u00fcr \u00d6PV-Werteinheiten"), CODE013(new UnsignedByte(13),
            "Terminal beim Massenpersonalisierer"), CODE014(new UnsignedByte(14),
            "Terminal in Vertriebs- oder Servicestellestelle (personalbedient)"), CODE015(new UnsignedByte(15),
            "Fahrerterminal (Verkauf und Kontrolle)"), CODE016(new UnsignedByte(16), "HandyTicketserver"), CODE017(
            new UnsignedByte(17), "eOnline Ticketserver"), CODE018(new UnsignedByte(18),
            "Verkaufsautomat mobil (kundenbedient)"), CODE019(new UnsignedByte(19),
            "Verkaufs- und Kontrollterminal mobil (personalbedient)");

    /**
     * The default UnsignedByte is built before the constructor body and is then overwritten by
     * each constant's own code, so write always sees the value passed in.
     */
    public UnsignedByte code = new UnsignedByte();

    public String message;

    @Override
    public void write(ByteBuffer buf) {
        code.value.write(buf);
    }

    private TerminalType(UnsignedByte code, String message) {
        this.code = code;
        this.message = message;

    }

    @Override
    public String toString() {
        // getValue puts the plain number, not the UnsignedByte object, into the printed code
        // field.
        return new ToStringBuilder(this, PrintStyle.STYLE).append("code", code.getValue())
                .append("msg", message).toString();
    }

}
