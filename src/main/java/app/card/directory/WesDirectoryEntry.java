package app.card.directory;

import app.ber.transaction.SeparateDataPointer;
import app.encoding.PrintStyle;
import app.encoding.tlv.Encodable;
import app.encoding.tlv.Tlv;
import app.encoding.tlv.TlvTag;

import java.util.Objects;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Verzeichniseintrag WES.
 */
public final class WesDirectoryEntry implements Encodable {
    public static final TlvTag TAG = TlvTag.of("e5");

    public SeparateDataPointer systemPart = new SeparateDataPointer();
    public WesInfo staticPart = new WesInfo();
    public WesStatus dynamicPart = new WesStatus();

    @Override
    public Tlv toTlv() {
        // CardApplication.parse finds the parts by tag.
        return Tlv.build(TAG, systemPart, staticPart, dynamicPart);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        WesDirectoryEntry other = (WesDirectoryEntry) obj;
        return Objects.equals(systemPart, other.systemPart)
                && Objects.equals(staticPart, other.staticPart)
                && Objects.equals(dynamicPart, other.dynamicPart);
    }

    @Override
    public int hashCode() {
        return Objects.hash(systemPart, staticPart, dynamicPart);
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this, PrintStyle.STYLE)
                .append("Systemspezifischer Verzeichnisteil", systemPart)
                .append("Statischer Teil", staticPart)
                .append("Dynamischer Teil", dynamicPart).toString();
    }
}
