/*
 * Wraps a single sequence number field as a TLV under TAG, with equals, hashCode and toString all
 * based on that one field.
 */
package app.ber.transaction;

import org.apache.commons.lang.builder.ToStringBuilder;

import app.encoding.PrintStyle;
import app.encoding.tlv.Encodable;
import app.encoding.tlv.Tlv;
import app.encoding.tlv.TlvTag;
import protocol.fields.WrappedIntegerField;

/**
 * Software Entity: ProdLogSamRecord
 * 
 */
public final class ProdLogSamRecord implements Encodable {

  /** The Constant TAG. */
  public static final TlvTag TAG = TlvTag.of("9a");

  /** Strong Entity  */
  public WrappedIntegerField samSeqNumber = new WrappedIntegerField();

  /**
   * Creates the TLV entity.
   *
   * @return the Tlv
   */
  @Override
  public Tlv toTlv() {
    return Tlv.create(TAG, samSeqNumber);
  }

  /**
   * @see Object#equals(Object)
   */
  @Override
  public boolean equals(final Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    // Exact class match; the class is final, so only another ProdLogSamRecord can be equal.
    if (ProdLogSamRecord.class != obj.getClass()) {
      return false;
    }
    ProdLogSamRecord other = (ProdLogSamRecord) obj;
    // The field is public and may be set to null; two null fields count as equal.
    if (samSeqNumber == null) {
      if (other.samSeqNumber != null) {
        return false;
      }
    } else if (!samSeqNumber.equals(other.samSeqNumber)) {
      return false;
    }
    return true;
  }

  /**
   * @see Object#hashCode()
   */
  @Override
  public int hashCode() {
    // Example: a samSeqNumber hash of 5 gives 31*1 + 5 = 36, while a null field gives 31.
    final int prime = 31;
    int result = 1;
    result = prime * result + ((samSeqNumber == null) ? 0 : samSeqNumber.hashCode());
    return result;
  }

  /**
   * @see Object#toString()
   */
  @Override
  public String toString() {
    final ToStringBuilder builder = new ToStringBuilder(this, PrintStyle.STYLE);
    builder.append("berProdLogSAMSeqNummer", samSeqNumber);
    return builder.toString();
  }
}
