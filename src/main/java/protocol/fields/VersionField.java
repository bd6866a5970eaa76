package protocol.fields;

import java.nio.ByteBuffer;

import app.encoding.BinaryWritable;

/**
 * A version byte: major version in the high nibble, minor version in the low one.
 */
public final class VersionField implements BinaryWritable {

    public final BitString value = new BitString(8);

    @Override
    public void write(ByteBuffer buffer) {
        value.write(buffer);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof VersionField && value.equals(((VersionField) obj).value);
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
