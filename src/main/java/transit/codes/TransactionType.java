/*
 * Maps kinds of transaction, such as issuing, validation, value-store bookings, check-in and
 * check-out, blocking and control, to UnsignedByte codes with German labels. Values travel both
 * ways: write puts a constant's code into a buffer, and read parses a code from a buffer and
 * returns the constant whose code equals it.
 */
package transit.codes;

import java.nio.ByteBuffer;

import org.apache.commons.lang.builder.ToStringBuilder;

import app.encoding.BinaryWritable;
import app.encoding.PrintStyle;
import protocol.fields.UnsignedByte;

public enum TransactionType implements BinaryWritable {

    /**
     * The codes are sparse (3, 6, 8 to 10, 13, 14, 17, 19 and 26 have no constant), so ordinal()
     * is not the code: CODE011 has ordinal 6.
     */
    CODE000(new UnsignedByte(0), "Unspezifiziert/Andere"), CODE001(new UnsignedByte(1),
            "Ausgabetransaktion \u2013 Applikation/Berechtigung."), CODE002(new UnsignedByte(2),
            "Entwertung"), CODE004(new UnsignedByte(4), "WES-Transaktionen: Aufbuchungen"), CODE005(
            new UnsignedByte(5), "WES-Transaktionen: Abbuchung mit Autoload"), CODE007(new UnsignedByte(7),
            "WES-Transaktionen: Abbuchungen"), CODE011(new UnsignedByte(11), "Fahrttransaktion: CI"), CODE012(
            new UnsignedByte(12), "Fahrttransaktion: CO"), CODE015(new UnsignedByte(15),
            "Einzahlungsbeleg \u2013 Berechtigung"), CODE016(new UnsignedByte(16),
            "Fahrttransaktion: CI nach Fahrtfortsetzung"), CODE018(new UnsignedByte(18),
            "Nutzertarifparameter (NTP) \u00e4ndern"), CODE020(new UnsignedByte(20),
            "Sperrtransaktion \u2013 Applikation/Berechtigung/WES"), CODE021(new UnsignedByte(21),
            "Entsperrtransaktion \u2013 Applikation/Berechtigung/WES"), CODE022(new UnsignedByte(22),
            "Fahrttransaktion: BI"), CODE023(new UnsignedByte(23), "Fahrttransaktion: BO"), CODE024(
            new UnsignedByte(24), "Fahrttransaktion: BIBO"), CODE025(new UnsignedByte(25),
            "R\u00fcckgabetransaktion \u2013 Applikation/Berechtigung/WES"), CODE027(new UnsignedByte(27),
            "Kontrolle"), CODE028(new UnsignedByte(28), "Belastungstransaktion \u2013 Berechtigung (POB/PEB/WEB)"), CODE029(
            new UnsignedByte(29), "Belastungstransaktion WEB mit Autoload (Charge transaction with WEB autoload)"),
            /**
             * From CODE029 on, the codes run without gaps up to 39, the highest value in the
             * table.
             */
            CODE030(new UnsignedByte(30), "WEB Buchung (Laden/Entladen) (WEB charge / recharge)"), CODE031(
                    new UnsignedByte(31), "WEB-CI mit Autoload"), CODE032(new UnsignedByte(32), "WEB-CO mit Autoload"), CODE033(
                    new UnsignedByte(33), "Kontrolle nach CI  BIBO oder Entwertung"), CODE034(new UnsignedByte(34),
                    "Touch&Trave: Check personal (CP  Kontrolldatensatz f\u00fcr Kontrollterminal)"), CODE035(
                    new UnsignedByte(35), "Touch&Travel:Auto CO"), CODE036(new UnsignedByte(36),
                    "Manuelles CO (nachtr\u00e4glich durch den Nutzter)"), CODE037(new UnsignedByte(37),
                    "Ausgabe EFS \u00fcber Aktionsliste (issue via action list)"), CODE038(new UnsignedByte(38),
                    "Entsperrtransaktion EFS \u00fcber Aktionsliste (unblocking via action list)"), CODE039(
                    new UnsignedByte(39), "R\u00fcckgabetransaktion EFS \u00fcber Aktionsliste (Cancellation via action list)");

    public UnsignedByte code;

    public String message;

    @Override
    public void write(ByteBuffer buf) {
        // Only the code is written. read expects that same code, so the two stay in step as long
        // as each constant's code is unique.
        code.value.write(buf);

    }

    private TransactionType(UnsignedByte code, String message) {
        this.code = code;
        this.message = message;

    }

    /**
     * Each call parses one code, then compares it with every constant in declaration order using
     * UnsignedByte.equals and returns the first match; the codes are distinct, so at most one can
     * match.
     */
    public static TransactionType read(ByteBuffer raw) {
        // Extract id.
        UnsignedByte foundValue = UnsignedByte.parse(raw);

        for (TransactionType value : values()) {
            if (value.code.equals(foundValue)) {
                return value;
            }
        }

        // An unknown value such as 3 is not mapped to CODE000; the caller gets an
        // IllegalArgumentException with the parsed value in the message.
        throw new IllegalArgumentException("There is no enum for value[" + foundValue + "].");

    }

    @Override
    public String toString() {
        return new ToStringBuilder(this, PrintStyle.STYLE).append("code", code.getValue())
                .append("msg", message).toString();
    }
}
