/*
 * Holds an ordered list of pointers to separate data parts and encodes them back to back as the
 * value of a TLV tagged 90. The list reference is final but its contents are mutable, and
 * CardApplication.parse appends one pointer per slice of the value.
 */
package app.card.directory;

import app.encoding.PrintStyle;
import app.encoding.tlv.Encodable;
import app.encoding.tlv.Tlv;
import app.encoding.tlv.TlvTag;
import protocol.fields.ByteArray;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * PRIORITAETEN.
 */
public final class Priorities implements Encodable {
    public static final TlvTag TAG = TlvTag.of("90");

    /** Zeiger auf separate Datenteile. */
    public final List<ByteArray> entries;

    public Priorities() {
        this.entries = new ArrayList<>();
    }

    @Override
    public Tlv toTlv() {
        // Entries are passed in list order, with no separators or counts between them.
        return Tlv.create(TAG, entries.toArray(new ByteArray[0]));
    }

    /**
     * 
     * @param obj
     *            Objekt, mit dem der Vergleich durchgef√ºhrt werden soll.
     * @return <code>true</code> bei Gleichheit, sonst <code>false</code>.
     */
    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }

        // Equality is list equality: the same pointers in the same order.
        if (!(obj instanceof Priorities)) {
            return false;
        }
        Priorities other = (Priorities) obj;
        if (entries == null) {
            if (other.entries != null) {
                return false;
            }
        } else if (!entries.equals(other.entries)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((entries == null) ? 0 : entries.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // Adds one labelled line per pointer, in list order.
        ToStringBuilder builder = new ToStringBuilder(this, PrintStyle.STYLE);

        for (ByteArray ba : entries) {
            builder.append("Zeiger auf separaten Datenteil", ba);
        }

        return builder.toString();
    }
}
