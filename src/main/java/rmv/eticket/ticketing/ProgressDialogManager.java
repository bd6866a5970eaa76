/*
 * Holds the one progress dialog fragment shown for ticket operations and lets callers update,
 * dismiss or cancel it. getInstance() creates the shared manager lazily, and setProgress clamps
 * values to 0–100 before passing them to the dialog's bar. CancelListener is an inner class, so on
 * cancel it stops the e-ticket fragment's pending read or write task, shows a cancellation alert,
 * and clears the same progressDialog field that dismiss() clears.
 */
package rmv.eticket.ticketing;

import androidx.fragment.app.FragmentTransaction;
import android.content.DialogInterface;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.miravex.cumo.android.rmv.R;
import com.miravex.cumo.android.rmv.custom.AlertDialogFragment;
import com.miravex.cumo.android.rmv.custom.ProgressDialogFragment;
import com.miravex.cumo.android.rmv.eticket.RMVNfcEticketFragment;

@Deprecated
public final class ProgressDialogManager {
    /**
     * Manages ProgressDialog object.
     */

    public static ProgressDialogManager instance;

    /**
     * Progress dialog that is actually displayed on screen.
     */
    public ProgressDialogFragment progressDialog;


    /**
     * Updates the progress bar to the given percent value.
     *
     * @param progress percent value
     */
    public void setProgress(int progress) {
        // With no dialog shown the call is ignored. Out-of-range values are clamped, e.g. 150
        // becomes 100 and -5 becomes 0.
        if (progressDialog != null) {
            if (progress < 0) {
                progress = 0;
            }
            if (progress > 100) {
                progress = 100;
            }
            if (progressDialog.percentProgressBar != null) {
                progressDialog.percentProgressBar.setProgress(progress);
            }
        }
    }

    /**
     * Returns singleton instance of this manager.
     */
    public static ProgressDialogManager getInstance() {
        if (null == instance) {
            instance = new ProgressDialogManager();
        }
        return instance;
    }

    /**
     * Hides the currently shown progress dialog.
     */
    public void dismiss() {
        if (progressDialog != null) {
            progressDialog.dismissDialog();
        }
        // Cleared so later setProgress and dismiss calls do nothing until a new dialog is
        // assigned.
        progressDialog = null;
    }

    public class CancelListener implements DialogInterface.OnCancelListener {

        public final TicketFragmentCallback fragment;

        public CancelListener(TicketFragmentCallback fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onCancel(DialogInterface dialog) {
            if (this.fragment != null) {
                // The callback must be an RMVNfcEticketFragment, as it is cast without a check.
                RMVNfcEticketFragment fragment = (RMVNfcEticketFragment) this.fragment;
                if (fragment.readTask != null) {
                    // A read is stopped by interrupting its thread and flagging it cancelled,
                    // while a write only has its task and socket flagged. Both references are then
                    // cleared, so the fragment no longer sees a running task.
                    fragment.readTask.thread.interrupt();
                    fragment.readTask.cancelled = true;
                    fragment.readTask = null;
                }
                if (fragment.writeTask != null) {
                    fragment.writeTask.cancelled = true;
                    fragment.writeTask.socket.closed = true;
                    fragment.writeTask = null;
                }
                // tell the user that the ticket operation was cancelled
                FragmentActivity activity = fragment.getActivity();
                // Skipped when the fragment is detached or its activity is finishing, since no
                // dialog can be added then.
                if (activity != null && !activity.isFinishing()) {
                    String ok = activity.getString(R.string.ok);
                    String message = activity.getString(R.string.eticket_status_cancelled);
                    AlertDialogFragment alert = new AlertDialogFragment();
                    alert.message = message;
                    alert.oneButtonText = ok;
                    alert.oneButtonListener = null;
                    FragmentManager fragmentManager = activity.getSupportFragmentManager();
                    FragmentTransaction transaction = fragmentManager.beginTransaction();
                    transaction.add(alert, "alert");
                    // Committing with state loss lets the alert be added even after the activity
                    // has saved its state.
                    transaction.commitAllowingStateLoss();
                }
            }
            // close progress dialog
            if (progressDialog != null) {
                progressDialog.dismissDialog();
                progressDialog = null;
            }
        }
    }


    public interface TicketFragmentCallback {
    }
}
