package protocol.fields;

import java.nio.ByteBuffer;
import java.util.Arrays;

import app.encoding.BinaryWritable;
import de.sydetra.s_chip.common.util.codec.HexCodec;

/**
 * A fixed number of bytes, written as they are; equal by content.
 */
public final class ByteArray implements BinaryWritable {

    public final byte[] bytes;

    public ByteArray(int length) {
        this.bytes = new byte[length];
    }

    /** The bytes of a hex text, e.g. "18" gives the one byte 0x18. */
    public static ByteArray fromString(String hex) {
        byte[] decoded = HexCodec.decode(hex);
        ByteArray array = new ByteArray(decoded.length);
        System.arraycopy(decoded, 0, array.bytes, 0, decoded.length);
        return array;
    }

    /** The bytes as an unsigned big-endian number. */
    long toUnsigned() {
        long value = 0;
        for (byte b : bytes) {
            value = (value << 8) | (b & 0xff);
        }
        return value;
    }

    @Override
    public void write(ByteBuffer buffer) {
        buffer.put(bytes);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof ByteArray && Arrays.equals(bytes, ((ByteArray) obj).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    @Override
    public String toString() {
        return HexCodec.encode(bytes);
    }
}
