/*
 * Abstract Encodable base that makes each subclass define its own equals and hashCode.
 */
package app.ber.transaction;

import app.encoding.tlv.Encodable;

public abstract class AbstractTlvObject implements Encodable {
	
	@Override
	public abstract boolean equals(Object other);

	@Override
	public abstract int hashCode();

}
