/*
 * Holds a one-byte pointer to a separate data part, tag C0. fromTlv finds the element in a
 * container, checks its tag and copies one value byte into a fixed 1-byte array. intValue2 reads
 * that byte as an unsigned number, and toTlv writes the byte back under C0.
 */
package app.ber.transaction;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import app.util.LogHelper;
import app.encoding.PrintStyle;
import app.encoding.tlv.Encodable;
import app.encoding.tlv.Tlv;
import app.encoding.tlv.TlvContainer;
import app.encoding.tlv.TlvTag;
import protocol.fields.ByteArray;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Zeiger auf separaten Datenteil (Pointer to Separate Data Part), TLV tag 'C0'.
 */
public final class SeparateDataPointer implements Encodable {
    /**
     * Tag looked up by fromTlv and written by toTlv. DirectoryEntry.fromTlv also reaches this tag
     * through fromTlv.
     */
    public static final TlvTag TAG = TlvTag.of("C0");
    /**
     * Final, with a length of exactly 1. That length fixes how many value bytes fromTlv consumes.
     */
    public final ByteArray separateDataPart = new ByteArray(1);

    public SeparateDataPointer() {}

    /**
     * Create instance from a tlv list.
     */
    public static SeparateDataPointer fromTlv(TlvContainer tlvList) {
        // Missing C0 or a mismatched tag ends in IllegalArgumentException before any bytes are
        // read.
        Tlv tlv = tlvList.get(TAG);
        if (tlv == null) {
            throw new IllegalArgumentException(LogHelper.finishMessage(LogHelper.startMessageWithList(
                    "Cannot create instance. Given TLV list[", tlvList, "] does not contain tag ["), TAG, "]."));
        }
        if (!TAG.equals(tlv.tag)) {
            throw new IllegalArgumentException(LogHelper.finishMessage(LogHelper.startMessage("Cannot create instance. Given tag[")
                    .append(tlv.tag).append("] is not ["), TAG, "]."));
        }
        ByteBuffer bucket = ByteBuffer.wrap(tlv.value).order(ByteOrder.BIG_ENDIAN);
        SeparateDataPointer instance = new SeparateDataPointer();
        // The bulk get fills the one-byte array. An empty value throws BufferUnderflowException,
        // and extra value bytes are ignored.
        bucket.get(instance.separateDataPart.bytes);
        return instance;
    }

    /**
     * Returns the value of this {@code separateDataPart} as an int.
     * @return this {@code separateDataPart} as an int.
     */
    public int intValue2() {
        // BigInteger reads the bytes as an unsigned big-endian number. For example, 0x05 gives 5
        // and 0xFF gives 255.
        return new BigInteger(1, this.separateDataPart.bytes).intValue();
    }

    @Override
    public Tlv toTlv() {
        // Writes the single byte back, so a parsed pointer re-encodes to a one-byte value.
        return Tlv.create(TAG, separateDataPart);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        SeparateDataPointer other = (SeparateDataPointer) obj;
        if (separateDataPart == null) {
            if (other.separateDataPart != null) {
                return false;
            }
        } else if (!separateDataPart.equals(other.separateDataPart)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Built from the same field as equals, so equal pointers hash equally.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((separateDataPart == null) ? 0 : separateDataPart.hashCode());
        return result;
    }

    @Override
    public String toString() {
        ToStringBuilder builder = new ToStringBuilder(this, PrintStyle.STYLE);
        // The German label is for display only.
        builder.append("Zeiger auf separaten Datenteil", separateDataPart);
        return builder.toString();
    }
}
