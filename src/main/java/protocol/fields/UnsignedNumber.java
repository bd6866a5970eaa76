package protocol.fields;

import java.nio.ByteBuffer;

import app.encoding.BinaryWritable;

/**
 * An unsigned big-endian number of a fixed width, held as its bytes; equal by class and bytes.
 */
abstract class UnsignedNumber implements BinaryWritable {

    public final ByteArray data;

    UnsignedNumber(int width) {
        this.data = new ByteArray(width);
    }

    @Override
    public void write(ByteBuffer buffer) {
        data.write(buffer);
    }

    @Override
    public boolean equals(Object obj) {
        return obj != null && getClass() == obj.getClass() && data.equals(((UnsignedNumber) obj).data);
    }

    @Override
    public int hashCode() {
        return data.hashCode();
    }

    @Override
    public String toString() {
        return String.valueOf(data.toUnsigned());
    }
}
