package protocol.fields;

import java.nio.ByteBuffer;

import app.encoding.BinaryWritable;

/**
 * A named field holding one number; written as that number, equal by class and number.
 */
abstract class Wrapped<T extends BinaryWritable> implements BinaryWritable {

    public final T value;

    Wrapped(T value) {
        this.value = value;
    }

    @Override
    public void write(ByteBuffer buffer) {
        value.write(buffer);
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && getClass() == obj.getClass() && value.equals(((Wrapped<?>) obj).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value.toString();
    }
}
