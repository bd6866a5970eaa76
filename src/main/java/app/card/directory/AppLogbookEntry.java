package app.card.directory;

import app.ber.transaction.SeparateDataPointer;
import app.encoding.PrintStyle;
import app.encoding.tlv.Encodable;
import app.encoding.tlv.Tlv;
import app.encoding.tlv.TlvTag;

import java.util.Objects;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Verzeichniseintrag Applikationslogbuch.
 */
public final class AppLogbookEntry implements Encodable {
    public static final TlvTag TAG = TlvTag.of("e3");

    public SeparateDataPointer systemPart = new SeparateDataPointer();
    public AppSequenceNumber logbookStaticPart = new AppSequenceNumber();

    @Override
    public Tlv toTlv() {
        // CardApplication.parse finds the parts by tag.
        return Tlv.build(TAG, systemPart, logbookStaticPart);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        AppLogbookEntry other = (AppLogbookEntry) obj;
        return Objects.equals(systemPart, other.systemPart)
                && Objects.equals(logbookStaticPart, other.logbookStaticPart);
    }

    @Override
    public int hashCode() {
        return Objects.hash(systemPart, logbookStaticPart);
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this, PrintStyle.STYLE)
                .append("Systemspezifischer Verzeichnisteil", systemPart)
                .append("Statischer Teil", logbookStaticPart).toString();
    }
}
