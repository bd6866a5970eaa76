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
 * Verz. App. Dynamischer Teil: Statuscode und Synchronisationsnummer.
 */
public final class AppStatusRecord implements Encodable {
    public static final TlvTag TAG = TlvTag.of("82");

    public MediumStatus statusCode = MediumStatus.CODE000;
    public WrappedUnsignedByte syncNumber = new WrappedUnsignedByte();

    @Override
    public Tlv toTlv() {
        // Written in the order CardApplication.parse reads them.
        return Tlv.create(TAG, statusCode, syncNumber);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        AppStatusRecord other = (AppStatusRecord) obj;
        return Objects.equals(statusCode, other.statusCode)
                && Objects.equals(syncNumber, other.syncNumber);
    }

    @Override
    public int hashCode() {
        return Objects.hash(statusCode, syncNumber);
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this, PrintStyle.STYLE)
                .append("Statuscode", statusCode)
                .append("Synchronisationsnummer", syncNumber).toString();
    }
}
