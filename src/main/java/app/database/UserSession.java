/*
 * Keeps the signed-in user's state and tokens and converts them to a JSON string and back.
 * fromJson reads the same short keys that toJson writes, e.g. "atk" for the access token and "rtk"
 * for the refresh token. A missing loginstate falls back to NotLoggedIn, missing string keys come
 * back as empty strings rather than null, and a missing remainlogin comes back as false.
 */
package app.database;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class UserSession implements Serializable {
    public LoginState loginState;
    public String userId;
    public String userName;
    public String externalId;
    public String externalToken;
    public String accessToken;
    public String refreshToken;
    public String mandant;
    public boolean remainLogin;

    public enum LoginState {
        NotLoggedIn, Personalized, PersonalizedOnClick
    }

    public UserSession() {
        loginState = LoginState.NotLoggedIn;
    }

    public static UserSession fromJson(String savedUserSession) throws JSONException {
        UserSession session = new UserSession();
        JSONObject user = new JSONObject(savedUserSession);
        // valueOf needs the exact enum constant name; any other stored text throws
        // IllegalArgumentException.
        session.loginState = LoginState.valueOf(user.optString("loginstate", LoginState.NotLoggedIn.toString()));
        session.userId = user.optString("userid");
        session.userName = user.optString("username");
        session.accessToken = user.optString("atk");
        session.refreshToken = user.optString("rtk");
        session.externalId = user.optString("extid");
        session.externalToken = user.optString("exttk");
        session.mandant = user.optString("mandant");
        session.remainLogin = user.optBoolean("remainlogin");
        return session;
    }

    public String toJson() throws JSONException {
        JSONObject user = new JSONObject();
        // toString is called on loginState, so it must not be null; the constructor sets it to
        // NotLoggedIn.
        user.put("loginstate", loginState.toString());
        // In org.json, putting a null value removes the key, so null fields are written as absent
        // and read back by fromJson as empty strings.
        user.put("username", userName);
        user.put("userid", userId);
        user.put("extid", externalId);
        user.put("exttk", externalToken);
        user.put("mandant", mandant);
        user.put("atk", accessToken);
        user.put("rtk", refreshToken);
        user.put("remainlogin", remainLogin);
        return user.toString();
    }
}
