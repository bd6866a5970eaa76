package app.card.directory;

import app.encoding.PrintStyle;
import app.encoding.tlv.Encodable;
import app.encoding.tlv.Tlv;
import app.encoding.tlv.TlvTag;
import app.model.vdv.AppInstance;
import protocol.fields.ByteField;
import protocol.fields.VersionField;

import java.util.Objects;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Verz. App. Statischer Teil: Applikationsinstanz, Version und Gueltigkeitszeitraum.
 */
public final class AppInstanceInfo implements Encodable {
    public static final TlvTag TAG = TlvTag.of("81");

    public AppInstance instanceId = new AppInstance();
    public VersionField appVersion = new VersionField();
    public ByteField validFrom = new ByteField();
    public ByteField validTo = new ByteField();

    @Override
    public Tlv toTlv() {
        // Written in the order CardApplication.parse reads them.
        return Tlv.create(TAG, instanceId, appVersion, validFrom, validTo);
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        AppInstanceInfo other = (AppInstanceInfo) obj;
        return Objects.equals(instanceId, other.instanceId)
                && Objects.equals(appVersion, other.appVersion)
                && Objects.equals(validFrom, other.validFrom)
                && Objects.equals(validTo, other.validTo);
    }

    @Override
    public int hashCode() {
        return Objects.hash(instanceId, appVersion, validFrom, validTo);
    }

    @Override
    public String toString() {
        return new ToStringBuilder(this, PrintStyle.STYLE)
                .append("Applikationsinstanz", instanceId)
                .append("Version", appVersion)
                .append("Gueltigkeitsbeginn", validFrom)
                .append("Gueltigkeitsende", validTo).toString();
    }
}
