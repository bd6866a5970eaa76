/*
 * Stand-in for the PayPal billing service behind app.payment.PaypalPayment. Billing is not rebuilt:
 * no payment is ever made, so every request ends unpaid, as if the buyer had cancelled it.
 */
package com.paypal.checkout;

import android.app.Activity;

public final class PaypalCheckout {

    public interface Listener {
        void onApproved(String nonce, String deviceData);

        void onCancelled();

        void onError(String message);
    }

    private PaypalCheckout() {
    }

    /** Answers on the UI thread: unpaid. */
    public static void requestPayment(Activity activity, String clientToken, String amount, Listener listener) {
        activity.runOnUiThread(listener::onCancelled);
    }
}
