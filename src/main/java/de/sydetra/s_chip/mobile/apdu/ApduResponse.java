package de.sydetra.s_chip.mobile.apdu;

/**
 * One answer of the card: the bytes it sent (data and status word) under the tag of the command
 * that asked for them. A failed exchange is a response whose tag is the error status (994..999)
 * and whose bytes are the report text.
 */
public final class ApduResponse {
    final int tag;
    final byte[] bytes;

    ApduResponse(int tag, byte[] bytes) {
        this.tag = tag;
        this.bytes = bytes;
    }
}
