package app.card.directory;

import app.encoding.PrintStyle;
import app.encoding.tlv.Encodable;
import app.encoding.tlv.Tlv;
import app.encoding.tlv.TlvTag;
import protocol.fields.WrappedUnsignedByte;
import transit.codes.MediumStatus;

import java.util.Objects;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Verz. WES Dynamischer Teil: Status und Synchronisationsnummer.
 */
public final class WesStatus implements Encodable {
    public static final TlvTag TAG = TlvTag.of("88");

    public MediumStatus wesStatus = MediumStatus.CODE000;
    public WrappedUnsignedByte syncNumber = new WrappedUnsignedByte();

    @Override
    public Tlv toTlv() {
        // Written in the order CardApplication.parse reads them.
        return Tlv.create(TAG, wesStatus, syncNumber);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        WesStatus other = (WesStatus) obj;
        return Objects.equals(wesStatus, other.wesStatus)
                && Objects.equals(syncNumber, other.syncNumber);
    }

    @Override
    public int hashCode() {
        return Objects.hash(wesStatus, syncNumber);
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this, PrintStyle.STYLE)
                .append("Status", wesStatus)
                .append("Synchronisationsnummer", syncNumber).toString();
    }
}
