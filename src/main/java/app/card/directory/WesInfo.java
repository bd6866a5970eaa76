package app.card.directory;

import app.encoding.PrintStyle;
import app.encoding.tlv.Encodable;
import app.encoding.tlv.Tlv;
import app.encoding.tlv.TlvTag;
import app.model.vdv.Product;
import app.model.vdv.ValuePair;
import protocol.fields.ByteField;
import protocol.fields.WrappedShortNumber;

import java.util.Objects;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Verz. WES Statischer Teil.
 */
public final class WesInfo implements Encodable {
    public static final TlvTag TAG = TlvTag.of("87");

    public ValuePair wesId = new ValuePair();
    public Product wesProductId = new Product();
    public WrappedShortNumber wesKeyOrgId = new WrappedShortNumber();
    public ByteField validFrom = new ByteField();
    public ByteField validTo = new ByteField();

    @Override
    public Tlv toTlv() {
        // Written in the order CardApplication.parse reads them.
        return Tlv.create(TAG, wesId, wesProductId, wesKeyOrgId, validFrom, validTo);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        WesInfo other = (WesInfo) obj;
        return Objects.equals(wesId, other.wesId)
                && Objects.equals(wesProductId, other.wesProductId)
                && Objects.equals(wesKeyOrgId, other.wesKeyOrgId)
                && Objects.equals(validFrom, other.validFrom)
                && Objects.equals(validTo, other.validTo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(wesId, wesProductId, wesKeyOrgId, validFrom, validTo);
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this, PrintStyle.STYLE)
                .append("WES-ID", wesId)
                .append("WES-Produkt-ID", wesProductId)
                .append("WES-Key-Organisations-ID", wesKeyOrgId)
                .append("Gueltigkeitsbeginn", validFrom)
                .append("Gueltigkeitsende", validTo).toString();
    }
}
