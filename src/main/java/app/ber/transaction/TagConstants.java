package app.ber.transaction;

import app.encoding.tlv.Encodable;
import app.encoding.tlv.TlvTag;

/**
 * Encodable carried under the TLV tag '8a'.
 */
public interface TagConstants extends Encodable {
	/**
	 * One tag shared by every implementation, so each encodes under '8a'.
	 */
	public static final TlvTag TAG = TlvTag.of("8a");
}
