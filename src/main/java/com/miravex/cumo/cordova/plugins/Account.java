/*
 * Connects the app's JavaScript account calls to the hosting activity, which must implement
 * AccountPluginListener. execute routes each action name to a listener method. Simple getters and
 * setters answer the callback right away. Long-running actions keep their CallbackContext in a
 * field and pass this plugin as the AccountPluginResultListener, so the activity can later call
 * the matching ...Done method, which sends the JSON result. Some actions instead fill an
 * AccountDto synchronously and call their own ...Done method at once, and partner data is stored
 * as a JSON string in AppSession's EncryptedPrefs under the key PARTNER.
 */
package com.miravex.cumo.cordova.plugins;

import android.util.Log;

import app.res.StringIdResources;
import app.database.AppSession;
import app.database.EncryptedPrefs;
import app.database.TextTriple;
import app.support.StringUtils;

import com.miravex.cumo.cordova.plugins.AbstractDto.ResponseStatus;
import com.miravex.cumo.cordova.plugins.AccountDto.LoginState;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All calls share one instance, so each stored callback field holds only the newest request of its
 * kind; a second request of that kind arriving before the first is answered replaces the earlier
 * context.
 */
public class Account extends CordovaPlugin implements AccountPluginResultListener {

  /**
   * Each of these fields holds the JavaScript callback of a pending request until the matching
   * ...Done method answers it; some of those methods reset the field to null afterwards and others
   * leave it set.
   */
  public CallbackContext           mLoginCallbackContext                 = null;
  /**
   * The ticket and external-ticket contexts are stored and answered within the same execute call,
   * and neither ...Done method resets them.
   */
  public CallbackContext           mTicketCallbackContext                = null;
  public CallbackContext           mExternalTicketCallbackContext        = null;
  public CallbackContext           mShowTicketCallbackContext            = null;
  public CallbackContext           mShowExternalTicketCallbackContext    = null;
  public CallbackContext           mPasswordCallbackContext              = null;
  public CallbackContext           mBuyCallbackContext                   = null;
  public CallbackContext           mFavoriteCallbackContext              = null;
  public CallbackContext           mConnectionsCallbackContext           = null;
  public CallbackContext           mCancelTicketCallbackContext;
  /**
   * Used by both setCredentials and reloadTickets, so onReloadTicketsDone answers whichever of the
   * two stored its context last.
   */
  public CallbackContext           mReloadTicketCallbackContext = null;
  public CallbackContext           mPersonalSettingsCallbackContext = null;
  public CallbackContext           mRmvPartnerCallbackContext = null;

