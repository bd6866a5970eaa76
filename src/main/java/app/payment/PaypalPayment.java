package app.payment;

import androidx.fragment.app.FragmentActivity;

import com.paypal.checkout.PaypalCheckout;

/**
 * Runs one PayPal payment through the billing service and reports its outcome to the callback.
 */
public class PaypalPayment implements PaypalCheckout.Listener {

    public FragmentActivity activity;
    public final PaymentCallback callback;

    public PaypalPayment(FragmentActivity activity, PaymentCallback callback) {
	this.activity = activity;
	this.callback = callback;
    }

    /** Asks the buyer to pay amount (e.g. "12.50") under the server's client token. */
    public void startPayment(String clientToken, String amount) {
	PaypalCheckout.requestPayment(activity, clientToken, amount, this);
    }

    /** Releases the activity once the payment has ended. */
    public void clean() {
	activity = null;
    }

    @Override
    public void onApproved(String nonce, String deviceData) {
	callback.onPaymentResult(new PaymentCallback.PaymentResult(PaymentCallback.PaymentResult.Status.OK, null, nonce, deviceData));
    }

    @Override
    public void onCancelled() {
	callback.onPaymentResult(new PaymentCallback.PaymentResult(PaymentCallback.PaymentResult.Status.CANCELLED, null, null, null));
    }

    @Override
    public void onError(String message) {
	callback.onPaymentResult(new PaymentCallback.PaymentResult(PaymentCallback.PaymentResult.Status.ERROR, message, null, null));
    }
}
