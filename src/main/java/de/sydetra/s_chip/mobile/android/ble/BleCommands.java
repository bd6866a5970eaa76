package de.sydetra.s_chip.mobile.android.ble;

import de.sydetra.s_chip.common.util.codec.HexCodec;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The reader commands that BleService writes, in order, to read the purse card: power the card,
 * select the purse application, read its balance, its last payment and its identifier, and power
 * it off. Each command is a frame (type, length, APDU) written in chunks of at most 20 bytes, the
 * payload of one characteristic write.
 */
final class BleCommands {
    static final int CHUNK_SIZE = 20;
    static final List<byte[]> firstCommand = new ArrayList<byte[]>();
    static final List<byte[]> secondCommand = new ArrayList<byte[]>();
    static final List<byte[]> thirdCommand = new ArrayList<byte[]>();
    static final List<byte[]> fourthCommand = new ArrayList<byte[]>();
    static final List<byte[]> fifthCommand = new ArrayList<byte[]>();
    static final List<byte[]> sixthCommand = new ArrayList<byte[]>();

    private BleCommands() {
    }

    static synchronized void init() {
        if (!firstCommand.isEmpty()) return;
        chunk(firstCommand, frame(0x01, ""));
        chunk(secondCommand, frame(0x03, "00A4040C09D27600002545500200"));
        chunk(thirdCommand, frame(0x03, "00B201C400"));
        chunk(fourthCommand, frame(0x03, "00B2FFA400"));
        chunk(fifthCommand, frame(0x03, "00B201BC00"));
        chunk(sixthCommand, frame(0x02, ""));
    }

    private static byte[] frame(int type, String apdu) {
        byte[] payload = HexCodec.decode(apdu);
        byte[] frame = new byte[2 + payload.length];
        frame[0] = (byte) type;
        frame[1] = (byte) payload.length;
        System.arraycopy(payload, 0, frame, 2, payload.length);
        return frame;
    }

    private static void chunk(List<byte[]> command, byte[] frame) {
        for (int from = 0; from < frame.length; from += CHUNK_SIZE) {
            command.add(Arrays.copyOfRange(frame, from, Math.min(frame.length, from + CHUNK_SIZE)));
        }
    }
}