  /**
   * Returns true for each handled action. It returns false for an unknown name, for the partner
   * and banner actions, for an external ticket that is not found, and when the activity has the
   * wrong type.
   */
  @Override
  public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {
    boolean ret = false;
    AccountPluginListener activityListener = null;
    try {
      // Without this cast nothing can be routed; on failure the JavaScript side gets the exception
      // message and no action runs.
      activityListener = (AccountPluginListener) cordova.getActivity();
    } catch (ClassCastException e) {
      Log.e(Account.class.getName(), "Activity is not a AccountPluginListener");
      callbackContext.error(e.getMessage());
      return false;
    }

    if (action.equals("setCredentials")) {
      AccountDto dto = new AccountDto();
      // Expects five strings in order: access token, refresh token, username, user id and external
      // id; a shorter array makes getString throw JSONException out of execute.
      dto.setAccessToken(data.getString(0));
      dto.setRefreshToken(data.getString(1));
      dto.setUsername(data.getString(2));
      dto.setUserId(data.getString(3));
      dto.setExternalId(data.getString(4));
      // The result comes back through the reload-ticket field, so among the shown methods only
      // onReloadTicketsDone answers this call, with the ticket lists.
      mReloadTicketCallbackContext = callbackContext;
      activityListener.onSetCredentials(dto, this);
      ret = true;
    } else if (action.equals("login")) {
      String username = data.getString(0);
      String pin = data.getString(1);
      boolean saveAccessToken = false;
      // The optional third element turns token saving on only when its text is exactly "true"; for
      // example ["anna","1234","true"] saves the token, while ["anna","1234"] or
      // ["anna","1234","yes"] does not.
      if (data.length() > 2) {
        saveAccessToken = "true".equals(data.getString(2)) ? true : false;
      }

      AccountDto dto = new AccountDto();
      dto.setUsername(username);
      dto.setPassword(pin);
      dto.setSaveAccessToken(saveAccessToken);
      mLoginCallbackContext = callbackContext;
      activityListener.onLogin(dto, this);
      ret = true;
    } else if (action.equals("cancelLogin")) {
      activityListener.onCancelLogin();
      callbackContext.success();
      ret = true;
    } else if (action.equals("logout")) {
      // Answered synchronously with "ok" or "error" from the listener's boolean.
      if (activityListener.onLogout()) {
        callbackContext.success("ok");
      } else {
        callbackContext.error("error");
      }
      ret = true;
    } else if (action.equals("getState")) {
      AccountDto dto = new AccountDto();
      // onGetAccount fills the passed dto in place and reports success; the login state is sent as
      // its toString text.
      if (activityListener.onGetAccount(dto)) {
        callbackContext.success(dto.getLoginState().toString());
      } else {
        callbackContext.error("Error");
      }
      ret = true;

    } else if (action.equals("setRemainLoggedIn")) {
      boolean remainLoggedIn = data.getBoolean(0);
      AccountDto dto = new AccountDto();
      // The state is forced to PERSONALIZED so the listener gets a dto that describes a logged-in
      // account together with the new flag.
      dto.setLoginState(LoginState.PERSONALIZED);
      dto.setRemainLoggedIn(remainLoggedIn);
      if (activityListener.onSetRemainLoggedIn(dto)) {
        callbackContext.success("ok");
      } else {
        callbackContext.error("error");
      }
      ret = true;
    } else if (action.equals("getUsername")) {
      AccountDto dto = new AccountDto();
      if (activityListener.onGetAccount(dto)) {
        callbackContext.success(dto.getUsername());
      } else {
        callbackContext.error("error");
      }
      ret = true;
    } else if (action.equals("getAccessToken")) {
      AccountDto dto = new AccountDto();
      if (activityListener.onGetAccount(dto)) {
        // An account lookup can succeed while no token is present; that case gets its own error
        // text, distinct from a failed lookup.
        if (!StringUtils.isEmpty(dto.getAccessToken())) {
          callbackContext.success(dto.getAccessToken());
        } else {
          callbackContext.error("No access token");
        }
      } else {
        callbackContext.error("error");
      }
      ret = true;
    } else if (action.equals("getRefreshToken")) {
      AccountDto dto = new AccountDto();
      if (activityListener.onGetAccount(dto)) {
        callbackContext.success(dto.getRefreshToken());
      } else {
        callbackContext.error("error");
      }
      ret = true;
    } else if (action.equals("getAccount")) {
      AccountDto dto = new AccountDto();
      if (activityListener.onGetAccount(dto)) {
        callbackContext.success(dto.toJSONObject());
      } else {
        callbackContext.error("error");
      }
      ret = true;
    } else if (action.equals("changePassword")) {
      AccountDto dto = new AccountDto();
      // The stored account is loaded first so the dto carries its data; only then are the current
      // and new password from the arguments added.
      if (activityListener.onGetAccount(dto)) {
        dto.setPassword(data.getString(0));
        dto.setNewPassword(data.getString(1));
        mPasswordCallbackContext = callbackContext;
        activityListener.onChangePassword(dto, this);
      } else {
        callbackContext.error("error");
      }
      ret = true;

    } else if (action.equals("getTickets")) {
      // The field must be set before onGetTicketsDone runs, because that method answers only when
      // a context is stored; the listener fills the dto synchronously.
      mTicketCallbackContext = callbackContext;
      AccountDto accountDto = new AccountDto();
      activityListener.onGetTickets(accountDto);
      onGetTicketsDone(accountDto);

      ret = true;
    } else if (action.equals("getExternalTickets")) {
      mExternalTicketCallbackContext = callbackContext;

      AccountDto accountDto = new AccountDto();
      activityListener.onGetExternalTickets(accountDto);
      onGetExternalTicketsDone(accountDto);

      ret = true;
    } else if (action.equals("reloadTickets")) {
      AccountDto accountDto = new AccountDto();
      // The boolean from onGetAccount is ignored, so the dto is passed on to onReloadTickets even
      // if it could not be filled.
      activityListener.onGetAccount(accountDto);
      mReloadTicketCallbackContext = callbackContext;
      activityListener.onReloadTickets(accountDto, this);

      ret = true;
    } else if (action.equals("buy")) {
      // Arguments by index: 0 product object, 1 string flag, 2 mandant object, 3 array of active
      // mandants; only the exact string "true" at index 1 turns on showing tickets.
      AccountDto dto = new AccountDto();
      JSONObject product = data.getJSONObject(0);
      String showTickets = data.getString(1);
      JSONObject mandant = data.getJSONObject(2);
      JSONArray activeMandants = data.getJSONArray(3);

      mBuyCallbackContext = callbackContext;
      activityListener.onBuy(dto, product, "true".equals(showTickets), mandant, activeMandants, this);
      ret = true;

    } else if (action.equals("showTicketWithID")) {
      if (data == null || data.length() < 1) {
        callbackContext.error("Missing parameter.");
      } else {
        String ticketId = data.getString(0);
        // The context is kept only when the listener accepts the id. Otherwise an empty local
        // ticket store gives a German message asking the user to log in, and any other miss gives
        // a German ticket-not-found message.
        if (activityListener.onShowTicketWithId(ticketId, this)) {
          mShowTicketCallbackContext = callbackContext;
        } else if (activityListener.onLocalTicketStorageEmpty()) {
          callbackContext.error("Das Ticket kann nur im eingeloggten Zustand geöffnet werden. Bitte loggen Sie sich hierfür ein.");
        } else {
          callbackContext.error("Das gewählte Ticket konnte nicht gefunden werden.");
        }
      }
      ret = true;
    } else if (action.equals("showExternalTicketWithID")) {
      if (data == null || data.length() < 1) {
        callbackContext.error("Missing parameter.");
      } else {
        String ticketId = data.getString(0);
        boolean isVoucher = data.getBoolean(1);
        // Index 1 must be a boolean voucher flag, and the third listener argument is always false
        // here; on a miss the error is sent and execute returns false without logging.
        if (activityListener.onShowExternalTicketWithId(ticketId, isVoucher, false, this)) {
          mShowExternalTicketCallbackContext = callbackContext;
        } else {
          callbackContext.error("Das gewählte Ticket konnte nicht gefunden werden.");
          return false;
        }
      }
      ret = true;
    } else if (action.equals("cancelTicket")) {
      // Exactly one argument is accepted; for example ["A1"] proceeds, while [] or ["A1","x"] gets
      // the missing-parameter error.
      if (data == null || data.length() != 1) {
        callbackContext.error("Missing parameter ticketId");
      } else {
        String ticketId = data.getString(0);
        AccountDto accountDto = new AccountDto();
        mCancelTicketCallbackContext = callbackContext;
        activityListener.onCancelTicket(accountDto, ticketId, this);
      }
      ret = true;
    } else if (action.equals("getAllTicketData")) {
      if (data == null || data.length() != 1) {
        callbackContext.error("Missing parameter ticketId");
      } else {
        String externaltId = data.getString(0);

        AccountDto accountDto = new AccountDto();
        // On success only the first valid ticket is sent, wrapped as {"data": ticket}; putOpt
        // leaves the key out when that ticket is null.
        if (activityListener.onGetAllTicketData(externaltId, accountDto)) {
          JSONObject o = new JSONObject();
          o.putOpt("data", accountDto.getValidTickets().get(0));
          callbackContext.success(o);
        } else {
          callbackContext.error("No ticket available");
        }
      }
      ret = true;
    } else if (action.equals("addFavorite")) {
      JSONObject favJsonData = data.getJSONObject(0);
      if (favJsonData == null) {
        callbackContext.error("Missing favorite data");
      } else {
        AccountDto accountDto = new AccountDto();
        // The context is stored and then answered at once by onGetFavoritesDone, which also sets
        // the field back to null.
        if (activityListener.onAddFavorite(accountDto, favJsonData)) {
          mFavoriteCallbackContext = callbackContext;
          onGetFavoritesDone(accountDto);
        } else {
          callbackContext.error(accountDto.getMessage());
        }
      }

      ret = true;
    } else if (action.equals("removeFavorite")) {
      String externalId = data.getString(0);
      AccountDto accountDto = new AccountDto();
      if (activityListener.onRemoveFavorite(accountDto, externalId)) {
        mFavoriteCallbackContext = callbackContext;
        onGetFavoritesDone(accountDto);
      } else {
        callbackContext.error(accountDto.getMessage());
      }
      ret = true;
    } else if (action.equals("getFavorites")) {
      // A second favorites read is refused while a favorites context is still stored.
      if (mFavoriteCallbackContext == null) {
        AccountDto accountDto = new AccountDto();
        if (activityListener.onGetFavorites(accountDto)) {
          mFavoriteCallbackContext = callbackContext;
          onGetFavoritesDone(accountDto);
        } else {
          callbackContext.error(accountDto.getMessage());
        }
      } else {
        callbackContext.error("Favorites request pending");
      }
      ret = true;
    } else if (action.equals("moveFavorite")) {
      ret = true;
    } else if (action.equals("addConnection")) {
      JSONObject connectionJson = data.getJSONObject(0);
      if (connectionJson == null) {
        callbackContext.error("Missing connection data");
      } else {
        AccountDto accountDto = new AccountDto();
        if (activityListener.onAddConnection(accountDto, connectionJson)) {
          // Connection actions store the context and answer it synchronously through
          // onGetConnectionsDone, which leaves the field set.
          mConnectionsCallbackContext = callbackContext;
          onGetConnectionsDone(accountDto);
        } else {
          callbackContext.error("Not added");
        }
      }

      ret = true;
    } else if (action.equals("removeConnection")) {
      String externalId = data.getString(0);
      AccountDto accountDto = new AccountDto();
      if (activityListener.onRemoveConnection(accountDto, externalId)) {
        mConnectionsCallbackContext = callbackContext;
        onGetConnectionsDone(accountDto);
      } else {
        callbackContext.error("Not removed");
      }
      ret = true;
    } else if (action.equals("removeAllConnections")) {
      AccountDto accountDto = new AccountDto();
      if (activityListener.onRemoveAllConnections(accountDto)) {
        mConnectionsCallbackContext = callbackContext;
        onGetConnectionsDone(accountDto);
      } else {
        callbackContext.error("Could not remove connections.");
      }
      ret = true;
    } else if (action.equals("getConnections")) {

      AccountDto accountDto = new AccountDto();
      if (activityListener.onGetConnections(accountDto)) {
        mConnectionsCallbackContext = callbackContext;
        onGetConnectionsDone(accountDto);
      } else {
        callbackContext.error("Could not get connections.");
      }
      ret = true;
    } else if (action.equals("moveConnection")) {

      AccountDto accountDto = new AccountDto();
      String externalId = data.getString(0);
      // The target index must be numeric; a non-numeric value makes getInt throw JSONException out
      // of execute.
      int targetIndex = data.getInt(1);
      if (activityListener.onMoveConnection(accountDto, externalId, targetIndex)) {
        mConnectionsCallbackContext = callbackContext;
        onGetConnectionsDone(accountDto);
      } else {
        callbackContext.error("Could not move connections.");
      }
      ret = true;
    } else if(action.equals("getPersonalSettings")) {
      AccountDto dto = new AccountDto();
      // The context is stored before the listener runs, so the Done method finds it even if the
      // listener answers before returning; when the listener returns false the error is sent
      // directly and the field stays set.
      mPersonalSettingsCallbackContext = callbackContext;
      if(!activityListener.onGetPersonalSettings(dto, this)) {
        callbackContext.error("Personal settings error.");
      }
      ret = true;
    } else if(action.equals("setPersonalSettings")) {
      AccountDto dto = new AccountDto();
      dto.setPersonalSettings(data.getJSONObject(0));
      // Reading and writing personal settings share one field, so whichever of the two is stored
      // last is the one that gets answered.
      mPersonalSettingsCallbackContext = callbackContext;
      if(!activityListener.onSetPersonalSettings(dto, this)) {
        callbackContext.error("Personal settings error.");
      }
      ret = true;
    } else if (action.equals("setRmvPartner")) {
      // The partner and banner actions leave ret false, so they are also logged as invalid.
      String partnerInfo = data.getString(0);
      // The partner string must be "id;name;url". For example "7;Nord;site" gives id 7, name Nord
      // and url site. Because split drops trailing empty parts, "7;Nord;" yields two parts and is
      // rejected.
      if (partnerInfo != null && !"null".equals(partnerInfo)) {
        String[] partnerInfoTexts = partnerInfo.split(";");
        if (partnerInfoTexts.length != 3) {
          callbackContext.error("partnerInfo does not contain sufficient information.");
        } else {
          String id = partnerInfoTexts[0];
          String name = partnerInfoTexts[1];
          String url = partnerInfoTexts[2];
          AppSession session = AppSession.instance;
          // A JSONException is only logged; success is still sent to JavaScript.
          try {
            EncryptedPrefs prefs = session.storage;
            JSONObject partnerJson = new JSONObject();
            partnerJson.put("rmvpartnerid", id);
            partnerJson.put("rmvpartnername", name);
            partnerJson.put("rmvpartnerurl", url);
            prefs.putSecure("PARTNER", partnerJson.toString());
          } catch (JSONException e) {
            Log.e(AppSession.class.getName(), "Could not save partner: " + e.getMessage());
          }
          callbackContext.success();
        }
      } else {
        AppSession session = AppSession.instance;
        try {
          EncryptedPrefs prefs = session.storage;
          JSONObject partnerJson = new JSONObject();
          // org.json removes a key when its value is null, so clearing the partner stores the text
          // "{}" under PARTNER.
          partnerJson.put("rmvpartnerid", null);
          partnerJson.put("rmvpartnername", null);
          partnerJson.put("rmvpartnerurl", null);
          prefs.putSecure("PARTNER", partnerJson.toString());
        } catch (JSONException e) {
          Log.e(AppSession.class.getName(), "Could not save partner: " + e.getMessage());
        }
        callbackContext.success();
      }
    } else if (action.equals("getRmvPartner")) {
      TextTriple partnerInfo = AppSession.instance.loadPartner();
      String partnerString = "";
      // Returns the same "id;name;url" form that setRmvPartner accepts, or an empty string when
      // any of the three parts is missing.
      if (partnerInfo.first != null && partnerInfo.second != null && partnerInfo.third != null) {
        partnerString = partnerInfo.first + ";" + partnerInfo.second + ";" + partnerInfo.third;
      }
      callbackContext.success(partnerString);
    } else if (action.equals("setBannerShow")) {
      // ignored
    } else if (action.equals("setBannerBehavior")) {
      // ignored
    } else if(action.equals("setNfcEticket")) {
      // The three lock-screen and NFC switches forward the boolean and report success at once,
      // without any result from the listener.
      activityListener.onSetNfcETicket(data.getBoolean(0));
      callbackContext.success();
      ret = true;
    } else if(action.equals("setTicketOnLockScreen")) {
      activityListener.onSetTicketOnLockScreen(data.getBoolean(0));
      callbackContext.success();
      ret = true;
    } else if(action.equals("setDBTicketOnLockScreen")) {
      activityListener.onSetDBTicketOnLockScreen(data.getBoolean(0));
      callbackContext.success();
      ret = true;
    }

    // Every path that leaves ret false ends up here, including the partner and banner actions that
    // did send an answer.
    if (!ret) {
      Log.e(Account.class.getName(), "Invalid Action:" + action);
    }

    return ret;
  }

