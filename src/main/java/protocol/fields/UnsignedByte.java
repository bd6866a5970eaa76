package protocol.fields;

import java.nio.ByteBuffer;

import app.encoding.BinaryWritable;

/**
 * An unsigned byte, 0 to 255; equal by value.
 */
public final class UnsignedByte implements BinaryWritable {

    public final ByteArray value = new ByteArray(1);

    public UnsignedByte() {
    }

    public UnsignedByte(int value) {
        this.value.bytes[0] = (byte) value;
    }

    public static UnsignedByte parse(ByteBuffer buffer) {
        UnsignedByte read = new UnsignedByte();
        buffer.get(read.value.bytes);
        return read;
    }

    public int getValue() {
        return value.bytes[0] & 0xff;
    }

    @Override
    public void write(ByteBuffer buffer) {
        value.write(buffer);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof UnsignedByte && value.equals(((UnsignedByte) obj).value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return String.valueOf(getValue());
    }
}
