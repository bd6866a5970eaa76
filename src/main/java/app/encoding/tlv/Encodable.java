package app.encoding.tlv;

/**
 * A value that is stored on the card as one TLV.
 */
public interface Encodable {

    Tlv toTlv();
}