  /**
   * Adds nothing beyond the base class setup.
   */
  @Override
  public void initialize(CordovaInterface cordova, CordovaWebView webView) {
    super.initialize(cordova, webView);
  }

  @Override
  public void onBuyDone(boolean needGPSPermission, AccountDto buyAccount) {
    // Maps the purchase outcome to the stored callback and then releases it; calls without a
    // stored context are ignored.
    if (mBuyCallbackContext != null) {
      if (buyAccount.getResponseStatus() == ResponseStatus.OK) {
        // A successful purchase returns the first valid ticket as a JSON object.
        if (buyAccount.getValidTickets().size() > 0) {
          JSONObject jo = buyAccount.getValidTickets().get(0);
          String tickets = jo.toString();
          mBuyCallbackContext.success(jo);
        } else {
          // OK status with no tickets counts as a cancellation; the dto's message is used, or the
          // localized buy_canceled text when that message is null.
          String message = (buyAccount.getMessage() == null ? cordova.getActivity().getString(StringIdResources.buy_canceled) : buyAccount.getMessage());
          mBuyCallbackContext.error(message);
        }
      } else {
        // Failures other than CANCELED pass the dto's message as it is, even when it is null.
        if (buyAccount.getResponseStatus() != ResponseStatus.CANCELED) {
          mBuyCallbackContext.error(buyAccount.getMessage());
        } else {
          String message = (buyAccount.getMessage() == null ? cordova.getActivity().getString(StringIdResources.buy_canceled) : buyAccount.getMessage());
          mBuyCallbackContext.error(message);
        }
      }
      mBuyCallbackContext = null;
    }
  }

