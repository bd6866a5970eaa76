package app.card.directory;

import app.ber.transaction.SeparateDataPointer;
import app.encoding.PrintStyle;
import app.encoding.tlv.Encodable;
import app.encoding.tlv.Tlv;
import app.encoding.tlv.TlvTag;

import java.util.Objects;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Verzeichniseintrag Kundendaten; er traegt nur den systemspezifischen Teil.
 */
public final class SystemDirectoryPart implements Encodable {
    public static final TlvTag TAG = TlvTag.of("e4");

    public SeparateDataPointer systemPart = new SeparateDataPointer();

    @Override
    public Tlv toTlv() {
        // CardApplication.parse finds the parts by tag.
        return Tlv.build(TAG, systemPart);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        SystemDirectoryPart other = (SystemDirectoryPart) obj;
        return Objects.equals(systemPart, other.systemPart);
    }

    @Override
    public int hashCode() {
        return Objects.hash(systemPart);
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this, PrintStyle.STYLE)
                .append("Systemspezifischer Verzeichnisteil", systemPart).toString();
    }
}
