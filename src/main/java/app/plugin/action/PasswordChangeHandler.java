/*
 * Changes the account password through the gateway client and hands the outcome to the plugin
 * listener. start sends the current and new password from the AccountDto, with this object as
 * callback. onResult fills the DTO with the new access token, the server result code or a failure
 * text, and on success saves the token into the stored user session. It then calls
 * onActivityResult, which passes the DTO to onPasswordChangeDone.
 */
package app.plugin.action;

import android.app.Activity;
import android.content.Intent;

import app.database.AppSession;
import app.database.UserSession;

import app.error.CommunicationError;

import app.net.ApiManager;
import app.net.RequestParams;
import app.net.ResultCallback;

import com.miravex.cumo.basislib.BasisFragmentActivity;
import com.miravex.cumo.cordova.plugins.AbstractDto;
import com.miravex.cumo.cordova.plugins.AccountDto;
import com.miravex.cumo.cordova.plugins.AccountPluginResultListener;

import rmv.eticket.ticketing.TicketJsonMapper;

public class PasswordChangeHandler extends ActivityHandler implements ResultCallback {

    public final AccountPluginResultListener listener;

    public final AccountDto account;

    /**
     * Creates a password change handler.
     *
     * @param activity Parent activity.
     * @param listener Callback listener.
     * @param account Account reference.
     * @param purchaseData Serializer for ticket data
     */
    public PasswordChangeHandler(BasisFragmentActivity activity, AccountPluginResultListener listener,
                                 AccountDto account, TicketJsonMapper purchaseData) {
        // 3001 is the fixed request code for password changes.
        super(activity, 3001);
        this.listener = listener;
        this.account = account;
    }

    @Override
    public void start() {
        String password = this.account.getPassword();
        String newPassword = this.account.getNewPassword();
        ApiManager.instance.getGatewayClient().changePassword(password, newPassword, this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request and result codes are ignored here; the outcome travels only in the fields
        // already set on the account DTO.
        this.listener.onPasswordChangeDone(this.account);
    }

    /**
     * Callback event fired when a server request is resolved.
     */
    @Override
    public boolean onResult(int requestCode, boolean success, RequestParams params, String location, CommunicationError error) {
        boolean handled = false;
        // Only responses to request 7 are handled. Any other request code leaves handled false, so
        // the listener is not called.
        if (requestCode == 7) {
            if (success) {
                handled = true;
                // RC defaults to -1 when absent, which falls into the rejection branch below.
                int resultCode = params.getInt("RC", -1);

                if (resultCode == 0) {
                    // password changed, store the new access token
                    String accessToken;
                    accessToken = params.get("ATK");
                    // The new token goes to both the persisted user session and the DTO returned
                    // to the listener.
                    UserSession u = AppSession.getInstance().getAccount(false);
                    u.accessToken = accessToken;
                    this.account.setAccessToken(accessToken);
                    this.account.setResultCode(resultCode);
                    this.account.setResponseStatus(AbstractDto.ResponseStatus.OK);
                    // Saving after the in-memory update keeps the stored session in step with the
                    // new token.
                    AppSession.getInstance().saveAccount(u);
                } else {
                    // rejected by the server
                    String errorMessage;
                    errorMessage = params.get("RM");
                    this.account.setMessage(errorMessage);
                    this.account.setResultCode(resultCode);
                    this.account.setResponseStatus(AbstractDto.ResponseStatus.ERROR);
                }
            } else {
                handled = true;
                // set common failure
                this.account.setMessage(location);
                // A transport failure is reported with result code -1 and the location string as
                // its message.
                this.account.setResultCode(-1);
                this.account.setResponseStatus(AbstractDto.ResponseStatus.ERROR);
            }
        }
        // The listener is notified once the request has been resolved.
        if (handled) {
            onActivityResult(this.requestCode, Activity.RESULT_OK, null);
        }
        // Returns false in every branch, including the handled ones.
        return false;
    }

}