  @Override
  public void onCancelTicketDone(boolean userHasCanceled, AccountDto accountDto) {
    // The answer depends only on the dto's response status; success carries no payload.
    if (mCancelTicketCallbackContext != null) {
      if (accountDto.getResponseStatus() == ResponseStatus.OK) {
        mCancelTicketCallbackContext.success();
      } else {
        mCancelTicketCallbackContext.error(accountDto.getMessage());
      }
      mCancelTicketCallbackContext = null;
    }
  }

  /**
   * Copies the connection list into a JSONArray for the JavaScript side; it is called directly
   * from execute and does not reset the field.
   */
  public void onGetConnectionsDone(AccountDto accountDto) {
    if (mConnectionsCallbackContext != null) {
      if (accountDto.getResponseStatus() == ResponseStatus.OK) {
        JSONArray ja = new JSONArray();
        for (JSONObject td : accountDto.getConnections()) {
          ja.put(td);
        }
        mConnectionsCallbackContext.success(ja);
      } else {
        mConnectionsCallbackContext.error(accountDto.getMessage());
      }
    }
  }
  
  @Override
  public void onGetExternalTicketsDone(AccountDto accountDto) {
    // Sends an object with the keys validExternalTickets and expiredExternalTickets, each holding
    // an array; the field is not reset afterwards.
    if (mExternalTicketCallbackContext != null) {
      if (accountDto.getResponseStatus() == ResponseStatus.OK) {
        JSONObject j = new JSONObject();
        JSONArray expired = new JSONArray();
        for (JSONObject td : accountDto.getExpiredExternalTickets()) {
            expired.put(td);
        }
        JSONArray valid = new JSONArray();
        for (JSONObject td : accountDto.getValidExternalTickets()) {
            valid.put(td);
        }
        try {
          j.put("validExternalTickets", valid);
          j.put("expiredExternalTickets", expired);
          mExternalTicketCallbackContext.success(j);
        } catch (JSONException e) {
          mExternalTicketCallbackContext.error(e.getMessage());
        }

      } else {
        mExternalTicketCallbackContext.error(accountDto.getMessage());
      }

    }
  }

