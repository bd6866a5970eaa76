package protocol.fields;

import java.nio.ByteBuffer;

/**
 * A field holding one IntegerField.
 */
public final class WrappedIntegerField extends Wrapped<IntegerField> {

    public WrappedIntegerField() {
        this(new IntegerField());
    }

    public WrappedIntegerField(IntegerField value) {
        super(value);
    }

    public static WrappedIntegerField parse(ByteBuffer buffer) {
        return new WrappedIntegerField(IntegerField.parse(buffer));
    }
}
