/*
 * Maps passenger categories, such as adult, child, student or pensioner, to UnsignedByte codes
 * with German labels; write emits only the code, and toString shows the code and the label.
 */
package transit.codes;

import java.nio.ByteBuffer;

import org.apache.commons.lang.builder.ToStringBuilder;

import app.encoding.BinaryWritable;
import app.encoding.PrintStyle;
import protocol.fields.UnsignedByte;

public enum PassengerType implements BinaryWritable {

    /**
     * The codes jump from 9 to 19, then to 20 and 25, so ordinal() and code no longer agree after
     * CODE009: CODE019 has ordinal 10 but code 19.
     */
    CODE000(new UnsignedByte(0), "Nicht spezifiziert/unbestimmt"), CODE001(new UnsignedByte(1), "Erwachsener"), CODE002(
            new UnsignedByte(2), "Kind"), CODE003(new UnsignedByte(3), "Student"), CODE004(new UnsignedByte(4),
            "Rentner"), CODE005(new UnsignedByte(5), "Behinderter/nicht weiter spezifiziert"), CODE006(
            new UnsignedByte(6), "Sehbehinderter"), CODE007(new UnsignedByte(7), "H\u00f6rgesch\u00e4digter"), CODE008(
            new UnsignedByte(8), "Arbeitsloser/Sozialhilfeempf\u00e4nger"), CODE009(new UnsignedByte(9),
            "Milit\u00e4ranheh\u00f6riger"), CODE019(new UnsignedByte(19), "Sch\u00fcler"), CODE020(new UnsignedByte(20), "Azubi"), CODE025(
            new UnsignedByte(25), "Senior");

    public UnsignedByte code;

    public String message;

    @Override
    public void write(ByteBuffer buf) {
        // Only the code is written; the label is used only by toString.
        code.value.write(buf);

    }

    private PassengerType(UnsignedByte code, String msg) {
        this.code = code;
        this.message = msg;

    }

    @Override
    public String toString() {
        return new ToStringBuilder(this, PrintStyle.STYLE).append("code", code.getValue())
                .append("msg", message).toString();
    }
}