  /**
   * Answers and then clears the favorites context, which is what lets the next getFavorites pass
   * its pending check.
   */
  public void onGetFavoritesDone(AccountDto accountDto) {
    if (mFavoriteCallbackContext != null) {
      if (accountDto.getResponseStatus() == ResponseStatus.OK) {
        JSONArray ja = new JSONArray();
        for (JSONObject td : accountDto.getFavorites()) {
          ja.put(td);
        }
        mFavoriteCallbackContext.success(ja);
      } else {
        mFavoriteCallbackContext.error(accountDto.getMessage());
      }
      mFavoriteCallbackContext = null;
    }
  }
  
  @Override
  public void onGetPersonalSettingsDone(AccountDto dto) {
    // On success the settings object from the dto is returned as it is, and the shared settings
    // field is then cleared.
    if(mPersonalSettingsCallbackContext != null) {
      if(dto.getResponseStatus() == ResponseStatus.OK) {
        JSONObject obj = dto.getPersonalSettings();
        mPersonalSettingsCallbackContext.success(obj);
      } else {
        mPersonalSettingsCallbackContext.error(dto.getMessage());
      }
      mPersonalSettingsCallbackContext = null;
    }
  }

  @Override
  public void onGetTicketsDone(AccountDto accountDto) {
    // Builds one object with four arrays. For example, two valid tickets and nothing else give
    // {"validTickets":[t1,t2],"expiredTickets":[],"ipsiTickets":[],"expiredIpsiTickets":[]}.
    if (mTicketCallbackContext != null) {
      if (accountDto.getResponseStatus() == ResponseStatus.OK) {
        JSONObject j = new JSONObject();
        JSONArray valid = new JSONArray();
        for (JSONObject td : accountDto.getValidTickets()) {
          valid.put(td);
        }
        JSONArray expired = new JSONArray();
        for (JSONObject td : accountDto.getExpiredTickets()) {
          expired.put(td);
        }

        JSONArray validIpsi = new JSONArray();
        for (JSONObject td : accountDto.getIpsiTickets()) {
          validIpsi.put(td);
        }
        JSONArray expiredIpsi = new JSONArray();
        for (JSONObject td : accountDto.getExpiredIpsiTickets()) {
          expiredIpsi.put(td);
        }

        try {
          j.put("validTickets", valid);
          j.put("expiredTickets", expired);
          j.put("ipsiTickets", validIpsi);
          j.put("expiredIpsiTickets", expiredIpsi);
          mTicketCallbackContext.success(j);
        } catch (JSONException e) {
          mTicketCallbackContext.error(e.getMessage());
        }

      } else {
        mTicketCallbackContext.error(accountDto.getMessage());
      }

    }
  }

