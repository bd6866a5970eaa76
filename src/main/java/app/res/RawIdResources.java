/*
 * Declares two compile-time integer constants for raw resource ids, grouped in a final class.
 */
package app.res;

public final class RawIdResources
{
	/**
	 * Raw resource ids.
	 */
	public final static int
		delete_payment_method_mutation = 2131689472,
		signticket = 2131689473
	;
}
