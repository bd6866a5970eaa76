/*
 * Logs an account in through the gateway client and reports the outcome to the plugin listener.
 * start() launches a login task on a daemon thread. The gateway then calls onResult once per
 * response, keyed by an id, and each branch copies result codes, messages and tokens onto the
 * shared AccountDto and the app session. A branch that sets end hands over to onActivityResult,
 * which reports the account through onLoginDone; the boolean that onResult returns tells its
 * caller whether the response is acknowledged. When the inherited done flag is set,
 * onActivityResult wipes the stored session and tickets and reports the login as canceled.
 */
package app.plugin.action;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;

import app.database.AppSession;
import app.database.TicketTable;
import app.database.UserSession;
import app.error.CommunicationError;
import app.net.ApiManager;
import app.net.GatewayClient;
import app.net.RequestParams;
import app.net.ResultCallback;
import app.support.StringUtils;
import app.support.Stopwatch;

import app.util.LogHelper;
import rmv.eticket.ticketing.TicketJsonMapper;

import com.miravex.cumo.basislib.BasisFragmentActivity;
import com.miravex.cumo.cordova.plugins.AbstractDto;
import com.miravex.cumo.cordova.plugins.AccountDto;
import com.miravex.cumo.cordova.plugins.AccountPluginResultListener;

import org.json.JSONArray;
import org.json.JSONException;

public class LoginAction extends ActivityHandler implements ResultCallback {

    public final AccountPluginResultListener listener;
    public final AccountDto account;
    public final TicketJsonMapper ticketSink;
    public int timeout = 120;
    /**
     * Reset to false by start(). After a successful login it decides whether the flow ends there
     * (true) or goes on acknowledging further responses (false).
     */
    public boolean pending;

    
    public LoginAction(BasisFragmentActivity activity, AccountPluginResultListener listener, AccountDto account,
	    TicketJsonMapper ticketSink) {
	// 3000 becomes the inherited request code of this handler.
	super(activity, 3000);
	this.listener = listener;
	this.account = account;
	this.ticketSink = ticketSink;
    }

    

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	// Runs at every end of the flow, not only on a real activity result. With done set, a fresh
	// UserSession replaces the stored account and the ticket table is emptied, so no token or
	// tickets from this login remain. The DTO is then marked NOTLOGGEDIN and CANCELED, which
	// overrides any OK that onResult set before.
	if (done) {
	    UserSession uSession = new UserSession();
	    AppSession.instance.saveAccount(uSession);
	    AppSession.instance.getTicketDao().clearTable();

	    account.setUserId(uSession.userId);
	    account.setLoginState(AccountDto.LoginState.NOTLOGGEDIN);
	    account.setAccessToken("");
	    account.setResponseStatus(AbstractDto.ResponseStatus.CANCELED);
	    account.setMessage("Login abgebrochen");
	}

