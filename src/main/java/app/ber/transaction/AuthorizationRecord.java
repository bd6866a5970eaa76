/*
 * Holds the authorization record carried under TLV tag 8d and converts it to and from TLV. fromTlv
 * finds the tag in a container, wraps the value bytes in a big-endian buffer and reads eight
 * fields one after another, with no length prefixes between them. toTlv writes the same fields in
 * the same order, so the two methods must be changed together or a written record will no longer
 * parse. equals and hashCode cover all eight fields, and toString prints them under German labels.
 */
package app.ber.transaction;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import app.model.vdv.Authorization;
import app.model.vdv.Product;
import app.util.LogHelper;
import app.encoding.BinaryWritable;
import app.encoding.PrintStyle;
import app.encoding.tlv.Encodable;
import app.encoding.tlv.Tlv;
import app.encoding.tlv.TlvContainer;
import app.encoding.tlv.TlvTag;
import protocol.fields.ByteArray;
import protocol.fields.WrappedShortNumber;
import protocol.fields.WrappedUnsignedByte;
import transit.codes.MediumStatus;

import org.apache.commons.lang.builder.ToStringBuilder;

/**
 * Berechtigungsdatensatz (Authorization Record), TLV tag '8d'.
 */
public final class AuthorizationRecord implements Encodable {
    /**
     * Tag used by fromTlv to find the element in a container and by toTlv to label the element it
     * builds.
     */
    public static final TlvTag TAG = TlvTag.of("8d");
    /**
     * The non-final fields start as fresh default objects, so a record built with the no-argument
     * constructor can be encoded without setting anything first.
     */
    public WrappedShortNumber logSequenceNumber = new WrappedShortNumber();
    public Authorization authorizationId = new Authorization();
    public Product productId = new Product();
    public MediumStatus oldStatusCode = MediumStatus.CODE000;
    public MediumStatus newStatusCode = MediumStatus.CODE000;
    public WrappedUnsignedByte syncNumber = new WrappedUnsignedByte();
    // MAC-control
    public final ByteArray macControl = new ByteArray(8);
    // Version K control
    public final ByteArray versionKControl = new ByteArray(1);

    public AuthorizationRecord() {}

    /**
     * Throws IllegalArgumentException when the container has no 8d element. Nothing checks the
     * value length against the fields. The bulk get calls throw BufferUnderflowException if fewer
     * bytes remain than their arrays hold, and any bytes left after the version K byte are
     * ignored.
     */
    public static AuthorizationRecord fromTlv(TlvContainer tlvList) {
        Tlv tlv = tlvList.get(TAG);
        if (tlv == null) {
            throw new IllegalArgumentException(LogHelper.finishMessage(LogHelper.startMessageWithList(
                    "Cannot create instance. Given TLV list[", tlvList, "] does not contain tag ["), TAG, "]."));
        }
        // ByteBuffer.wrap does not copy the array, and big-endian is ByteBuffer's default. The
        // explicit order pins the byte order for multi-byte fields such as the sequence number.
        ByteBuffer buf = ByteBuffer.wrap(tlv.value).order(ByteOrder.BIG_ENDIAN);

        // Each read below replaces the default object that the constructor put in place. The
        // buffer position advances with each read, so the order of these calls is the wire layout.
        AuthorizationRecord entity = new AuthorizationRecord();
        entity.logSequenceNumber = WrappedShortNumber.parse(buf);
        entity.authorizationId = Authorization.read(buf);
        entity.productId = Product.read(buf);
        entity.oldStatusCode = MediumStatus.read(buf);
        entity.newStatusCode = MediumStatus.read(buf);
        entity.syncNumber = WrappedUnsignedByte.parse(buf);
        // MAC control
        buf.get(entity.macControl.bytes);
        // Version K control
        buf.get(entity.versionKControl.bytes);
        return entity;
    }

