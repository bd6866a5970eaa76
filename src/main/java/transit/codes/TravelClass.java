/*
 * Maps travel class to an UnsignedByte code, with 0 unspecified, 1 first and 2 second; write emits
 * the code, and toString shows the code and the label.
 */
package transit.codes;

import java.nio.ByteBuffer;

import org.apache.commons.lang.builder.ToStringBuilder;

import app.encoding.BinaryWritable;
import app.encoding.PrintStyle;
import protocol.fields.UnsignedByte;

public enum TravelClass implements BinaryWritable {

    CODE000(new UnsignedByte(0), "Unbestimmt"), CODE001(new UnsignedByte(1), "1. Klasse"), CODE002(new UnsignedByte(2),
            "2. Klasse");

    /**
     * The default UnsignedByte is replaced in the constructor before any constant can be used.
     */
    public UnsignedByte code = new UnsignedByte();

    public String message;

    @Override
    public void write(ByteBuffer buf) {
        code.value.write(buf);

    }

    private TravelClass(UnsignedByte code, String message2) {
        this.code = code;
        this.message = message2;

    }

    @Override
    public String toString() {
        return new ToStringBuilder(this, PrintStyle.STYLE).append("code", code.getValue())
                .append("msg", message).toString();
    }
}
