/*
 * Maps each gender to a code given as a string of bits. The constructor checks that string and
 * packs it into an eight-bit BitString. write then puts that BitString's bytes into a buffer, and
 * toString shows the code and the label.
 */
package transit.codes;

import java.nio.ByteBuffer;

import org.apache.commons.lang.builder.ToStringBuilder;

import app.encoding.BinaryWritable;
import app.encoding.PrintStyle;
import protocol.fields.BitString;
import app.util.LogHelper;

public enum Gender implements BinaryWritable {

    CODE00("00", "Unbekannt/nicht benutzt", 0), CODE01("01", "Mann", 1), CODE10("10", "Frau", 2), CODE11("11",
            "unspezifiziert (Withe-ID).", 3);

    public BitString code;

    public String message;

    @Override
    public void write(ByteBuffer buf) {
        // Puts the whole byte array of the BitString, so the number of bytes written follows the
        // BitString's size.
        buf.put(code.bytes);
    }

    private Gender(String bitString, String message, int value) {

        BitString bits = new BitString(8);
        this.code = bits;

        // check bitstring if contains nothing unexpected.
        for (char ch : bitString.toCharArray()) {
            // Any character other than 0 or 1 fails here, before the length check. Enum constants
            // are built during class initialization, so this exception stops the enum from loading
            // at all.
            if (ch != '1' && ch != '0') {
                throw new IllegalArgumentException(LogHelper.concat("Bitstring contains illegal values ",
                        bitString, "."));
            }
        }

        if (bitString.length() > bits.length) {
            throw new IllegalArgumentException(LogHelper.startMessageWithList("String [", bitString,
                    "] is longer than defined value [").append(bits.length).append("].").toString());
        }

        // set fields
        int intValue = 0;
        // Reads the bits with the most significant first. For "10", intValue goes from 0 to 1,
        // then to (1 << 1) | 0 = 2.
        for (int i = 0; i < bitString.length(); ++i) {
            int b = (Integer.valueOf(bitString.substring(i, i + 1)));
            intValue <<= 1;
            intValue |= b;
        }
        // write the value big-endian into the byte array
        long offset = (bits.bytes.length - 1) * 8;
        for (int i = 0; i < bits.bytes.length; i++) {
            bits.bytes[i] = (byte) (intValue >> offset);
            offset -= 8;
        }
        this.message = message;

    }

    @Override
    public String toString() {
        return new ToStringBuilder(this, PrintStyle.STYLE).append("code", code)
                .append("msg", message).toString();
    }
}
