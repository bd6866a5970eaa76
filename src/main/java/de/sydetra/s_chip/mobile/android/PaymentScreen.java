package de.sydetra.s_chip.mobile.android;

import android.view.View;

/**
 * The activity that hosts a purse payment.
 */
public interface PaymentScreen {

    /**
     * The screen's options after a payment: each label is a string resource and also the id of
     * its button in the provider's option panel.
     */
    interface OptionListener extends View.OnClickListener {
        int[] getOptionLabels();
    }

    /** The listener of the provider's option buttons and message actions. */
    View.OnClickListener createOptionListener();

    /** Starts the payment again with the amount and context it had. */
    void restartPayment();

    /**
     * Called on each redraw of the provider's view; wrongAbort tells that the card read ended
     * early and the payment should start again.
     */
    void onShow(PaymentProvider provider, boolean wrongAbort);
}
