/*
 * Models the last-transaction record as a transaction type code plus a data pointer. It is encoded
 * as a primitive TLV tagged c3 whose value is the type followed directly by the pointer bytes.
 * CardApplication.parse reads the two fields in that same order.
 */
package app.card.directory;

import app.encoding.PrintStyle;
import app.encoding.tlv.Encodable;
import app.encoding.tlv.Tlv;
import app.encoding.tlv.TlvTag;
import protocol.fields.ByteArray;
import transit.codes.TransactionType;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Last Transaction TLV.
 */
public final class LastTransaction implements Encodable {
    public static final TlvTag TAG = TlvTag.of("c3");

    /** Transaktionstyp. */
    public TransactionType transactionType;

    /** Zeiger auf separaten Datenteil. */
    public final ByteArray dataPointer;

    /**
     * dataPointer is final, so parsing copies bytes into its array instead of replacing the
     * object. The transaction type starts at CODE000.
     */
    public LastTransaction() {
        this.transactionType = TransactionType.CODE000;
        this.dataPointer = new ByteArray(1);
    }

    @Override
    public Tlv toTlv() {
        // The value is the transaction type immediately followed by the pointer, with no inner
        // tags.
        return Tlv.create(TAG, transactionType, dataPointer);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Requires the exact same class; because the class is final this matches an instanceof
        // test.
        if (getClass() != obj.getClass()) {
            return false;
        }
        LastTransaction other = (LastTransaction) obj;
        if (transactionType == null) {
            if (other.transactionType != null) {
                return false;
            }
        } else if (!transactionType.equals(other.transactionType)) {
            return false;
        }
        if (dataPointer == null) {
            if (other.dataPointer != null) {
                return false;
            }
        } else if (!dataPointer.equals(other.dataPointer)) {
            return false;
        }
        return true;
    }

    /**
     * Hashes the same two fields as equals, with a null field contributing 0.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((transactionType == null) ? 0 : transactionType.hashCode());
        result = prime * result + ((dataPointer == null) ? 0 : dataPointer.hashCode());
        return result;
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this, PrintStyle.STYLE)
                .append("Transaktionstyp CODE", transactionType)
                .append("Zeiger auf separaten Datenteil", dataPointer).toString();
    }
}