  @Override
  public void onLoginDone(AccountDto accountDto) {
    // On success the payload is the dto's message text rather than account data.
    if (mLoginCallbackContext != null) {
      if (accountDto.getResponseStatus() == ResponseStatus.OK) {
        mLoginCallbackContext.success(accountDto.getMessage());
      } else {
        mLoginCallbackContext.error(accountDto.getMessage());
      }
    }
    // The reset sits outside the null check, so it runs on every call.
    mLoginCallbackContext = null;
  }

  @Override
  public void onPasswordChangeDone(AccountDto accountDto) {
    // Success carries no payload; a failure passes the dto's message, and the field is cleared
    // either way.
    if (mPasswordCallbackContext != null) {
      if (accountDto.getResponseStatus() == ResponseStatus.OK) {
        mPasswordCallbackContext.success();
      } else {
        mPasswordCallbackContext.error(accountDto.getMessage());
      }
      mPasswordCallbackContext = null;
    }
  }

  @Override
  public void onReloadTicketsDone(AccountDto accountDto) {
    // Uses the same four-array shape as onGetTicketsDone. The field is not reset, so it keeps
    // answering setCredentials and reloadTickets calls that share it.
    if (mReloadTicketCallbackContext != null) {
      if (accountDto.getResponseStatus() == ResponseStatus.OK) {
        JSONObject j = new JSONObject();
        JSONArray valid = new JSONArray();
        for (JSONObject td : accountDto.getValidTickets()) {
          valid.put(td);
        }
        JSONArray expired = new JSONArray();
        for (JSONObject td : accountDto.getExpiredTickets()) {
          expired.put(td);
        }

        JSONArray validIpsi = new JSONArray();
        for (JSONObject td : accountDto.getIpsiTickets()) {
          validIpsi.put(td);
        }
        JSONArray expiredIpsi = new JSONArray();
        for (JSONObject td : accountDto.getExpiredIpsiTickets()) {
          expiredIpsi.put(td);
        }

        try {
          j.put("validTickets", valid);
          j.put("expiredTickets", expired);
          j.put("ipsiTickets", validIpsi);
          j.put("expiredIpsiTickets", expiredIpsi);
          mReloadTicketCallbackContext.success(j);
        } catch (JSONException e) {
          mReloadTicketCallbackContext.error(e.getMessage());
        }

      } else {
        mReloadTicketCallbackContext.error(accountDto.getMessage());
      }

    }
  }
  
