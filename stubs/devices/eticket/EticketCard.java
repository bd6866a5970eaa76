package devices.eticket;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Stand-in for the contactless e-ticket card (a device). It holds the card's contents as BER-TLV
 * bytes (the applications directory E0 and the records E8) and answers APDUs the way the card
 * does:
 * <ul>
 * <li>SELECT (INS A4) by name of the ticket application: 9000, another name 6A82;</li>
 * <li>GET DATA (INS CA) with the data field tag and record pointer, e.g. E0 00, or E8 05 for the
 * record whose pointer (its first C0 inside) is 05: the stored TLV, 6A88 when the card holds no
 * such object, 6985 before the application is selected. A command with the chaining bit set
 * (CLA 10) answers the first part of the object, as much as the card's I/O buffer holds; the
 * closing command (CLA 00) answers the rest;</li>
 * <li>anything else: 6D00, a command shorter than a header 6700.</li>
 * </ul>
 */
public final class EticketCard {

    /** Name (AID) of the ticket application. */
    private static final byte[] AID = {(byte) 0xD2, 0x76, 0x00, 0x01, 0x35, 0x4B, 0x41, 0x4E, 0x4D, 0x30, 0x31, 0x00};
    private static final int IO_BUFFER = 0x80;

    private final byte[] contents;
    private boolean selected;
    /** Bytes of the object already sent in the current chain. */
    private int sent;

    public EticketCard(byte[] contents) {
        this.contents = contents;
    }

    public byte[] transceive(byte[] apdu) {
        if (apdu.length < 4) {
            return status(0x6700);
        }
        int ins = apdu[1] & 0xff;
        if (ins == 0xA4) {
            int lc = apdu.length > 4 ? apdu[4] & 0xff : 0;
            selected = apdu.length >= 5 + lc && Arrays.equals(AID, Arrays.copyOfRange(apdu, 5, 5 + lc));
            return status(selected ? 0x9000 : 0x6A82);
        }
        if (ins != 0xCA) {
            return status(0x6D00);
        }
        if (!selected) {
            return status(0x6985);
        }
        byte[] object = apdu.length < 7 ? null : find(apdu[5] & 0xff, apdu[6] & 0xff);
        if (object == null) {
            return status(0x6A88);
        }
        boolean chained = (apdu[0] & 0x10) != 0;
        int from = chained ? 0 : sent;
        int to = chained ? Math.min(object.length, IO_BUFFER) : object.length;
        sent = chained ? to : 0;
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        answer.write(object, from, to - from);
        answer.write(0x90);
        answer.write(0x00);
        return answer.toByteArray();
    }

    /** The stored top-level TLV with the tag whose pointer is the given one. */
    private byte[] find(int tag, int pointer) {
        ByteBuffer buffer = ByteBuffer.wrap(contents);
        while (buffer.hasRemaining()) {
            int start = buffer.position();
            int objectTag = buffer.get() & 0xff;
            int length = length(buffer);
            int valueStart = buffer.position();
            buffer.position(valueStart + length);
            if (objectTag == tag && pointer == pointer(ByteBuffer.wrap(contents, valueStart, length))) {
                return Arrays.copyOfRange(contents, start, valueStart + length);
            }
        }
        return null;
    }

    /** The first byte of the first C0 in the value, searched depth first; -1 if there is none. */
    private static int pointer(ByteBuffer value) {
        while (value.hasRemaining()) {
            int tag = value.get() & 0xff;
            int length = length(value);
            int end = value.position() + length;
            if (tag == 0xC0) {
                return length > 0 ? value.get() & 0xff : -1;
            }
            if ((tag & 0x20) != 0) {
                int found = pointer(ByteBuffer.wrap(value.array(), value.position(), length));
                if (found >= 0) {
                    return found;
                }
            }
            value.position(end);
        }
        return -1;
    }

    private static int length(ByteBuffer buffer) {
        int first = buffer.get() & 0xff;
        if (first == 0x81) {
            return buffer.get() & 0xff;
        }
        if (first == 0x82) {
            return buffer.getShort() & 0xffff;
        }
        return first;
    }

    private static byte[] status(int word) {
        return new byte[] {(byte) (word >> 8), (byte) word};
    }
}
