/*
 * Reports the outcome of an emailed-receipt request by showing an alert in the activity of the
 * owning listener's fragment. Only a success shows the sent message. Errors, failures, redirects
 * and retry checks all show the not-sent message.
 */
package ticket.ui;

import app.net.HttpManager;
import app.error.CommunicationError;
import app.navigation.DialogHelper;

import com.miravex.cumo.android.rmv.R;
import com.miravex.cumo.android.rmv.fragments.RMVTicketOptionsFragment;

/**
 * The callback notified about the result of email receipt send
 */
public class EmailSendCallback implements HttpManager.ResponseListener {

    /** The listener owner */
    public final RMVTicketOptionsFragment.EmailReceiptClickListener owner;

    /**
     * Create an email send callback
     *
     * @param owner The object owning this callback
     */
    public EmailSendCallback(RMVTicketOptionsFragment.EmailReceiptClickListener owner) {
        this.owner = owner;
    }

    @Override
    public void onError(int requestId, CommunicationError transportError) {
        // Every callback reaches the fragment through owner, so that fragment needs an activity
        // when the response arrives.
        DialogHelper.getInstance().showAlert(this.owner.fragment.getActivity(),
                this.owner.fragment.getString(R.string.email_not_send));
    }

    @Override
    public void onSuccess(int requestId, StringBuilder result) {
        DialogHelper.getInstance().showAlert(this.owner.fragment.getActivity(),
                this.owner.fragment.getString(R.string.invoice_sent));
    }

    @Override
    public void onFailure(int requestId, int statusCode, String message, StringBuilder sb) {
        DialogHelper.getInstance().showAlert(this.owner.fragment.getActivity(),
                this.owner.fragment.getString(R.string.email_not_send));
    }

    @Override
    public boolean shouldRetry(HttpManager.Request request) {
        // Never asks for a retry: the user is told the email was not sent, and false is returned.
        DialogHelper.getInstance().showAlert(this.owner.fragment.getActivity(),
                this.owner.fragment.getString(R.string.email_not_send));
        return false;
    }

    @Override
    public void onRedirect(int statusCode, String url) {
        // A redirect is reported to the user as a send failure.
        DialogHelper.getInstance().showAlert(this.owner.fragment.getActivity(),
                this.owner.fragment.getString(R.string.email_not_send));
    }

}
