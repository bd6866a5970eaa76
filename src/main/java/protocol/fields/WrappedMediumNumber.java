package protocol.fields;

import java.nio.ByteBuffer;

/**
 * A field holding one MediumNumber.
 */
public final class WrappedMediumNumber extends Wrapped<MediumNumber> {

    public WrappedMediumNumber() {
        this(new MediumNumber());
    }

    public WrappedMediumNumber(MediumNumber value) {
        super(value);
    }

    public static WrappedMediumNumber parse(ByteBuffer buffer) {
        return new WrappedMediumNumber(MediumNumber.parse(buffer));
    }
}
