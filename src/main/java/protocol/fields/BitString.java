package protocol.fields;

import java.nio.ByteBuffer;
import java.util.Arrays;

import app.encoding.BinaryWritable;
import de.sydetra.s_chip.common.util.codec.HexCodec;

/**
 * A string of bits held in whole bytes, e.g. 8 bits in one byte.
 */
public final class BitString implements BinaryWritable {

    /** Number of bits. */
    public final int length;
    public final byte[] bytes;

    public BitString(int length) {
        this.length = length;
        this.bytes = new byte[(length + 7) / 8];
    }

    public void read(ByteBuffer buffer) {
        buffer.get(bytes);
    }

    @Override
    public void write(ByteBuffer buffer) {
        buffer.put(bytes);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof BitString && length == ((BitString) obj).length && Arrays.equals(bytes, ((BitString) obj).bytes);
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
