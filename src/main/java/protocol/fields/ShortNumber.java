package protocol.fields;

import java.nio.ByteBuffer;

/**
 * An unsigned big-endian number of 2 bytes.
 */
public final class ShortNumber extends UnsignedNumber {

    public ShortNumber() {
        super(2);
    }

    public static ShortNumber parse(ByteBuffer buffer) {
        ShortNumber read = new ShortNumber();
        buffer.get(read.data.bytes);
        return read;
    }

    public int getValue() {
        return (int) data.toUnsigned();
    }
}
