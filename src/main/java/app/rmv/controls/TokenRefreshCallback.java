/*
 * Handles the reply to a token refresh request. On success it builds a personalized account from
 * the new access and refresh tokens plus the login values kept in encrypted preferences, hands
 * that account to the main activity on the UI thread, and then deletes those stored login values.
 * Once the activity reports that tickets were reloaded, the navigator switches to its first item.
 * On failure only an error is logged.
 */
package app.rmv.controls;

import android.content.SharedPreferences;
import android.util.Log;

import app.database.AppSession;
import app.database.EncryptedPrefs;
import app.net.ApiClient;

import com.miravex.cumo.android.rmv.MainActivity;
import com.miravex.cumo.cordova.plugins.AccountDto;
import com.miravex.cumo.cordova.plugins.AccountPluginResultListener;

import org.json.JSONObject;

public class TokenRefreshCallback implements ApiClient.ResponseCallback {
    public final MainActivity activity;

    public TokenRefreshCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onResult(boolean success, JSONObject data, String message) {
        if (success) {
            final AccountDto acc;
            EncryptedPrefs prefs = AppSession.instance.storage;
            // optString does not throw when a key is absent, so a reply missing a token still
            // yields an account.
            String accessToken = data.optString("access_token");
            String refreshToken = data.optString("refresh_token");
            acc = new AccountDto();
            acc.setRefreshToken(refreshToken);
            acc.setAccessToken(accessToken);
            // These reads must come before the removals below, which delete the same keys.
            acc.setUserId(prefs.getSecureSalted("UI"));
            acc.setUsername(prefs.getSecureSalted("USER"));
            acc.setExternalId(prefs.getSecureSalted("EXTID"));
            acc.setExtToken(prefs.getSecureSalted("EXTTK"));
            acc.setLoginState(AccountDto.LoginState.PERSONALIZED);
            // SAVE_PIN comes from the unencrypted preference map and is not among the keys removed
            // afterwards.
            acc.setRemainLoggedIn(prefs.prefs.getBoolean("SAVE_PIN", false));
            // The posted runnable may run after the keys are removed, but acc already holds their
            // values, so that order does no harm.
            this.activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Only onReloadTicketsDone acts; every other callback of this listener is
                    // empty.
                    TokenRefreshCallback.this.activity.onSetCredentials(acc, new AccountPluginResultListener() {
                        @Override
                        public void onGetExternalTicketsDone(AccountDto account) {
                        }

                        @Override
                        public void onBuyDone(boolean success, AccountDto account) {
                        }

                        @Override
                        public void onReloadTicketsDone(AccountDto account) {
                            // selectItem is posted to the UI thread whichever thread delivers the
                            // reload callback.
                            TokenRefreshCallback.this.activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    TokenRefreshCallback.this.activity.navigator.selectItem(0);
                                }
                            });
                        }

                        @Override
                        public void onGetTicketsDone(AccountDto account) {
                        }

                        @Override
                        public void onCancelTicketDone(boolean success, AccountDto account) {
                        }

                        @Override
                        public void onShowTicketWithIdDone(String id, JSONObject ticket) {
                        }

                        @Override
                        public void onShowExternalTicketWithIdDone(String id) {
                        }

                        @Override
                        public void onLoginDone(AccountDto account) {
                        }

                        @Override
                        public void onGetPersonalSettingsDone(AccountDto personalSettings) {
                        }

                        @Override
                        public void onPasswordChangeDone(AccountDto personalSettings) {
                        }

                        @Override
                        public void onSetPersonalSettingsDone(AccountDto personalSettings) {
                        }
                    });
                }
            });
            // The stored login data is no longer needed once the tokens are set.
            SharedPreferences.Editor ed = prefs.prefs.edit();
            // Each key gets its own editor and a synchronous commit; PASSWD is removed as well
            // even though it is not read above.
            ed.remove("UI");
            ed.commit();
            ed = prefs.prefs.edit();
            ed.remove("PASSWD");
            ed.commit();
            ed = prefs.prefs.edit();
            ed.remove("EXTID");
            ed.commit();
            ed = prefs.prefs.edit();
            ed.remove("EXTTK");
            ed.commit();
            ed = prefs.prefs.edit();
            ed.remove("USER");
            ed.commit();
            return;
        }
        // Reached only when success is false; data is not read on this path.
        Log.e(TokenRefreshCallback.class.getName(), "Could not get the new access and refresh token: " + message);
    }
}
