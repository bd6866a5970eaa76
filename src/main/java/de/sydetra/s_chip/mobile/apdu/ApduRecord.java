package de.sydetra.s_chip.mobile.apdu;

/**
 * A record read from the card: the data of one successful response (status word removed) under
 * the tag of its command.
 */
public class ApduRecord {
    final int tag;
    final String name;
    final byte[] data;

    ApduRecord(int tag, String name, byte[] data) {
        this.tag = tag;
        this.name = name;
        this.data = data;
    }
}