    @Override
    public Tlv toTlv() {
        // The children follow the same order that fromTlv reads them in and are handed to
        // Tlv.create in that order. Adding a field here without reading it in fromTlv would shift
        // every byte parsed after it.
        List<BinaryWritable> children = new ArrayList<BinaryWritable>();
        children.add(logSequenceNumber);
        children.add(authorizationId);
        children.add(productId);
        children.add(oldStatusCode);
        children.add(newStatusCode);
        children.add(syncNumber);
        // MAC control
        children.add(macControl);
        // Version K control
        children.add(versionKControl);
        return Tlv.create(TAG, children.toArray(new BinaryWritable[0]));
    }

    /**
     * Uses getClass rather than instanceof, and compares every field null-safely. A field set to
     * null equals only a null field on the other record. The comparison order differs from the
     * declaration order but covers all eight fields.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        AuthorizationRecord other = (AuthorizationRecord) obj;
        if (oldStatusCode == null) {
            if (other.oldStatusCode != null) {
                return false;
            }
        } else if (!oldStatusCode.equals(other.oldStatusCode)) {
            return false;
        }
        if (authorizationId == null) {
            if (other.authorizationId != null) {
                return false;
            }
        } else if (!authorizationId.equals(other.authorizationId)) {
            return false;
        }
        if (logSequenceNumber == null) {
            if (other.logSequenceNumber != null) {
                return false;
            }
        } else if (!logSequenceNumber.equals(other.logSequenceNumber)) {
            return false;
        }
        if (syncNumber == null) {
            if (other.syncNumber != null) {
                return false;
            }
        } else if (!syncNumber.equals(other.syncNumber)) {
            return false;
        }
        if (macControl == null) {
            if (other.macControl != null) {
                return false;
            }
        } else if (!macControl.equals(other.macControl)) {
            return false;
        }
        if (newStatusCode == null) {
            if (other.newStatusCode != null) {
                return false;
            }
        } else if (!newStatusCode.equals(other.newStatusCode)) {
            return false;
        }
        if (productId == null) {
            if (other.productId != null) {
                return false;
            }
        } else if (!productId.equals(other.productId)) {
            return false;
        }
        if (versionKControl == null) {
            if (other.versionKControl != null) {
                return false;
            }
        } else if (!versionKControl.equals(other.versionKControl)) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Combines the same eight fields as equals, so equal records get equal hash codes, and a
        // null field contributes 0. Multiplying by 31 at each step overflows int silently, which
        // does not matter for a hash code.
        final int prime = 31;
        int result = 1;
        result = prime * result + ((oldStatusCode == null) ? 0 : oldStatusCode.hashCode());
        result = prime * result + ((authorizationId == null) ? 0 : authorizationId.hashCode());
        result = prime * result + ((logSequenceNumber == null) ? 0 : logSequenceNumber.hashCode());
        result = prime * result + ((syncNumber == null) ? 0 : syncNumber.hashCode());
        result = prime * result + ((macControl == null) ? 0 : macControl.hashCode());
        result = prime * result + ((newStatusCode == null) ? 0 : newStatusCode.hashCode());
        result = prime * result + ((productId == null) ? 0 : productId.hashCode());
        result = prime * result + ((versionKControl == null) ? 0 : versionKControl.hashCode());
        return result;
    }

    @Override
    public String toString() {
        // The labels are the German field names, used only for display. Renaming them does not
        // affect encoding.
        ToStringBuilder builder = new ToStringBuilder(this, PrintStyle.STYLE);
        builder.append("berLogSeqNummer", logSequenceNumber);
        builder.append("berBerechtigungID", authorizationId);
        builder.append("prodProduktId", productId);
        builder.append("alterStatusCode", oldStatusCode);
        builder.append("neuerStatusCode", newStatusCode);
        builder.append("berSynchronNummer", syncNumber);
        // MAC control
        builder.append("macKontrolle", macControl);
        // Version K control
        builder.append("versionKKontrolle", versionKControl);
        return builder.toString();
    }
}
