/*
 * Maps each direction of travel to an UnsignedByte code and a bilingual label; write puts only the
 * code into a buffer, and toString shows both the code and the label.
 */
package transit.codes;

import java.nio.ByteBuffer;

import org.apache.commons.lang.builder.ToStringBuilder;

import app.encoding.BinaryWritable;
import app.encoding.PrintStyle;
import protocol.fields.UnsignedByte;

public enum Direction implements BinaryWritable {

    CODE000(new UnsignedByte(0), "Ausw\u00e4rts (Outwards)."), CODE001(new UnsignedByte(1), "Einw\u00e4rts (Inbound)."), CODE002(
            new UnsignedByte(2), "Hin (Go)."), CODE003(new UnsignedByte(3), "R\u00fcck (Return)."), CODE004(
            new UnsignedByte(4), "Hin/R\u00fcck (Go/Return)");

    /**
     * The default UnsignedByte is built before the constructor body runs and is then replaced by
     * the constant's own code, so write never sees it.
     */
    public UnsignedByte code = new UnsignedByte();

    public String message;

    @Override
    public void write(ByteBuffer buf) {
        code.value.write(buf);
    }

    private Direction(UnsignedByte code, String message2) {
        this.code = code;
        this.message = message2;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this, PrintStyle.STYLE).append("code", code.getValue())
                .append("msg", message).toString();
    }

}
