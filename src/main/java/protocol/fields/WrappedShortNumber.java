package protocol.fields;

import java.nio.ByteBuffer;

/**
 * A field holding one ShortNumber.
 */
public final class WrappedShortNumber extends Wrapped<ShortNumber> {

    public WrappedShortNumber() {
        this(new ShortNumber());
    }

    public WrappedShortNumber(ShortNumber value) {
        super(value);
    }

    public static WrappedShortNumber parse(ByteBuffer buffer) {
        return new WrappedShortNumber(ShortNumber.parse(buffer));
    }
}
