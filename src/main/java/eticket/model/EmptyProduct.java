/*
 * Null-object product: parsing accepts any input and reports success, and it offers no display
 * fields.
 */
package eticket.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * Implementation of the null pattern for a product.
 *
 */
public class EmptyProduct extends Product implements Serializable {

	/**
	 * One shared zero-capacity list returned by every instance.
	 */
	public static List<EmptyProduct.Field> EMPTY_FIELDS = new ArrayList<EmptyProduct.Field>(0);

	public EmptyProduct(int network) {
		super(network);
	}

	@Override
	public boolean parse(byte[] encoded) { return true; }

	@Override
	public List<EmptyProduct.Field> getFields(OperatorStore operatorStore) {
		return EMPTY_FIELDS;
	}
	
}
