/*
 * Maps the states of a medium to UnsignedByte codes with labels. Unlike most tables beside it, it
 * also decodes: read parses a code from a buffer and returns the matching constant, while write
 * does the reverse.
 */
package transit.codes;

import java.nio.ByteBuffer;

import org.apache.commons.lang.builder.ToStringBuilder;

import app.encoding.BinaryWritable;
import app.encoding.PrintStyle;
import protocol.fields.UnsignedByte;

public enum MediumStatus implements BinaryWritable {
    CODE000(new UnsignedByte(0), "keine Angabe"), CODE001(new UnsignedByte(1), "used-once"), CODE007(new UnsignedByte(7),
            "ausgegeben/entsperrt"), CODE008(new UnsignedByte(8), "New"), CODE019(new UnsignedByte(19), "gesperrt"), CODE005(
            new UnsignedByte(5), "zur\u00fcckgenommen");

    public UnsignedByte code;

    public String message;

    @Override
    public void write(ByteBuffer buf) {
        code.value.write(buf);
    }

    private MediumStatus(UnsignedByte code, String message) {
        this.code = code;
        this.message = message;
    }

    /**
     * Scans values() in order and compares using UnsignedByte.equals. A code with no constant,
     * such as 2, ends in an IllegalArgumentException that names the value; it never returns null.
     * CODE007 has ordinal 2, so the code, not the ordinal, is what matches.
     */
    public static MediumStatus read(ByteBuffer raw) {
        // Extract id.
        UnsignedByte foundValue = UnsignedByte.parse(raw);

        for (MediumStatus value : values()) {
            if (value.code.equals(foundValue)) {
                return value;
            }
        }

        throw new IllegalArgumentException("There is no enum for value[" + foundValue + "].");

    }

    @Override
    public String toString() {
        return new ToStringBuilder(this, PrintStyle.STYLE).append("code", code.getValue())
                .append("msg", message).toString();
    }

}
