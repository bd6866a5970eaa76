/*
 * Refreshes the user's tickets when this navigation item is shown, at most once per minute. show()
 * first runs the base show; then, if the refresh deadline has passed, it builds a
 * ReloadTicketsAction from a fresh AccountDto, a listener and the ticket JSON mapper taken from
 * the app's ServiceUrlConfig provider. It registers that action with the activity's pending
 * requests, starts it, and pushes the deadline 60 seconds ahead.
 */
package rmv.eticket.ticketing;

import app.plugin.action.ActivityHandler;
import app.plugin.action.ReloadTicketsAction;
import app.navigation.FragmentNavigator;
import app.navigation.UrlContent;

import com.miravex.cumo.basislib.BasisFragmentActivity;
import com.miravex.cumo.cordova.plugins.AccountDto;
import com.miravex.cumo.cordova.plugins.AccountPluginResultListener;

import org.json.JSONObject;

public class AccountSyncTask extends UrlContent {

    /**
     * Epoch milliseconds before which show() skips the reload; starting at 0 makes the first show
     * always reload.
     */
    public long nextRefreshTime = 0;

    public AccountSyncTask(FragmentNavigator adParentFragment, int aiPositionIndex, String lcDeviceId, String lcId, String lcServiceUserName) {
        super(adParentFragment, aiPositionIndex, lcDeviceId, lcId, lcServiceUserName);
    }

    @Override
    public void show() {
        super.show();
        // reload the tickets at most once per minute
        if (System.currentTimeMillis() > nextRefreshTime) {
            // The navigator's activity must be a BasisFragmentActivity, or this cast throws
            // ClassCastException.
            BasisFragmentActivity activity = (BasisFragmentActivity) navigator.activity;
            AccountDto dto = new AccountDto();
            AccountPluginResultListener listener = new AccountPluginResultListener() {

                @Override
                public void onLoginDone(AccountDto responseData) {

                }

                @Override
                public void onGetTicketsDone(AccountDto responseData) {

                }

                @Override
                public void onCancelTicketDone(boolean status, AccountDto dto) {

                }

                @Override
                public void onReloadTicketsDone(AccountDto dto) {

                }

                @Override
                public void onGetExternalTicketsDone(AccountDto dto) {

                }

                @Override
                public void onShowTicketWithIdDone(String id, JSONObject dbTicket) {

                }

                @Override
                public void onShowExternalTicketWithIdDone(String dbTicket) {

                }

                @Override
                public void onPasswordChangeDone(AccountDto responseData) {

                }

                @Override
                public void onSetPersonalSettingsDone(AccountDto responseData) {

                }

                @Override
                public void onGetPersonalSettingsDone(AccountDto responseData) {

                }

                @Override
                public void onBuyDone(boolean status, AccountDto dto) {

                }
            };
            // The application's provider must be a ServiceUrlConfig; its shared ticketJsonMapper
            // is handed to the action.
            ActivityHandler handler = new ReloadTicketsAction(activity, listener, dto, ((ServiceUrlConfig) activity.getCumoApplication().getProvider()).ticketJsonMapper);
            // The action is stored under its request code before it starts, so the activity can
            // find it by that code.
            activity.pendingRequests.put(handler.requestCode, handler);
            handler.start();
            // The deadline counts from the moment start() returns, not from when the reload
            // finishes.
            nextRefreshTime = System.currentTimeMillis() + 60000;
        }
    }
}
