package app.encoding.tlv;

import java.util.ArrayList;

/**
 * The TLVs inside a constructed TLV, in their order.
 */
public final class TlvContainer {

    public final ArrayList<Tlv> tlvList = new ArrayList<>();

    /** The first TLV with the tag, or null. */
    public Tlv get(TlvTag tag) {
        for (Tlv tlv : tlvList) {
            if (tlv.tag.equals(tag)) {
                return tlv;
            }
        }
        return null;
    }

    /** Every TLV with the tag, in order; empty when there is none. */
    public ArrayList<Tlv> findAll(TlvTag tag) {
        ArrayList<Tlv> found = new ArrayList<>();
        for (Tlv tlv : tlvList) {
            if (tlv.tag.equals(tag)) {
                found.add(tlv);
            }
        }
        return found;
    }

    @Override
    public String toString() {
        return tlvList.toString();
    }
}