	// Reached whether or not done is set, so each call reports the account once.
	listener.onLoginDone(account);
    }
   

    @Override
    public void start() {
	// A missing username or password returns before any request is made, so neither onResult nor
	// the listener is called for this attempt.
	if (StringUtils.isEmpty(account.getUsername()) || StringUtils.isEmpty(account.getPassword())) {
	    return;
	}
	pending = false;
	// An empty string is sent when no push token was saved.
	String pushToken = AppSession.instance.storage.prefs.getString("SAVED_PN_TOKEN", "");

	GatewayClient client = ApiManager.instance.getGatewayClient();
	String username = account.getUsername();
	String password = account.getPassword();
	String mandant = account.getMandant();
	// Registration runs on its own daemon thread
	synchronized (client) {
	    // The lock on the client keeps creating the task and assigning requestThread together for
	    // other code that synchronizes on the same client. As a daemon thread it does not keep the
	    // process alive.
	    GatewayClient.LoginTask task = client.new LoginTask(username, password, mandant, pushToken,
		    "news,traffic", this);
	    (client.requestThread = new Thread(task)).setName("Register");
	    client.requestThread.setDaemon(true);
	    client.requestThread.start();
	}
    }

    
	@Override
	public boolean onResult(int id, boolean success, RequestParams result, String statusMessage, CommunicationError detailError) {
		// acknowledge is the return value and end decides whether the flow is reported. Ids not
		// handled below leave both false, so nothing is reported and false is returned.
		boolean acknowledge = false;
		boolean end = false;

		switch (id) {
		// Auth
		case 7: {
			if (success) {
				// A missing RC reads as -1 and so takes the error branch.
				int resultCode = result.getInt("RC", -1);
				if (resultCode == 0) {
					String accessToken = result.get("ATK");
					AppSession.instance.getAccount(false).accessToken = accessToken;
					account.setAccessToken(accessToken);
					account.setResultCode(resultCode);
					account.setResponseStatus(AbstractDto.ResponseStatus.OK);
					end = true;
				} else {
					String message = result.get("RM");
					account.setMessage(message);
					account.setResultCode(resultCode);
					account.setResponseStatus(AbstractDto.ResponseStatus.ERROR);
					acknowledge = false;
					end = true;
				}

			} else {
				account.setMessage(statusMessage);
				account.setResultCode(-1);
				account.setResponseStatus(AbstractDto.ResponseStatus.ERROR);
				acknowledge = false;
				end = true;
			}
			// The auth branch never acknowledges, and every path through it ends the flow.
			acknowledge = false;
			break;
		}

		// TicketList
		case 2: {
			// A ticket list failure does not end the login. The status stays OK, only the code and
			// message change, and the response is acknowledged so the flow goes on.
			if (success) {
				int resultCode = result.getInt("RC", -1);
				if (resultCode == 0) {
					String tickets = result.get("TL");
					TicketTable table = AppSession.instance.getTicketDao();
					TicketJsonMapper mapper = ticketSink;
					Stopwatch stopwatch = Stopwatch.start();
					try {
						JSONArray array = new JSONArray(tickets);
						int length = array.length();
						for (int i = 0; i < length; i++) {
							// Each array element is stored as its own JSON string through the
							// mapper. A JSON error is logged, and importing stops at the element
							// that failed.
							table.saveTicket(array.getString(i), mapper);
						}
						stopwatch.stop().log("Import ticket array");
					} catch (JSONException e) {
						String name = TicketTable.class.getName();
						LogHelper.logError(e, LogHelper.startMessage("Error parsing ticket array: "), name);
					}

					// The marker is written whenever RC is 0, even if parsing failed above.
					// commit() writes it synchronously.
					SharedPreferences.Editor editor = AppSession.instance.storage.prefs.edit();
					editor.putInt("TICKET_LIST_LOADED2", 3);
					editor.commit();
				} else {
					String message = result.get("RM");
					account.setMessage(message);
				}
				account.setResultCode(resultCode);
				account.setResponseStatus(AbstractDto.ResponseStatus.OK);
				acknowledge = true;
				end = false;
			} else {
				account.setMessage(statusMessage);
				account.setResponseStatus(AbstractDto.ResponseStatus.OK);
				account.setResultCode(-1);
				acknowledge = true;
				end = false;
			}

			break;
		}
		// Login
		case 1: {
			if (success) {
				int resultCode = result.getInt("RC", -1);
				if (resultCode == 0) {
					String userId = result.get("UI");
					String externUserId = result.get("EXTID");
					String externToken = result.get("EXTTK");
					String accessToken = result.get("ATK");

					UserSession uSession = AppSession.instance.getAccount(true);
					uSession.userId = userId;
					uSession.userName = account.getUsername();
					if (!StringUtils.isEmpty(externUserId)) {
						// An empty external value leaves whatever the session already held.
						uSession.externalId = externUserId;
					}
					if (!StringUtils.isEmpty(externToken)) {
						uSession.externalToken = externToken;
					}
					// isSaveAccessToken picks between the two personalized states, and the same
					// choice is mirrored in the DTO below.
					uSession.loginState = account.isSaveAccessToken() ? UserSession.LoginState.Personalized
							: UserSession.LoginState.PersonalizedOnClick;
					uSession.accessToken = accessToken;

					AppSession.instance.saveAccount(uSession);

					account.setUserId(uSession.userId);
					account.setLoginState(
						account.isSaveAccessToken() ? AccountDto.LoginState.PERSONALIZED : AccountDto.LoginState.PERSONALIZEDONECLICK);
					account.setAccessToken(uSession.accessToken);
					account.setResultCode(resultCode);
					account.setResponseStatus(AbstractDto.ResponseStatus.OK);
					// With pending false, as start() leaves it, a successful login is acknowledged
					// and the flow goes on. With pending true it ends here and is reported.
					acknowledge = !pending;
					end = pending;
				} else {
					String message = result.get("RM");
					account.setMessage(message);
					account.setResultCode(resultCode);
					account.setResponseStatus(AbstractDto.ResponseStatus.ERROR);
					acknowledge = false;
					end = true;
				}
			} else {
				account.setMessage(statusMessage);
				account.setResponseStatus(AbstractDto.ResponseStatus.ERROR);
				account.setResultCode(-1);
				acknowledge = false;
				end = true;
			}

			// Never acknowledge once done is set; the flow then ends, so the cancel is reported.
			acknowledge = done ? false : acknowledge;
			end = end || done;
			break;
		}
		case 11: {
			end = true;
			break;
		}
		case 13: {
			acknowledge = true;
			break;
		}
		}

		// Only end decides whether onActivityResult runs. That method ignores its codes and
		// intent, so requestCode and RESULT_OK are passed only to fit its signature.
		if (!acknowledge || end) {
			if (end) {
				onActivityResult(requestCode, Activity.RESULT_OK, null);
			}
		}

		return acknowledge;
	}
    
    
   

}
