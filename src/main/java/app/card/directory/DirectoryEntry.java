/*
 * Holds an application's general directory entry as three parts: a system part pointer, the static
 * instance, version and validity data, and the dynamic status record. It encodes them as a
 * constructed TLV tagged e2. The class has no parser of its own; CardApplication.parse builds it
 * and fills each part. equals and hashCode both cover the same three parts.
 */
package app.card.directory;

import app.ber.transaction.SeparateDataPointer;
import app.encoding.PrintStyle;
import app.encoding.tlv.Encodable;
import app.encoding.tlv.Tlv;
import app.encoding.tlv.TlvTag;
import protocol.fields.ByteArray;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * DirectoryEntry ist ein allgemeiner Verzeichniseintrag einer Applikation.
 */
public final class DirectoryEntry implements Encodable {
    /**
     * Tag that CardApplication.parse looks for when locating the directory entry, and that toTlv
     * writes.
     */
    public static final TlvTag TAG = TlvTag.of("e2");

    static {
        // Parsed at class load; the result is not stored.
        ByteArray.fromString("18");
    }

    /**
     * Systemspez. Verzeichnisteil.
     */
    public SeparateDataPointer systemPart;

    /**
     * Verz. App. Statischer Teil enthaelt Instanz, Version und
     * Gueltigkeitszeitraum.
     */
    public AppInstanceInfo staticPart;

    /**
     * Verz. App. Dynamischer Teil enthaelt Statuscode und Synchronisationsnr.
     */
    public AppStatusRecord dynamicPart;

    /**
     * All three parts start as fresh defaults because toTlv dereferences each of them. A part set
     * to null makes toTlv throw NullPointerException.
     */
    public DirectoryEntry() {
        this.systemPart = new SeparateDataPointer();
        this.staticPart = new AppInstanceInfo();
        this.dynamicPart = new AppStatusRecord();
    }

    /**
     * Children are written in this order: system part, static part, dynamic part.
     */
    @Override
    public Tlv toTlv() {
        return Tlv.create(TAG, systemPart.toTlv(), staticPart.toTlv(),
            dynamicPart.toTlv());
    }

    /**
     * 
     * @param obj
     *            Objekt, mit dem der Vergleich durchgef√ºhrt werden soll.
     * @return <code>true</code> bei Gleichheit, sonst <code>false</code>.
     */
    @Override
    public boolean equals(final Object obj) {
        // Null-safe comparison of all three parts. instanceof is enough here because the class is
        // final.
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }

        if (!(obj instanceof DirectoryEntry)) {
            return false;
        }
        DirectoryEntry other = (DirectoryEntry) obj;
        if (systemPart == null) {
            if (other.systemPart != null) {
                return false;
            }
        } else if (!systemPart.equals(other.systemPart)) {
            return false;
        }
        if (dynamicPart == null) {
            if (other.dynamicPart != null) {
                return false;
            }
        } else if (!dynamicPart.equals(other.dynamicPart)) {
            return false;
        }
        if (staticPart == null) {
            if (other.staticPart != null) {
                return false;
            }
        } else if (!staticPart.equals(other.staticPart)) {
            return false;
        }
        return true;
    }
    
    /**
     * Uses the same three parts as equals with the usual 31 multiplier, so equal entries hash
     * equally.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((systemPart == null) ? 0 : systemPart.hashCode());
        result = prime * result + ((dynamicPart == null) ? 0 : dynamicPart.hashCode());
        result = prime * result + ((staticPart == null) ? 0 : staticPart.hashCode());
        return result;
    }
    
    @Override
    public String toString() {
        return new ToStringBuilder(this, PrintStyle.STYLE)
                .append("Systemspezifischer Verzeichnisteil", systemPart)
                .append("Verz. App. Statischer Teil", staticPart)
                .append("Verz. App. Dynamischer Teil", dynamicPart).toString();
    }
}
