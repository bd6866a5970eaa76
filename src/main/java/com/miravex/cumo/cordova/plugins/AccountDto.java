package com.miravex.cumo.cordova.plugins;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Contains all account data.
 */
public class AccountDto extends AbstractDto implements Serializable {

	/**
	 * Possible states of login
	 */
	public enum LoginState{
		/**
		 * toJSONObject writes these constant names as "state", so renaming one changes what the
		 * script side receives.
		 */
		NOTLOGGEDIN,
		PERSONALIZED,
		PERSONALIZEDONECLICK
    }

	public String mUserId; //holds the user id
    public String mUsername; //holds the login data name
    public String mPassword; //holds the login data pwd
    public String mNewPassword; //holds the new pwd in case of a change
    public String mMandant;
    public String mAccessToken; //holds the access token
    public String mRefreshToken; //refresh token if needed
    public boolean mSaveAccessToken;
	/**
	 * Starts as NOTLOGGEDIN. toJSONObject also reports NOTLOGGEDIN when this is set to null.
	 */
	public LoginState mLoginState = LoginState.NOTLOGGEDIN; //holds the current state of the login
	public boolean mRemainLoggedIn;

    // Ticket lists
    public List<JSONObject> mValidTickets = new ArrayList<>();
    /**
     * All ticket lists start empty, not null. Their getters return these same list objects, so
     * changes made by callers land here.
     */
    public List<JSONObject> mExpiredTickets = new ArrayList<>();
    public List<JSONObject> mIpsiTickets = new ArrayList<>();
    public List<JSONObject> mExpiredIpsiTickets = new ArrayList<>();
    public List<JSONObject> mValidExternalTickets =  new ArrayList<>();
    public List<JSONObject> mExpiredExternalTickets =  new ArrayList<>();
    
    //Personal settings
    public JSONObject mPersonalSettings;
    
    // favorites list
    public List<JSONObject> mFavorites = new ArrayList<>();
    
    // connections list
    public List<JSONObject> mConnections = new ArrayList<>();

    /**
     * mExtToken and mExtId are left out of both toJSONObject and toString.
     */
    public String mExtToken;
    
    public String mExtId;

    /**
     * Get the user id of the account service
     * @return pUserid
     */
	public String getUserId() {
		return mUserId;
	}

    /**
     * Get the login data name
     * @return pUsername
     */
	public String getUsername() {
		return mUsername;
	}

    /**
     * Get the login data password
     * @return pPassword
     */
	public String getPassword() {
		return mPassword;
	}

    /**
     * Get the new password
     * @return pPassword
     */
    public String getNewPassword() {
        return mNewPassword;
    }

    /**
     * Get the mandant
     * @return pMandant
     */
    public String getMandant() {
        return mMandant;
    }

    /**
     * Get the Access token
     * @return pAccesst  token
     */
	public String getAccessToken() {
		return mAccessToken;
	}

    /**
     * Get the Refresh token
     * @return pRefreshToken  token
     */
    public String getRefreshToken() {
        return mRefreshToken;
    }

    /**
     * Save Access token tag
     * @return pSaveAccessToken  save access token
     */
	public boolean isSaveAccessToken() {
		return mSaveAccessToken;
	}

	/**
	 * Gets user connections
	 * @return user connections
	 */
	public List<JSONObject> getConnections() {
		return mConnections;
	}

	public List<JSONObject> getExpiredExternalTickets() {
		return mExpiredExternalTickets;
	}

	public List<JSONObject> getExpiredIpsiTickets() {
		return mExpiredIpsiTickets;
	}

	/**
	 * Gets expired (consumed/inactive) tickets
	 * @return list of expired tickets
	 */
	public List<JSONObject> getExpiredTickets() {
		return mExpiredTickets;
	}
	
    public String getExtToken() {
		return mExtToken;
	}
	
    /**
     * Reads mExtId; the accessor names say "External" while the field says "Ext".
     */
    public String getExternalId() {
		return mExtId;
	}

    /**
     * Gets favorite data
     * @return favorite data
     */
	public List<JSONObject> getFavorites() {
		return mFavorites;
	}

	public List<JSONObject> getIpsiTickets() {
		return mIpsiTickets;
	}

	/**
	 * Gets state of login
	 * @return state of login
	 */
	public LoginState getLoginState() {
		return mLoginState;
	}

	/**
	 * Gets remain keep logged in
	 * @return true or false
	 */
	public boolean getRemainLoggedIn() {
		return mRemainLoggedIn;
	}

