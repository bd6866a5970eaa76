package eticket.model;

import java.io.Serializable;
import java.util.List;

/** Information about a particular product that is capable of holding an electronic ticket.
 * 
 *  Product specific subclasses implement the specific details for the products.
 *
 */
public abstract class Product implements Serializable {

	/**
	 * The network ID is accepted but not stored here.
	 */
	public Product(int network) {};

	/**
	 * Parse the product data on the ticket card into our representation.
	 * 
	 * @param encoded Product data in encoded format with product specific encoding
	 * @return TRUE if parsed successfully.
	 */
	public abstract boolean parse(byte[] encoded);

	/**
	 * Construct a list of (field label,field value)-pairs in the order that they should be displayed.
	 * 
	 * @param operatorStore Store of the eTicket operator information
	 * @return List of fields that can be displayed directly in a list.
	 */
	public abstract List<Field> getFields(OperatorStore operatorStore);
	
	/**
	 * Field class to model a product field that can be mapped to a display entry in a label, value - pair.
	 */
	public class Field implements Serializable {
		/**
		 * String resource ID, or 0 for a blank spacer row with an empty value.
		 */
		public final int label;
		public final String value;
		/**
		 * Non-static inner class, so each Field references its enclosing Product, which is
		 * serialized along with it.
		 */
		public Field(int label, String value) {
			this.label = label;
			this.value = value;
		}
	}
}
