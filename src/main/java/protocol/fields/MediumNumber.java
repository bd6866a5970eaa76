package protocol.fields;

import java.nio.ByteBuffer;

/**
 * An unsigned big-endian number of 3 bytes.
 */
public final class MediumNumber extends UnsignedNumber {

    public MediumNumber() {
        super(3);
    }

    public static MediumNumber parse(ByteBuffer buffer) {
        MediumNumber read = new MediumNumber();
        buffer.get(read.data.bytes);
        return read;
    }

    public int getValue() {
        return (int) data.toUnsigned();
    }
}
