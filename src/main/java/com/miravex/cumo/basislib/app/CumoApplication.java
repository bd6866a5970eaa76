package com.miravex.cumo.basislib.app;

import android.app.Application;
import android.os.SystemClock;
import android.util.Log;

import app.config.AppConfiguration;
import app.database.AppSession;
import app.device.AppLanguage;
import app.location.LocationFinder;
import app.net.ApiManager;
import app.net.ClientConfig;
import app.support.BackendType;
import app.util.Crypto;

import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

import rmv.eticket.ticketing.ServiceUrlConfig;

/**
 * The app's Application: sets up the session, the client configuration and the API manager that
 * the screens and handlers read, and hands out the app's configuration and location finder.
 */
public abstract class CumoApplication extends Application {

    /** Records when the user last did something that counts as activity. */
    public static class ActivityMonitor {
	public long lastTouch;

	public void touch() {
	    lastTouch = SystemClock.elapsedRealtime();
	}
    }

    public LocationFinder locationFinder;
    public final ActivityMonitor activityMonitor = new ActivityMonitor();

    @Override
    public void onCreate() {
	super.onCreate();
	AppSession session = AppSession.getInstance(this);
	session.initialized = session.isEndpointOverrideEnabled();

	// Channel, app id and platform come from appconfig.properties; the server URLs from the
	// production set of the app's URL configuration.
	Properties properties = session.config;
	ClientConfig config = new ClientConfig();
	config.channel = properties.getProperty("channel");
	config.appId = properties.getProperty("appId");
	config.platform = properties.getProperty("platform");
	config.versionCode = Crypto.getVersionCode(this);
	try {
	    JSONObject urls = ((ServiceUrlConfig) getProvider()).urlConfig.buildConfig(false);
	    for (BackendType type : BackendType.values()) {
		config.endpoints.put(type, urls.optString(type.getKey(), null));
	    }
	} catch (JSONException e) {
	    Log.e(CumoApplication.class.getName(), "Could not read the server URLs: " + e.getMessage());
	}
	config.serverUrl = config.endpoints.get(BackendType.OPEN_API);

	ApiManager apiManager = new ApiManager(this);
	apiManager.config = config;
	apiManager.clientId = AppLanguage.getOpenUdid(this);
	ApiManager.instance = apiManager;
    }

    /** The app's configuration: its server URLs and ticket mapper. */
    public abstract AppConfiguration getProvider();

    public LocationFinder getLocationFinder() {
	if (locationFinder == null) {
	    locationFinder = new LocationFinder(this);
	}
	return locationFinder;
    }

    public ActivityMonitor getActivityMonitor() {
	return activityMonitor;
    }
}
