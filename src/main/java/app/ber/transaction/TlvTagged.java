/*
 * Supplies the shared tag used by tagged ticket parts and redeclares equals and hashCode.
 */
package app.ber.transaction;

import app.encoding.tlv.Encodable;
import app.encoding.tlv.TlvTag;

public interface TlvTagged extends Encodable {

	static final TlvTag tag = TlvTag.of("85");

	@Override
	boolean equals(final Object obj);

	@Override
	int hashCode();
}