  @Override
  public void onSetPersonalSettingsDone(AccountDto dto) {
    // Answers a settings write without a payload and clears the field that is shared with settings
    // reads.
    if(mPersonalSettingsCallbackContext != null) {
      if(dto.getResponseStatus() == ResponseStatus.OK) {
        mPersonalSettingsCallbackContext.success();
      } else {
        mPersonalSettingsCallbackContext.error(dto.getMessage());
      }
      mPersonalSettingsCallbackContext = null;
    }
  }

  @Override
  public void onShowExternalTicketWithIdDone(String errorMessage) {
    // A null error message means success; any other value is passed on as the error text.
    if (mShowExternalTicketCallbackContext != null) {
      if (errorMessage == null) {
        mShowExternalTicketCallbackContext.success();
      } else {
        mShowExternalTicketCallbackContext.error(errorMessage);
      }
      mShowExternalTicketCallbackContext = null;
    }
  }

  @Override
  public void onShowTicketWithIdDone(String errorMessage, JSONObject obj) {
    // When the listener supplies ticket data, it is sent as JSON text rather than an object, so
    // the JavaScript side receives a string to parse.
    if (mShowTicketCallbackContext != null) {
      if (errorMessage != null) {
        mShowTicketCallbackContext.error(errorMessage);
      } else {
        if (obj != null) {
          mShowTicketCallbackContext.success(obj.toString());
        } else {
          mShowTicketCallbackContext.success();
        }
      }
      mShowTicketCallbackContext = null;
    }
  }
 
}
