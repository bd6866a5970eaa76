package app.encoding.tlv;

import java.nio.ByteBuffer;
import java.util.Arrays;

import de.sydetra.s_chip.common.util.codec.HexCodec;

/**
 * The tag of a BER-TLV, one or more bytes; equal by its bytes.
 */
public final class TlvTag {

    private final byte[] bytes;

    private TlvTag(byte[] bytes) {
        this.bytes = bytes;
    }

    /** "e8" and "E8" give the same tag. */
    public static TlvTag of(String hex) {
        return new TlvTag(HexCodec.decode(hex));
    }

    /** Reads a tag: one byte, or more when its low five bits are all set (each further byte with 0x80 set is followed by another). */
    static TlvTag read(ByteBuffer buffer) {
        int start = buffer.position();
        byte b = buffer.get();
        if ((b & 0x1f) == 0x1f) {
            do {
                b = buffer.get();
            } while ((b & 0x80) != 0);
        }
        byte[] bytes = new byte[buffer.position() - start];
        buffer.position(start);
        buffer.get(bytes);
        return new TlvTag(bytes);
    }

    /** A constructed tag (0x20 set in its first byte) holds further TLVs as its value. */
    boolean isConstructed() {
        return (bytes[0] & 0x20) != 0;
    }

    void write(ByteBuffer buffer) {
        buffer.put(bytes);
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof TlvTag && Arrays.equals(bytes, ((TlvTag) obj).bytes);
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
