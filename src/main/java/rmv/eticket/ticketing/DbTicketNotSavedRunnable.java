/*
 * Shows an alert on the given TicketSaveTask's activity, saying a downloaded ticket could not be
 * saved; the task posts it to the UI thread when its download fails.
 */
package rmv.eticket.ticketing;

import app.navigation.DialogHelper;

import com.miravex.cumo.android.rmv.R;

public class DbTicketNotSavedRunnable implements Runnable {
    public final TicketActionHandler.TicketSaveTask ticketTask;

    public DbTicketNotSavedRunnable(TicketActionHandler.TicketSaveTask ticketTask) {
        this.ticketTask = ticketTask;
    }

    @Override
    public void run() {
        DialogHelper.getInstance().showAlert(this.ticketTask.activity, this.ticketTask.activity.getString(R.string.dbticket_not_saved));
    }
}
