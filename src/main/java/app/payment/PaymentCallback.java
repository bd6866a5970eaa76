package app.payment;

/**
 * Receives the outcome of a PayPal payment.
 */
public interface PaymentCallback {

    /** The outcome: OK with the payment's nonce and device data, CANCELLED or ERROR with a message. */
    class PaymentResult {
	public enum Status {
	    OK,
	    CANCELLED,
	    ERROR
	}

	public final Status status;
	public final String message;
	public final String nonce;
	public final String deviceData;

	public PaymentResult(Status status, String message, String nonce, String deviceData) {
	    this.status = status;
	    this.message = message;
	    this.nonce = nonce;
	    this.deviceData = deviceData;
	}
    }

    void onPaymentResult(PaymentResult result);
}
