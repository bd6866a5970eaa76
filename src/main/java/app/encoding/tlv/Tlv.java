package app.encoding.tlv;

import java.nio.ByteBuffer;
import java.util.Arrays;

import app.encoding.BinaryWritable;
import de.sydetra.s_chip.common.util.codec.HexCodec;

/**
 * One BER-TLV: tag, length and value. A constructed TLV also holds the TLVs of its value as
 * children. Lengths take the short form or the 81 and 82 forms, so a value holds at most 0xFFFF
 * bytes.
 */
public final class Tlv implements BinaryWritable {

    /** The length of the value. */
    public static final class Length {
        public final int value;

        Length(int value) {
            this.value = value;
        }
    }

    public final TlvTag tag;
    public final Length length;
    public final byte[] value;
    /** The TLVs in the value of a constructed TLV; empty for a primitive one. */
    public final TlvContainer children = new TlvContainer();

    public Tlv(TlvTag tag, byte[] value) {
        this.tag = tag;
        this.value = value;
        this.length = new Length(value.length);
        if (tag.isConstructed()) {
            ByteBuffer buffer = ByteBuffer.wrap(value);
            while (skipPadding(buffer)) {
                children.tlvList.add(parse(buffer, null));
            }
        }
    }

    /** A TLV whose value is the given values written one after another. */
    public static Tlv create(TlvTag tag, BinaryWritable... values) {
        ByteBuffer buffer = ByteBuffer.allocate(0xFFFF);
        for (BinaryWritable value : values) {
            value.write(buffer);
        }
        return new Tlv(tag, Arrays.copyOf(buffer.array(), buffer.position()));
    }

    /** A constructed TLV holding the TLVs of the given elements, in order. */
    public static Tlv build(TlvTag tag, Encodable... elements) {
        Tlv[] tlvs = new Tlv[elements.length];
        for (int i = 0; i < elements.length; i++) {
            tlvs[i] = elements[i].toTlv();
        }
        return create(tag, tlvs);
    }

    /**
     * Reads the next TLV from the buffer, skipping 00 and FF padding before it. The callers check
     * its tag against the one they expect.
     */
    public static Tlv parse(ByteBuffer buffer, TlvTag expected) {
        if (!skipPadding(buffer)) {
            throw new IllegalArgumentException("No TLV left in buffer, expected tag [" + expected + "].");
        }
        TlvTag tag = TlvTag.read(buffer);
        int length = buffer.get() & 0xff;
        if (length == 0x81) {
            length = buffer.get() & 0xff;
        } else if (length == 0x82) {
            length = buffer.getShort() & 0xffff;
        } else if (length > 0x7f) {
            throw new IllegalArgumentException("Unsupported length form " + Integer.toHexString(length) + " for tag [" + tag + "].");
        }
        byte[] value = new byte[length];
        buffer.get(value);
        return new Tlv(tag, value);
    }

    private static boolean skipPadding(ByteBuffer buffer) {
        while (buffer.hasRemaining()) {
            byte b = buffer.get(buffer.position());
            if (b != 0x00 && b != (byte) 0xff) {
                return true;
            }
            buffer.get();
        }
        return false;
    }

    /** Tag, length and value as stored. */
    public byte[] toBytes() {
        ByteBuffer buffer = ByteBuffer.allocate(value.length + 8);
        write(buffer);
        return Arrays.copyOf(buffer.array(), buffer.position());
    }

    @Override
    public void write(ByteBuffer buffer) {
        tag.write(buffer);
        if (value.length > 0xff) {
            buffer.put((byte) 0x82).putShort((short) value.length);
        } else if (value.length > 0x7f) {
            buffer.put((byte) 0x81).put((byte) value.length);
        } else {
            buffer.put((byte) value.length);
        }
        buffer.put(value);
    }

    @Override
    public String toString() {
        return tag + ":" + HexCodec.encode(value);
    }
}
