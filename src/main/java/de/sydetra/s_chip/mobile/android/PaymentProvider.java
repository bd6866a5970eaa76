package de.sydetra.s_chip.mobile.android;

/**
 * A purse payment as its screen sees it.
 */
public interface PaymentProvider {

    /** A card read or payment is running. */
    boolean isBusy();

    /** The payment completed. */
    boolean isSuccess();

    int getDisplayState();

    /** The provider is stopped and its screen may close. */
    boolean isFinished();

    /** Redraws the provider's view. */
    void refresh();

    /** Stops the provider and takes its view away. */
    void onStop();
}
