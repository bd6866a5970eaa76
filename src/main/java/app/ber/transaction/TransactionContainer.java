package app.ber.transaction;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.builder.ToStringBuilder;

import app.encoding.PrintStyle;
import app.encoding.tlv.Encodable;
import app.encoding.tlv.Tlv;
import app.encoding.tlv.TlvTag;

/**
 * Software Entity: TransactionContainer
 * 
 */
public final class TransactionContainer extends AbstractTlvObject {

	/** The Constant TAG. */
	public static final TlvTag TAG = TlvTag.of("f6");

	/** Reference to Entity: LogTransaction */
	public LogTransaction generalData = new LogTransaction();

	/** Reference to Entity: TagConstants */
	public TagConstants productData = new RawValue();

	/** Reference to Entity: ProdLogSamRecord */
	public ProdLogSamRecord issueData = new ProdLogSamRecord();

	/** Reference to Entity: AuthorizationRecord */
	public AuthorizationRecord statusChange = new AuthorizationRecord();

	/**
	 * Creates the TLV entity.
	 *
	 * @return the Tlv
	 */
	@Override
	public Tlv toTlv() {
		// The children are Encodable rather than BinaryWritable, and they go to build, so
		// each child is passed as a whole object under its own tag, not as a plain field. The add
		// order is the order the four children are handed to build under tag f6.
		final List<Encodable> tlvList = new ArrayList<Encodable>();

		tlvList.add(generalData);
		tlvList.add(productData);
		tlvList.add(issueData);
		tlvList.add(statusChange);

		return Tlv.build(TAG, tlvList.toArray(new Encodable[0]));
	}

	/**
	 * @see Object#equals(Object)
	 */
	@Override
	public boolean equals(final Object obj) {
		// All four children take part, in a different order than toTlv. The set must stay the same
		// as the set used in hashCode.
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (TransactionContainer.class != obj.getClass()) {
			return false;
		}
		final TransactionContainer other = (TransactionContainer) obj;
		if (generalData == null) {
			if (other.generalData != null) {
				return false;
			}
		} else if (!generalData.equals(other.generalData)) {
			return false;
		}
		if (issueData == null) {
			if (other.issueData != null) {
				return false;
			}
		} else if (!issueData.equals(other.issueData)) {
			return false;
		}
		if (statusChange == null) {
			if (other.statusChange != null) {
				return false;
			}
		} else if (!statusChange.equals(other.statusChange)) {
			return false;
		}
		if (productData == null) {
			if (other.productData != null) {
				return false;
			}
		} else if (!productData.equals(other.productData)) {
			return false;
		}
		return true;
	}

	/**
	 * @see Object#hashCode()
	 */
	@Override
	public int hashCode() {
		// The same four fields as equals, so equal containers hash alike.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((generalData == null) ? 0 : generalData.hashCode());
		result = prime * result + ((issueData == null) ? 0 : issueData.hashCode());
		result = prime * result + ((statusChange == null) ? 0 : statusChange.hashCode());
		result = prime * result + ((productData == null) ? 0 : productData.hashCode());
		return result;
	}

	/**
	 * @see Object#toString()
	 */
	@Override
	public String toString() {
		// The labels are fixed strings, independent of the field names.
		final ToStringBuilder builder = new ToStringBuilder(this, PrintStyle.STYLE);
		builder.append("allgemeineTransaktionsdaten", generalData);
		builder.append("transaktionProduktspezifischerTeil", productData);
		builder.append("ausgabeBerechtigungDaten", issueData);
		builder.append("statusaenderungBerechtigung", statusChange);
		return builder.toString();
	}
}
