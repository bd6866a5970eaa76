/*
 * Refreshes the price dialog from its ticket data. An error flag shows the error and a cannot-buy
 * label. Otherwise prices are updated, and the offer status chooses the label.
 */
package ticket.ui;

import com.miravex.cumo.android.rmv.R;
import com.miravex.cumo.android.rmv.fragments.PriceInfoDialogFragment;

/**
 * A little callback that updates the price info panel
 */
public class PriceInfoUpdater implements Runnable {

    public final PriceInfoDialogFragment fragment;

    public PriceInfoUpdater(PriceInfoDialogFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void run() {
        if (this.fragment.ticketData.getBoolean("goterror")) {
            PriceInfoDialogFragment.showError(this.fragment);
            this.fragment.yesButton.setText(this.fragment.getString(R.string.cannot_buy_ticket));
        } else {
            this.fragment.updatePrices();

            // Status 0 allows buying. Any other value marks the dialog as showing an error and
            // turns its listener off.
            if (this.fragment.ticketData.getInt("angebotsStatus") == 0) {
                this.fragment.yesButton.setText(this.fragment.getString(R.string.continue_buying_ticket));
            } else {
                this.fragment.showingError = true;
                this.fragment.listenerEnabled = false;
                this.fragment.yesButton.setText(this.fragment.getString(R.string.cannot_buy_ticket));
            }
        }

        // The confirm button is enabled in every outcome, errors included.
        this.fragment.yesButton.setEnabled(true);
    }

}
