package protocol.fields;

import java.nio.ByteBuffer;

/**
 * An unsigned big-endian number of 4 bytes.
 */
public final class IntegerField extends UnsignedNumber {

    public IntegerField() {
        super(4);
    }

    public static IntegerField parse(ByteBuffer buffer) {
        IntegerField read = new IntegerField();
        buffer.get(read.data.bytes);
        return read;
    }

    public long getValue() {
        return data.toUnsigned();
    }
}
