package app.card.directory;

import app.encoding.PrintStyle;
import app.encoding.tlv.Encodable;
import app.encoding.tlv.Tlv;
import app.encoding.tlv.TlvTag;
import protocol.fields.WrappedUnsignedByte;

import java.util.Objects;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Statischer Teil des Applikationslogbuchs: die Sequenznummer.
 */
public final class AppSequenceNumber implements Encodable {
    public static final TlvTag TAG = TlvTag.of("86");

    public WrappedUnsignedByte sequenceNumber = new WrappedUnsignedByte();

    @Override
    public Tlv toTlv() {
        // Written in the order CardApplication.parse reads them.
        return Tlv.create(TAG, sequenceNumber);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        AppSequenceNumber other = (AppSequenceNumber) obj;
        return Objects.equals(sequenceNumber, other.sequenceNumber);
    }

    @Override
    public int hashCode() {
        return Objects.hash(sequenceNumber);
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this, PrintStyle.STYLE)
                .append("Sequenznummer", sequenceNumber).toString();
    }
}
