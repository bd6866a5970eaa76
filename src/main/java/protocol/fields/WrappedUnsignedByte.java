package protocol.fields;

import java.nio.ByteBuffer;

/**
 * A field holding one UnsignedByte.
 */
public final class WrappedUnsignedByte extends Wrapped<UnsignedByte> {

    public WrappedUnsignedByte() {
        this(new UnsignedByte());
    }

    public WrappedUnsignedByte(UnsignedByte value) {
        super(value);
    }

    public static WrappedUnsignedByte parse(ByteBuffer buffer) {
        return new WrappedUnsignedByte(UnsignedByte.parse(buffer));
    }
}