	/**
	 * Gets personal settings
	 * @return personalSettings
	 */
	public JSONObject getPersonalSettings() {
		return mPersonalSettings;
	}

	public List<JSONObject> getValidExternalTickets() {
		return mValidExternalTickets;
	}

	public List<JSONObject> getValidTickets() {
		return mValidTickets;
	}

    /**
     * Sets the user id of the account service
     * @param pUserId The AsString-representation of the account service user_id
     */
	public void setUserId(String pUserId) {
		this.mUserId = pUserId;
	}

    /**
     * Sets the login data name
     * @param pUsername The login data name
     */
	public void setUsername(String pUsername) {
		this.mUsername = pUsername;
	}

    /**
     * Sets the login data password
     * @param pPassword The login data password
     */
	public void setPassword(String pPassword) {
		this.mPassword = pPassword;
	}

    /**
     * Sets the new password
     * @param pNewPassword The login data password
     */
    public void setNewPassword(String pNewPassword) {
        this.mNewPassword = pNewPassword;
    }

    /**
     * Sets the mandant
     * @param pMandant The mandant
     */
    public void setMandant(String pMandant) {
        this.mMandant = pMandant;
    }

    /**
     * Sets the access token for the rest service calls
     * @param pAccessToken The access token
     */
	public void setAccessToken(String pAccessToken) {
		this.mAccessToken = pAccessToken;
	}

    /**
     * Sets the refresh token for the rest service calls
     * @param mRefreshToken The refresh token
     */
	public void setRefreshToken(String mRefreshToken) {
		// The parameter shadows the field, so the "this." qualifier is required here.
		this.mRefreshToken = mRefreshToken;
	}

    /**
     * Sets the tag for saving the access token
     * @param pSaveAccessToken The tag to acess token
     */
	public void setSaveAccessToken(boolean pSaveAccessToken) {
		this.mSaveAccessToken = pSaveAccessToken;
	}	
	
	/**
     * Sets state of login
     * @param pState state of login
     */
	public void setLoginState(LoginState pState) {
		this.mLoginState = pState;
	}
	
	/**
     * Sets remain keep logged in
     * @param pRemainLoggedIn remain keep logged in
     */
	public void setRemainLoggedIn(boolean pRemainLoggedIn) {
		this.mRemainLoggedIn = pRemainLoggedIn;
	}
	
	/**
     * Sets personal settings
     * @param pPersonalSettings personal settings
     */
	public void setPersonalSettings(JSONObject pPersonalSettings) {
        mPersonalSettings = pPersonalSettings;
	}
	
	public void setExtToken(String extToken) {
        mExtToken = extToken;
	}
	
	public void setExternalId(String extId) {
        mExtId = extId;
	}

	
	/**
	 * Converts AccountDto To JSONObject
	 * @return JSONObject
	 */
	public JSONObject toJSONObject() {
		// Only five keys are exported, and null fields become empty strings so every key is always
		// present. For example, an unset mandant gives "mandant": "". The method returns null if
		// JSONException is thrown, so callers must handle null.
		try {
			JSONObject obj = new JSONObject();
			obj.put("userId", mUserId!=null? mUserId : "");
			obj.put("username", mUsername!=null? mUsername : "");
			// The access token is exported under the key "atk"; the refresh token is not exported.
			obj.put("atk", mAccessToken!=null? mAccessToken : "");
			obj.put("mandant", mMandant!=null? mMandant : "");
			obj.put("state", mLoginState!=null?mLoginState.toString():LoginState.NOTLOGGEDIN.toString());
			return obj;
		} catch (JSONException e) {
			return null;
		}	
	}

    /**
     * Of the lists, only mValidTickets and mExpiredTickets are included.
     */
    @Override
    public String toString() {
        return "AccountDto{" +
                "mUserId='" + mUserId + '\'' +
                ", mUsername='" + mUsername + '\'' +
                ", mPassword=" + (mPassword != null ? "'***'" : "null") +
                ", mNewPassword=" + (mNewPassword != null ? "'***'" : "null") +
                ", mMandant='" + mMandant + '\'' +
                ", mAccessToken=" + (mAccessToken != null ? "'***'" : "null") +
                ", mSaveAccessToken=" + mSaveAccessToken +
                ", mLoginState=" + mLoginState +
                ", mValidTickets=" + mValidTickets +
                ", mExpiredTickets=" + mExpiredTickets +
                '}';
    }
}
