/*
 * Loads or saves the account's personal settings through the gateway's synchronize call and
 * reports the result to the plugin listener. The save flag in the constructor picks the request
 * code, and start() uses it to decide whether a profile payload is sent. The gateway then calls
 * onResult, and the id it reports, not the request code, picks which listener callback runs.
 * Results are written onto the shared AccountDto before the listener is called.
 */
package app.plugin.action;

import android.content.Intent;
import android.util.Log;

import app.error.CommunicationError;
import app.net.ApiManager;
import app.net.RequestParams;
import app.net.ResultCallback;

import app.util.LogHelper;

import com.miravex.cumo.basislib.BasisFragmentActivity;
import com.miravex.cumo.cordova.plugins.AbstractDto;
import com.miravex.cumo.cordova.plugins.AccountDto;
import com.miravex.cumo.cordova.plugins.AccountPluginResultListener;

import org.json.JSONException;
import org.json.JSONObject;

public class PersonalSettingsAction extends ActivityHandler implements ResultCallback {

    public final AccountDto account;
    public final AccountPluginResultListener listener;
    

    public PersonalSettingsAction(BasisFragmentActivity activity, AccountPluginResultListener receiver,
	    AccountDto account, boolean save) {
	// 3006 means save and 3005 means load; start() switches on this value.
	super(activity, save ? 3006 : 3005);
	this.account = account;
	listener = receiver;
    }

   
    @Override
    public void start() {
	
	    switch (requestCode) {
	    case 3006:

		StringBuffer b = new StringBuffer();
		try {
		    // The payload has the shape {"profile":{"value": settings}}, the same nesting that
		    // onResult reads back from DATA.
		    JSONObject o = new JSONObject();
		    JSONObject o2 = new JSONObject();
		    o2.put("value", account.getPersonalSettings());
		    o.put("profile", o2);
		    b.append(o.toString());
		} catch (JSONException e) {

		    String s = LogHelper.startMessage("Could not create config data object: ").append(e.getMessage())
			    .toString();
		    Log.e(PersonalSettingsAction.class.getName(), s);
		    // When building the payload fails, the error is only recorded on the account: no
		    // request is sent and the listener is not called.
		    account.setMessage(s);
		    account.setResponseStatus(AbstractDto.ResponseStatus.ERROR);
		    account.setResultCode(-1);
		    return;
		}

		ApiManager.instance.getGatewayClient().synchronizeAsync(b, this);
		break;
	    case 3005:
	    default:
		// A null body asks for a synchronize without sending settings. Every request code other
		// than 3006 lands here.
		ApiManager.instance.getGatewayClient().synchronizeAsync(null, this);
		break;
	    }
	}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

	@Override
	public boolean onResult(int id, boolean success, RequestParams result, String statusMessage, CommunicationError detailError) {
		switch (id) {
		// Sync
		case 13: {
			if (success) {
				int resultCode = result.getInt("RC", -1);
				account.setResultCode(resultCode);
				account.setResponseStatus(resultCode == 0 ? AbstractDto.ResponseStatus.OK : AbstractDto.ResponseStatus.ERROR);
				String dat = result.get("DATA");

				// A refusal carries the server's message. Without DATA the settings stay as they were, with status OK.
				if (resultCode != 0) {
					account.setMessage(result.get("RM"));
				} else if (dat != null) {
					try {
						JSONObject all = new JSONObject(dat);
						JSONObject data = all.getJSONObject("profile").getJSONObject("value");
						account.setPersonalSettings(data);

					} catch (JSONException e) {
						account.setResultCode(-1);
						account.setResponseStatus(AbstractDto.ResponseStatus.ERROR);
						account.setMessage("Fehlerhafte Daten empfangen");
					}
				}
			} else {
				account.setResultCode(-1);
				account.setResponseStatus(AbstractDto.ResponseStatus.ERROR);
				// Prefers the detailed error text.
				account.setMessage(detailError != null ? detailError.getMessage() : statusMessage);
			}
			listener.onGetPersonalSettingsDone(account);
			break;
		}

		case 14: {
			if (success) {
				int resultCode = result.getInt("RC", -1);
				account.setResultCode(resultCode);
				account.setResponseStatus(resultCode == 0 ? AbstractDto.ResponseStatus.OK : AbstractDto.ResponseStatus.ERROR);
				// The server message is copied whatever the code.
				account.setMessage(result.get("RM"));
			} else {
				account.setResultCode(-1);
				account.setResponseStatus(AbstractDto.ResponseStatus.ERROR);
				account.setMessage(detailError != null ? detailError.getMessage() : statusMessage);
			}
			listener.onSetPersonalSettingsDone(account);
			break;
		}
		}
		// The method returns false for every id.
		return false;
	}

   
    

}
