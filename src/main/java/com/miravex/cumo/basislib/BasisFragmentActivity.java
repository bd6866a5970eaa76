/*
 * Hosts the app's fragment navigation and answers the calls that Cordova plugins make into native
 * code: location, station selection, account and ticket handling, favourites and recent
 * connections, the message centre, marketing notes and notification settings. Most long-running
 * requests create an ActivityHandler, store it in pendingRequests under its requestCode and start
 * it. onActivityResult later removes that handler and hands it the result. Direct queries read or
 * write the shared AppSession singleton, its DAOs and its SharedPreferences, and fill lists held
 * by the AccountDto they receive. Location answers flow through one LocationObservable, whose
 * observers each take a single fix or null and then unregister.
 */
package com.miravex.cumo.basislib;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationManagerCompat;

import app.res.StringIdResources;
import app.plugin.action.ActivityHandler;
import app.plugin.action.LoginAction;
import app.plugin.action.PasswordChangeHandler;
import app.plugin.action.PersonalSettingsAction;
import app.plugin.action.ReloadTicketsAction;
import app.plugin.action.StationSelectAction;
import app.plugin.action.StationSelectorAction;
import app.plugin.action.TicketBuyHandler;
import app.plugin.action.TicketCancelHandler;
import app.plugin.action.TicketDisplayAction;
import app.action.TicketShowAction;
import app.action.WebViewAction;
import app.config.UrlConfiguration;
import app.database.AppSession;
import app.database.ConnectionInfo;
import app.database.MapDownloadManager;
import app.database.LocalTicketInfoDao;
import app.database.MarketingMessage;
import app.database.MessageDao;
import app.database.MessageRecord;
import app.database.RouteDao;
import app.database.StopDao;
import app.database.TableDao;
import app.database.Ticket;
import app.database.TicketInfo;
import app.database.UserSession;
import app.device.AppLanguage;
import app.location.LocationPrompter;
import app.navigation.ConfigProvider;
import app.navigation.CordovaConfigContext;
import app.navigation.FragmentNavigator;
import app.navigation.TimePickerHandler;
import app.net.ApiClient;
import app.net.ApiManager;
import app.net.HttpManager;
import app.net.MessageSyncer;
import app.net.PiwikTracker;
import app.net.SyncHandler;
import app.support.StringUtils;
import app.rmv.controls.sync.TicketJsonCodec;
import rmv.eticket.ticketing.ServiceUrlConfig;

import com.android.datetimepicker.date.DatePickerDialog;
import com.miravex.cumo.android.rmv.MainActivity;
import com.miravex.cumo.android.rmv.R;
import com.miravex.cumo.basislib.app.CumoApplication;
import com.miravex.cumo.basislib.fragments.BasisFragment;
import com.miravex.cumo.basislib.fragments.CordovaFragment;
import com.miravex.cumo.cordova.plugins.AbstractDto;
import com.miravex.cumo.cordova.plugins.AccountDto;
import com.miravex.cumo.cordova.plugins.AccountPluginListener;
import com.miravex.cumo.cordova.plugins.AccountPluginResultListener;
import com.miravex.cumo.cordova.plugins.AnalysisPluginListener;
import com.miravex.cumo.cordova.plugins.CumoConfigPluginListener;
import com.miravex.cumo.cordova.plugins.MarketingDataDto;
import com.miravex.cumo.cordova.plugins.MessageCenterPluginListener;
import com.miravex.cumo.cordova.plugins.MessageCenterPluginResultListener;
import com.miravex.cumo.cordova.plugins.MessageDto;
import com.miravex.cumo.cordova.plugins.NativeUIPluginListener;
import com.miravex.cumo.cordova.plugins.NativeUIPluginResultListener;
import com.miravex.cumo.cordova.plugins.StationSelectorDto;
import com.miravex.cumo.cordova.plugins.StationSelectorPluginListener;
import com.miravex.cumo.cordova.plugins.StationSelectorPluginResultListener;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base activity.<br/>
 * Contains the {@link FragmentNavigator} and handles the callbacks of the
 * Cordova plugins.<br/>
 * <br/>
 * Needs to be subclassed.
 */
public abstract class BasisFragmentActivity extends AppCompatActivity implements ConfigProvider, StationSelectorPluginListener, NativeUIPluginListener, AccountPluginListener, CumoConfigPluginListener, MessageCenterPluginListener, AnalysisPluginListener, StationSelectorPluginResultListener
{

	/**
	 * Created in onCreate. onBackPressed reads its current entry, and onStationSelected reaches
	 * the fragment manager through its activity.
	 */
	public FragmentNavigator navigator;

	/**
	 * Stays null until getConfig builds it on first use.
	 */
	public CordovaConfigContext dataStore;

	/**
	 * Created in onCreate. deleteMessage registers it to receive the server's delete reply, and
	 * reloadMessages reuses it with a fresh listener.
	 */
	public MessageSyncer messageCenter;

	public MapDownloadManager ticketStore;

	/**
	 * Maps each started handler's requestCode to the handler until onActivityResult consumes it. A
	 * later handler put under the same code replaces the earlier one, so only the later one
	 * receives that result.
	 */
	public Map<Integer, ActivityHandler> pendingRequests = new HashMap<Integer, ActivityHandler>();

	/**
	 * Shared by every onGetCurrentPosition call. Each call adds an observer that removes itself
	 * after its first notification.
	 */
	public LocationObservable locationObservable = new LocationObservable();

	public long exitDeadline = 0L;

	public static class LocationObservable extends Observable
	{

		/**
		 * Sends the location, which is null when permission is denied or GPS is off, to every
		 * registered observer on the calling thread.
		 */
		public void publishLocation(final Location location)
		{
			// setChanged is protected in Observable, and notifyObservers does nothing without it,
			// so the two calls must stay paired in this wrapper.
			setChanged();
			notifyObservers(location);
		}

	}

	/**
	 * Receives one fix, or null; this is the target type that requestLocation reports to.
	 */
	public interface LocationCallback
	{
		void onLocation(Location location);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		navigator = new FragmentNavigator(this);
		messageCenter = new MessageSyncer(this);
		// Only the intent that created the activity is examined here.
		showTicketByNotification(getIntent());
	}

	/**
	 * Opens the tickets a ticket notification names (at start, or in a running app).
	 */
	public final void showTicketByNotification(Intent intent)
	{
		// Only an intent whose action is exactly "showTicketByNotification" is acted on. A null or
		// different action leaves the activity unchanged.
		String action = intent.getAction();
		if (action != null && action.equals("showTicketByNotification"))
		{
			Bundle extras = intent.getExtras();
			if (extras != null)
			{
				// The two keys are handled independently, so one intent can open a local ticket
				// and then an external one. The external lookup passes isValid false, isOnline
				// true and no callback.
				if (extras.containsKey("RMV"))
				{
					String ticketID = extras.getString("RMV");
					onShowTicketWithId(ticketID, null);
				}
				if (extras.containsKey("DB"))
				{
					String ticketID = extras.getString("DB");
					onShowExternalTicketWithId(ticketID, false, true, null);
				}
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public void onGetCurrentPosition(final OnGetCurrentPositionCallback callback)
	{
		// The observer is registered before the permission check, so that both
		// onRequestPermissionsResult and requestLocation can answer it through publishLocation.
		locationObservable.addObserver(new Observer() {
			public void update(final Observable obs, final Object obj)
			{
				// A null or non-Location value leaves response null, so the plugin receives null
				// when no fix is available.
				JSONObject response = null;
				if (obj instanceof Location) {
					final Location location = (Location) obj;
					try {
						response = new JSONObject();
						response.put("lat", location.getLatitude());
						response.put("lon", location.getLongitude());
					} catch (final JSONException e) {
						// nop
					}
				}
				// Observers left by earlier pending calls receive this same value. Each observer
				// then deletes itself, so every call is answered once.
				callback.call(response);
				locationObservable.deleteObserver(this);
			}
		});
		// On Android 6 and later the fine-location permission is checked at runtime. Without it,
		// the request is issued and the method returns, leaving the observer to be served by
		// onRequestPermissionsResult.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			if (checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
			{
				// This request code must match the one checked in onRequestPermissionsResult.
				requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 123);
				return;
			}
		}
		requestLocation(locationObservable::publishLocation);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		if (requestCode == 123)
		{
			// A denied or cancelled request, including an empty grantResults array, publishes
			// null, so waiting observers still get their one answer and are removed.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				requestLocation(locationObservable::publishLocation);
			}
			else
			{
				locationObservable.publishLocation(null);
			}
		}
	}

	/**
	 * Listener with empty bodies, handed to the location prompt so that its retry and found events
	 * are ignored.
	 */
	public class NoOpLocationCallback implements LocationPrompter.LocationFoundListener
	{

		@Override
		public void onRetry()
		{
		}

		@Override
		public void onLocationFound(Location location, boolean gpsOn)
		{
		}

	}

	/**
	 * The missing-permission lint is suppressed. The callers shown, onGetCurrentPosition and
	 * onRequestPermissionsResult, only reach this method after a permission check or grant on
	 * Android 6 and later.
	 */
	@SuppressLint("MissingPermission")
	public final void requestLocation(final LocationCallback callback)
	{
		Context context = getApplicationContext();
		final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
		// When GPS is off the prompt is shown and the callback gets null right away. The method
		// does not return, though: listeners are still registered on the other enabled providers,
		// and a later fix also goes to callback.
		if (!gps_enabled)
		{
			NoOpLocationCallback cb = new NoOpLocationCallback();
			LocationPrompter prompter = new LocationPrompter(this);
			boolean always = false;
			prompter.showLocationPrompt(always, cb);
			callback.onLocation(null);
		}
		// One listener serves every provider. The first fix from any provider is delivered, and
		// removeUpdates(this) then unregisters the listener from all providers at once, so later
		// fixes are dropped.
		final LocationListener ll = new LocationListener()
		{
			public void onLocationChanged(final Location location)
			{
				callback.onLocation(location);
				locationManager.removeUpdates(this);
			}

			public void onStatusChanged(final String provider, final int status, final Bundle extras)
			{
				return;
			}

			public void onProviderEnabled(final String string)
			{
				return;
			}

			public void onProviderDisabled(final String string)
			{
				return;
			}
		};
		// Updates are delivered on the main looper, so callback runs on the UI thread whatever
		// thread the caller used.
		Looper looper = Looper.getMainLooper();
		// Only enabled providers are returned. If none are enabled, nothing is registered and
		// callback gets no fix, only the null sent when GPS is off.
		List<String> providers = locationManager.getProviders(true);
		for (final String provider : providers)
		{
			// A zero minimum time and distance ask for the first update as soon as one exists;
			// only that first update is used.
			long minTime = 0L;
			float minDistance = 0.0F;
			locationManager.requestLocationUpdates(provider, minTime, minDistance, ll, looper);
		}
	}

	public CumoApplication getCumoApplication()
	{
		// Requires the application object to be a CumoApplication. The account and ticket handlers
		// get their ticket JSON mapper through this provider, cast to ServiceUrlConfig.
		return (CumoApplication) this.getApplication();
	}

	@Override
	public String getAppInstId()
	{
		return AppLanguage.getOpenUdid(this);
	}

	@Override
	public CordovaConfigContext getConfig()
	{
		// Builds the config context on the first call and returns the same instance on later
		// calls.
		if (this.dataStore == null)
		{
			this.dataStore = new CordovaConfigContext(this);
		}
		return this.dataStore;
	}

	@Override
	public boolean onSetNfcETicket(boolean arg0)
	{
		// Ignores the flag and reports false.
		return false;
	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
	{
		// Only codes registered in pendingRequests go to a handler. The handler is removed before
		// it is called, so it answers once. Unknown codes go to the superclass, so fragments still
		// get their own results.
		ActivityHandler pr = pendingRequests.get(requestCode);
		if (pr != null)
		{
			pendingRequests.remove(requestCode);
			pr.onActivityResult(requestCode, resultCode, data);
		}
		else
		{
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	@Override
	public void onRequestMyLocation(StationSelectorDto query, StationSelectorPluginResultListener callback)
	{
		// Shared pattern: the handler holds the plugin callback and is registered under its
		// requestCode before start, so a result can be routed back to it.
		ActivityHandler pr = new StationSelectorAction(this, callback, query);
		pendingRequests.put(pr.requestCode, pr);
		pr.start();
	}

	@Override
	public void onCancelMyLocation(StationSelectorDto query, StationSelectorPluginResultListener callback)
	{
		;
	}

	@Override
	public void onMyLocationResponse(StationSelectorDto result)
	{
		;
	}

	@Override
	public void onStationSelected(StationSelectorDto result)
	{
		// Finds the Cordova fragment by its tag. The cast fails if the tagged fragment is some
		// other BasisFragment type, and nothing is sent when the result has no name.
		BasisFragment basisFragment = (BasisFragment) navigator.activity.getSupportFragmentManager().findFragmentByTag("cordova_fragment");
		CordovaFragment cordovaFragment = (CordovaFragment) basisFragment;
		if (result.getName() != null)
		{
			// Id, name and area id are escaped because they sit inside single-quoted literals;
			// latitude and longitude are added as plain numbers. Example: the name O'Neil becomes
			// O\'Neil, so the quote does not end the literal. A null id appears as the text null
			// inside the quotes.
			String setDestinationOnCordova = "javascript:setDestinationToService('" + escapeJs(result.getId()) + "','" + escapeJs(result.getName()) + "','" + escapeJs(result.getAreaId()) + "'," + result.getLatitude() + "," + result.getLongitude() + ")";
			cordovaFragment.loadUrlIntoView(setDestinationOnCordova);
		}
	}

	/* Escapes a value for use inside a single-quoted JavaScript string */
	private static String escapeJs(String value)
	{
		// Null passes through unchanged.
		if (value == null)
		{
			return null;
		}
		// Backslashes are doubled before quotes are escaped; in the other order, the backslash
		// added before each quote would be doubled too. Example: a\b'c becomes a\\b\'c.
		return value.replace("\\", "\\\\").replace("'", "\\'");
	}

	@Override
	public void onSelectStation(StationSelectorDto arg0, StationSelectorPluginResultListener arg1)
	{
		// Same register-then-start pattern as onRequestMyLocation, here for picking a station.
		ActivityHandler pr = new StationSelectAction(this, arg1, arg0);
		pendingRequests.put(pr.requestCode, pr);
		pr.start();
	}

	@Override
	public void onPageLoaded()
	{
	}

	@Override
	public void onEnableSideMenu()
	{
		throw new NullPointerException();
	}

	@Override
	public void onDisableSideMenu()
	{
		throw new NullPointerException();
	}

	@Override
	public void onShowSideMenu()
	{
	}

	@Override
	public void onHideSideMenu()
	{
	}

	@Override
	public void onSaveAreaId(final String areaId)
	{
		// commit writes synchronously, so the area id is stored before the menu update is posted.
		SharedPreferences.Editor editor = AppSession.instance.storage.prefs.edit();
		editor.putString("AREA_ID", areaId);
		editor.commit();
		// runOnUiThread runs the work at once on the UI thread, or posts it there when called from
		// any other thread.
		this.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				BasisFragmentActivity activity = BasisFragmentActivity.this;
				// The cast requires this activity to be a MainActivity. Every listed id must exist
				// in its layout, and each button needs a left compound drawable at index 0, or the
				// loop throws.
				AppCompatActivity mainActivity = (MainActivity) activity;
				int[] menuIds = {R.id.menu_networkmaps, R.id.menu_map, R.id.menu_traffic, R.id.menu_departure_arrival,
						R.id.menu_smiles, R.id.menu_prepaid, R.id.menu_rmvpartner, R.id.menu_taxi, R.id.menu_tenminutes};
				/* These menu entries are only enabled for the area "99" */
				boolean enabled = areaId.equals("99");
				for (int i = 0; i < menuIds.length; i++)
				{
					Button button = (Button) mainActivity.findViewById(menuIds[i]);
					button.setEnabled(enabled);
					int color;
					if (enabled)
					{
						color = mainActivity.getResources().getColor(R.color.slidingmenu_text_color);
					}
					else
					{
						// Disabled entries use a fixed colour value instead of the theme resource.
						// The text and the left icon always share the same colour.
						color = -3355444;
					}
					button.setTextColor(color);
					button.getCompoundDrawables()[0].setTint(color);
				}
			}
		});
	}

	@Override
	public String onGetAreaId()
	{
		return AppSession.instance.getAreaId();
	}

	@Override
	public boolean onLogout()
	{
		// A fresh, empty UserSession is saved over the stored account, and session data is then
		// re-initialised. The result is true in every case.
		UserSession user = new UserSession();
		AppSession.instance.saveAccount(user);
		AppSession.instance.initializeData();
		return true;
	}

	@Override
	public void onLogin(AccountDto response, AccountPluginResultListener callback)
	{
		// Like the other account actions, the handler takes the ticket JSON mapper from the
		// application provider, which must be a ServiceUrlConfig.
		ActivityHandler pr = new LoginAction(this, callback, response, ((ServiceUrlConfig) getCumoApplication().getProvider()).ticketJsonMapper);
		pendingRequests.put(pr.requestCode, pr);
		pr.start();
	}

	@Override
	public void onReloadTickets(AccountDto response, AccountPluginResultListener callback)
	{
		ActivityHandler pr = new ReloadTicketsAction(this, callback, response, ((ServiceUrlConfig) getCumoApplication().getProvider()).ticketJsonMapper);
		pendingRequests.put(pr.requestCode, pr);
		pr.start();
	}

	@Override
	public void onSetCredentials(AccountDto response, AccountPluginResultListener callback)
	{
		// Stored tickets are cleared before the new account is saved, so the previous user's
		// tickets do not remain. Tickets come back through the reload handler started at the end.
		AppSession.instance.getTicketDao().clearTable();
		UserSession user = new UserSession();
		user.accessToken = response.getAccessToken();
		user.refreshToken = response.getRefreshToken();
		user.userId = response.getUserId();
		user.externalId = response.getExternalId();
		user.userName = response.getUsername();
		// The state is set to Personalized whatever values were received.
		user.loginState = UserSession.LoginState.Personalized;
		user.remainLogin = response.getRemainLoggedIn();
		AppSession.instance.saveAccount(user);
		// The saved push token, or an empty string if none is stored, is registered again for the
		// new account. The callback stores the same token back whether or not registration
		// succeeded.
		final String pushToken = AppSession.instance.storage.prefs.getString("SAVED_PN_TOKEN", "");
		ApiManager.instance.getApiClient().registerDevice(pushToken, "news,traffic,girogo", new ApiClient.DeviceCallback()
		{
			@Override
			public void onResult(boolean success, JSONObject result, String message)
			{
				SharedPreferences.Editor editor = AppSession.instance.storage.prefs.edit();
				editor.putString("SAVED_PN_TOKEN", pushToken);
				editor.commit();
			}
		});
		// Sync data is fetched, then a ticket reload handler is started; the plugin callback goes
		// only to that handler.
		TicketJsonCodec syncListener = new TicketJsonCodec();
		new SyncHandler(syncListener, null).fetchSyncData(true);
		ActivityHandler pr = new ReloadTicketsAction(this, callback, response, ((ServiceUrlConfig) getCumoApplication().getProvider()).ticketJsonMapper);
		pendingRequests.put(pr.requestCode, pr);
		pr.start();
	}

	@Override
	public boolean onGetAccount(AccountDto response)
	{
		final UserSession user = AppSession.instance.getAccount(false);
		// Empty strings become null, so the page sees absent fields rather than empty ones.
		response.setUsername(!StringUtils.isEmpty(user.userName) ? user.userName : null);
		response.setUserId(!StringUtils.isEmpty(user.userId) ? user.userId : null);
		response.setMandant(!StringUtils.isEmpty(user.mandant) ? user.mandant : null);
		response.setAccessToken(!StringUtils.isEmpty(user.accessToken) ? user.accessToken : null);
		response.setRefreshToken(!StringUtils.isEmpty(user.refreshToken) ? user.refreshToken : null);
		// The state comes from two fields. No user id gives NOTLOGGEDIN; a user id with no access
		// token gives PERSONALIZEDONECLICK; both give PERSONALIZED. Example: userId "42" with an
		// empty accessToken yields PERSONALIZEDONECLICK.
		if (StringUtils.isEmpty(user.userId))
		{
			response.setLoginState(AccountDto.LoginState.NOTLOGGEDIN);
		}
		else
		{
			if (StringUtils.isEmpty(user.accessToken))
			{
				response.setLoginState(AccountDto.LoginState.PERSONALIZEDONECLICK);
			}
			else
			{
				response.setLoginState(AccountDto.LoginState.PERSONALIZED);
			}
		}
		return true;
	}

	@Override
	public void onShowDateTimeSelector(Date input, final NativeUIPluginResultListener callback)
	{
		// Wraps the plugin callback so the chosen date reaches the page through
		// onDateTimeSelected.
		TimePickerHandler handler = new TimePickerHandler(this, new TimePickerHandler.Callback()
		{
			@Override
			public void onDateTimeSelected(Date date)
			{
				callback.onDateTimeSelected(date);
			}
		});
		handler.dateSet = true;
		if (input != null)
		{
			// With no input date, the picker opens on the handler calendar's current value.
			handler.calendar.setTime(input);
		}
		int year = handler.calendar.get(Calendar.YEAR);
		int month = handler.calendar.get(Calendar.MONTH);
		int day = handler.calendar.get(Calendar.DAY_OF_MONTH);
		DatePickerDialog datePicker = DatePickerDialog.newInstance(handler, year, month, day);
		// The handler also acts as the cancel listener, so dismissing the picker reaches it.
		datePicker.setOnCancelListener(handler);
		// Shown through the platform fragment manager of the handler's activity, not the support
		// manager.
		datePicker.show(handler.activity.getFragmentManager(), "datePicker");
	}

	@Override
	public void onBackPressed()
	{
		// The current fragment gets the first chance to consume the back press. The activity's
		// default back handling runs only when there is no fragment or it declines.
		BasisFragment fragment = navigator.current != null ? navigator.current.fragment : null;
		if (fragment == null || !fragment.handleBackPress())
		{
			super.onBackPressed();
		}
	}

	@Override
	public void onOpenWebView(final String url, final boolean modal, final String title, final String buttonText, final NativeUIPluginResultListener listener)
	{
		// The suffix is matched exactly at the end and is not stripped, so the browser receives
		// the URL with it.
		if (url.endsWith("#EXTERNAL"))
		{
			/* The clicked URL has suffix "#EXTERNAL" telling us, we have to handle it with system browser */
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			/* The given result has no success-information */
			final JSONObject success = new JSONObject();
			listener.onWebViewClosed(false, success);
			return;
		}
		/* All other URLs are handled by the app itself */
		ActivityHandler pr = null;
		// Both branches build the same WebViewAction, so modal does not change what is started.
		if (modal)
		{
			pr = new WebViewAction(this, listener, url, title, buttonText);
		}
		else
		{
			pr = new WebViewAction(this, listener, url, title, buttonText);
		}
		pendingRequests.put(pr.requestCode, pr);
		pr.start();
	}

	@Override
	public boolean onIsTestMode()
	{
		// The answer comes straight from AppSession.isInitialized.
		return AppSession.instance.isInitialized();
	}

	@Override
	public boolean onSetPersonalSettings(AccountDto response, AccountPluginResultListener callback)
	{
		// Uses the same handler class as onGetPersonalSettings and differs only by passing true.
		// Both return true as soon as the handler starts.
		ActivityHandler pr = new PersonalSettingsAction(this, callback, response, true);
		pendingRequests.put(pr.requestCode, pr);
		pr.start();
		return true;
	}

	@Override
	public boolean onGetPersonalSettings(AccountDto response, AccountPluginResultListener callback)
	{
		ActivityHandler pr = new PersonalSettingsAction(this, callback, response, false);
		pendingRequests.put(pr.requestCode, pr);
		pr.start();
		return true;
	}

	@Override
	public boolean onSetRemainLoggedIn(AccountDto response)
	{
		// Reads the stored account, changes only remainLogin and saves it back, so every other
		// field is kept.
		UserSession user = AppSession.instance.getAccount(false);
		user.remainLogin = response.getRemainLoggedIn();
		AppSession.instance.saveAccount(user);
		return true;
	}

	@Override
	public void onCancelLogin()
	{
		// Only marks the handler stored under this fixed code as done. It stays in pendingRequests
		// and is not stopped here.
		ActivityHandler activityHandler = pendingRequests.get(3000);
		if (activityHandler != null)
		{
			activityHandler.done = true;
		}
	}

	@Override
	public MarketingDataDto getMarketingData()
	{
		MarketingMessage message = AppSession.instance.loadMarketingInfo();
		MarketingDataDto dto;
		// Data is offered only when a message is stored and isDue; otherwise the page gets null.
		// The yes, no and later texts map to the link, cancel and postpone texts.
		if (message != null && message.isDue())
		{
			dto = new MarketingDataDto();
			dto.id = message.id;
			dto.title = message.title;
			dto.text = message.text;
			dto.start = message.start;
			dto.end = message.end;
			dto.linkText = message.yes;
			dto.link = message.url;
			dto.cancelText = message.no;
			dto.postponeText = message.later;
		}
		else
		{
			dto = null;
		}
		return dto;
	}

	@Override
	public boolean dismissMarketingData(boolean postpone)
	{
		MarketingMessage message = AppSession.instance.loadMarketingInfo();
		if (message != null)
		{
			SharedPreferences prefs = AppSession.instance.storage.prefs;
			SharedPreferences.Editor editor = prefs.edit();
			// The dismissed message's id goes under MA_ID and the next display time under
			// MA_AGAIN, each saved with its own synchronous commit.
			editor.putInt("MA_ID", message.id);
			editor.commit();
			Calendar again;
			if (postpone)
			{
				/* Show again at the beginning of the next day */
				again = Calendar.getInstance();
				// The current milliseconds are not cleared, so the time lands within the first
				// second of the next day. Example: a dismissal at 15:20:07.345 gives 00:00:00.345
				// on the following day.
				again.add(Calendar.DAY_OF_MONTH, 1);
				again.set(Calendar.HOUR_OF_DAY, 0);
				again.set(Calendar.MINUTE, 0);
				again.set(Calendar.SECOND, 0);
			}
			else
			{
				again = Calendar.getInstance();
				// Calendar stores these fields and resolves them only in getTimeInMillis, so
				// setting the day before the month does not roll over, even when the current month
				// has 30 days. The current time of day is kept.
				again.set(Calendar.DAY_OF_MONTH, 31);
				again.set(Calendar.MONTH, Calendar.DECEMBER);
				again.set(Calendar.YEAR, 2030);
			}
			long timeInMillis = again.getTimeInMillis();
			SharedPreferences.Editor editor2 = prefs.edit();
			editor2.putLong("MA_AGAIN", timeInMillis);
			editor2.commit();
		}
		// Returns true even when no marketing message is stored.
		return true;
	}

	@Override
	public List<MessageDto> getMessages()
	{
		// Each stored message is copied into a new MessageDto in the DAO's order, with recvDate
		// becoming date.
		List<MessageRecord> messages = AppSession.instance.getMessages().getMessages();
		ArrayList<MessageDto> result = new ArrayList<>(messages.size());
		for (MessageRecord message : messages)
		{
			MessageDto dto = new MessageDto();
			dto.content = message.content;
			dto.linkText = message.linkText;
			dto.url = message.url;
			dto.date = message.recvDate;
			dto.id = message.id;
			dto.title = message.title;
			dto.unread = message.unread;
			result.add(dto);
		}
		return result;
	}

	@Override
	public boolean markMessageAsRead(long messageID)
	{
		AppSession session = AppSession.instance;
		MessageDao messages = session.getMessages();
		// Passing false to setUnread marks the message read, and the DAO's own result is returned.
		return messages.setUnread(messageID, false);
	}

	@Override
	public boolean markMessageAsUnead(long messageID)
	{
		AppSession session = AppSession.instance;
		MessageDao messages = session.getMessages();
		// Passing true to setUnread marks the message unread again.
		return messages.setUnread(messageID, true);
	}

	@Override
	public boolean deleteMessage(long messageID)
	{
		AppSession session = AppSession.instance;
		TableDao messages = session.getMessages();
		String tableName = messages.tableName;
		String whereClause = "_id=?";
		String[] whereArgs = new String[]{Long.toString(messageID)};
		// The local row is deleted through the raw writable database before the server request
		// starts. It stays deleted whatever the server answers.
		messages.getWritableDb().delete(tableName, whereClause, whereArgs);
		/* Delete the message on the server as well */
		ApiClient client = ApiManager.instance.getApiClient();
		// The URL has the form base/mobiledevice/clientId/channel/channelId/message/id, followed
		// by "?" and, when an account id is known, "accountId=value&". Example: message 7 without
		// an account ends in "/message/7?".
		StringBuilder builder = new StringBuilder(client.baseUrl);
		builder.append("/mobiledevice/");
		builder.append(client.clientId);
		builder.append("/channel/");
		builder.append(client.channelId);
		builder.append("/message/");
		builder.append(messageID);
		builder.append("?");
		if (!StringUtils.isEmpty(client.accountId))
		{
			builder.append("accountId=");
			builder.append(client.accountId);
			builder.append("&");
		}
		HttpManager httpManager = client.httpClient;
		String url = builder.toString();
		Map<String, String> headers = client.buildHeaders();
		Integer requestId;
		// The counter is incremented and read again under the requests lock, so requestId equals
		// this request's id as long as every other increment also holds this lock.
		synchronized (httpManager.requests)
		{
			HttpManager.Request request = httpManager.new Request(++httpManager.requestCounter, "DELETE", url, headers, null, client);
			Thread thread = new Thread(request);
			httpManager.requests.put(request.id, request);
			thread.start();
			requestId = httpManager.requestCounter;
			// Registers messageCenter to receive the reply for this request id.
			client.storePending(requestId, client.new PendingRequest(9, messageCenter));
		}
		// Returns true as soon as the request thread has started, before any reply.
		return true;
	}

	@Override
	public boolean onShowTicketWithId(String id, AccountPluginResultListener callback)
	{
		// Returns false without starting anything when no ticket matches the id.
		Ticket ticket = AppSession.instance.getTicketDao().getTicket(id, true);
		if (ticket == null)
		{
			return false;
		}
		// The delivery time comes from the local ticket info row whose _id equals the ticket's
		// rowId. It is -1 when no such row exists.
		TableDao deliveries = AppSession.instance.getLocalTicketInfo();
		String[] selectionArgs = {ticket.rowId};
		Cursor cursor = deliveries.getWritableDb().query(deliveries.tableName, LocalTicketInfoDao.columns, "_id=?", selectionArgs, null, null, null);
		long deliverytime;
		if (cursor.getCount() > 0)
		{
			cursor.moveToFirst();
			deliverytime = cursor.getLong(cursor.getColumnIndex("deliverytime"));
		}
		else
		{
			deliverytime = -1L;
		}
		// The cursor is closed before the handler starts, and the timestamp is copied onto the
		// ticket first.
		cursor.close();
		ticket.timestamp = deliverytime;
		ActivityHandler pr = new TicketShowAction(this, ticket, ((ServiceUrlConfig) getCumoApplication().getProvider()).ticketJsonMapper, callback);
		pendingRequests.put(pr.requestCode, pr);
		pr.start();
		return true;
	}

	@Override
	public boolean onGetExternalTickets(AccountDto response)
	{
		List<TicketInfo> tickets = AppSession.instance.getExternalTickets().getAllTickets();
		final Date now = new Date();
		for (final TicketInfo ti : tickets)
		{
			List<JSONObject> target = null;
			// validityEnd must parse, since now.after(null) throws. A ticket whose end lies before
			// now is expired; any other ticket, including one ending exactly now, is valid.
			Date end = StringUtils.parseDate(ti.validityEnd, StringUtils.DateFormatType.LONG);
			if (now.after(end))
			{
				target = response.getExpiredExternalTickets();
			}
			else
			{
				target = response.getValidExternalTickets();
			}
			// toJson receives the ticket itself as its argument.
			JSONObject jsonObject = ti.toJson(ti);
			target.add(jsonObject);
		}
		return true;
	}

	@Override
	public boolean onShowExternalTicketWithId(String id, boolean isValid, boolean isOnline, AccountPluginResultListener callback)
	{
		// isOnline selects how the ticket is looked up; isValid is passed only to the display
		// handler.
		TicketInfo ticket = AppSession.instance.getExternalTickets().findTicket(id, isOnline);
		if (ticket == null)
		{
			return false;
		}
		ActivityHandler pr = new TicketDisplayAction(this, ticket, isValid, callback);
		pendingRequests.put(pr.requestCode, pr);
		pr.start();
		return true;
	}

	@Override
	public boolean onLocalTicketStorageEmpty()
	{
		// Loads every local ticket only to test whether the list is empty.
		List<Ticket> tickets = AppSession.instance.getTicketDao().getAllTickets();
		boolean empty = tickets.isEmpty();
		return empty;
	}

	@Override
	public boolean onAnalysisIsTrackingActive()
	{
		SharedPreferences prefs = AppSession.instance.storage.prefs;
		String key = "ENABLE_TRACKING";
		int def = 1;
		// Tracking defaults to on, because a missing ENABLE_TRACKING value reads as 1. Only the
		// value 1 counts as active.
		int setting = prefs.getInt(key, def);
		return setting == 1;
	}

	@Override
	public boolean onAnalysisSetTrackingActive(boolean isActive)
	{
		SharedPreferences prefs = AppSession.instance.storage.prefs;
		SharedPreferences.Editor editor = prefs.edit();
		String key = "ENABLE_TRACKING";
		// Stored as int 1 or 0 rather than boolean, so this setter and onAnalysisIsTrackingActive
		// must both use the int accessors.
		int value = isActive ? 1 : 0;
		editor.putInt(key, value);
		editor.commit();
		return false;
	}

	@Override
	public boolean onAnalysisTrackAction(TrackingService service, String screenName)
	{
		// For the one service handled, only the tracker instance is obtained. The result is true
		// for every service.
		if (service == TrackingService.PIWIK)
		{
			Context appContext = getApplicationContext();
			PiwikTracker.getInstance(appContext);
		}
		return true;
	}

	@Override
	public boolean onAddFavorite(AccountDto response, JSONObject stationInfo)
	{
		RouteDao DAO = AppSession.instance.getFavoriteConnections();
		int count = DAO.count();
		// The limit is checked before parsing: at 100 or more stored favourites, the add is
		// refused with the max-favourites message.
		if (count >= 100)
		{
			response.setResponseStatus(AbstractDto.ResponseStatus.ERROR);
			int max_favorites_reached = StringIdResources.max_favorites_reached;
			String errorMessage = getString(max_favorites_reached);
			response.setMessage(errorMessage);
			return false;
		}
		ConnectionInfo connection = new ConnectionInfo(stationInfo);
		// A favourite needs both an origin id and a destination id.
		if (connection.originId == null || connection.destId == null)
		{
			response.setResponseStatus(AbstractDto.ResponseStatus.ERROR);
			int cannot_save_favorite = StringIdResources.cannot_save_favorite;
			String errorMessage = getString(cannot_save_favorite);
			response.setMessage(errorMessage);
			return false;
		}
		// Any row that queryByOrigin returns counts as a duplicate; what that query matches is
		// decided in RouteDao.
		List<ConnectionInfo> existing = DAO.queryByOrigin(connection);
		if (existing.size() == 0)
		{
			if (DAO.insert(connection))
			{
				// After a successful insert, favourites are pushed to sync and onGetFavorites
				// appends the full list to response and sets OK.
				TicketJsonCodec syncListener = new TicketJsonCodec();
				new SyncHandler(syncListener, null).pushSyncData(true);
				response.setResponseStatus(AbstractDto.ResponseStatus.OK);
				return onGetFavorites(response);
			}
			else
			{
				response.setResponseStatus(AbstractDto.ResponseStatus.ERROR);
				response.setMessage("test");
				return false;
			}
		}
		else
		{
			response.setResponseStatus(AbstractDto.ResponseStatus.ERROR);
			int already_saved_favorite = StringIdResources.already_saved_favorite;
			String errorMessage = getString(already_saved_favorite);
			response.setMessage(errorMessage);
			return false;
		}
	}

	@Override
	public boolean onGetFavorites(AccountDto response)
	{
		RouteDao favoriteConnections = AppSession.instance.getFavoriteConnections();
		List<ConnectionInfo> favorites = favoriteConnections.queryAll(true, false);
		// Entries are appended to the list the response already holds, not written over it.
		List<JSONObject> allConnections = response.getFavorites();
		for (ConnectionInfo connection : favorites)
		{
			JSONObject object = connection.toJson();
			allConnections.add(object);
		}
		response.setResponseStatus(AbstractDto.ResponseStatus.OK);
		return true;
	}

	@Override
	public boolean onRemoveAllConnections(AccountDto response)
	{
		// Clears both recent connections and recent stops, then returns the connection list, now
		// empty.
		RouteDao lastConnections = AppSession.instance.getLastConnections();
		lastConnections.clearTable();
		StopDao lastStops = AppSession.instance.getLastStops();
		lastStops.clearTable();
		return onGetConnections(response);
	}

	@Override
	public boolean onMoveConnection(AccountDto response, String fromId, int position)
	{
		return false;
	}

	@Override
	public boolean onGetConnections(AccountDto response)
	{
		AppSession session = AppSession.instance;
		RouteDao DAO = session.getLastConnections();
		List<ConnectionInfo> connections = DAO.queryAll(true, false);
		List<JSONObject> dtoList = response.getConnections();
		for (ConnectionInfo connection : connections)
		{
			JSONObject object = connection.toJson();
			dtoList.add(object);
		}
		response.setResponseStatus(AbstractDto.ResponseStatus.OK);
		return true;
	}

	@Override
	public boolean onAddConnection(AccountDto response, JSONObject stationInfo)
	{
		RouteDao connections = AppSession.instance.getLastConnections();
		ConnectionInfo connection = new ConnectionInfo(stationInfo);
		// Invalid or duplicate connections are not stored. They are still answered with the
		// current list and status OK, as a successful add would be.
		if (connection.originId == null || connection.destId == null)
		{
			return onGetConnections(response);
		}
		List<ConnectionInfo> existing = connections.queryByOrigin(connection);
		if (existing.size() > 0)
		{
			return onGetConnections(response);
		}
		if (connections.insert(connection))
		{
			/* Keep only the newest 40 connections */
			String[] surplusIds = null;
			// Rows are read in ascending _id order, so the lowest ids come first. Example: 43 rows
			// give a surplus of 3, the first three ids are collected and deleted, and 40 remain.
			Cursor cursor = connections.getWritableDb().query(connections.tableName, RouteDao.columns, null, null, null, null, "_id");
			int surplus = cursor.getCount() - 40;
			if (surplus > 0)
			{
				surplusIds = new String[surplus];
				cursor.moveToFirst();
				for (int i = 0; i < surplus; i++)
				{
					surplusIds[i] = cursor.getString(cursor.getColumnIndex("_id"));
					cursor.moveToNext();
				}
			}
			cursor.close();
			if (surplusIds != null)
			{
				String idList = TextUtils.join(",", surplusIds);
				// The ids are joined into an IN list; each one comes straight from the table's own
				// _id column.
				connections.getWritableDb().execSQL(String.format("DELETE FROM %s WHERE %s in (%s);", connections.tableName, "_id", idList));
			}
			return onGetConnections(response);
		}
		else
		{
			// A failed insert reports ERROR with an empty message and returns false.
			response.setResponseStatus(AbstractDto.ResponseStatus.ERROR);
			String emptyString = "";
			response.setMessage(emptyString);
			return false;
		}
	}

	@Override
	public boolean onRemoveConnection(AccountDto response, String connectionID)
	{
		AppSession session = AppSession.instance;
		RouteDao lastConnections = session.getLastConnections();
		lastConnections.deleteById(connectionID);
		return onGetConnections(response);
	}

	@Override
	public boolean onRemoveFavorite(AccountDto response, String connectionID)
	{
		AppSession session = AppSession.instance;
		RouteDao favoriteConnections = session.getFavoriteConnections();
		// Removing a favourite pushes sync data, just as adding one does.
		favoriteConnections.deleteById(connectionID);
		TicketJsonCodec syncListener = new TicketJsonCodec();
		new SyncHandler(syncListener, null).pushSyncData(true);
		return onGetFavorites(response);
	}

	@Override
	public JSONObject onGetServerUrls()
	{
		try
		{
			ServiceUrlConfig services = (ServiceUrlConfig) getCumoApplication().getProvider();
			UrlConfiguration urlConfig = services.urlConfig;
			UrlConfiguration urlSource = (UrlConfiguration) urlConfig;
			AppSession session = AppSession.instance;
			boolean initialized = session.isInitialized();
			// Built first with the session's initialized flag. If that gives null, it is built
			// again with false. Example: initialized true and a null result lead to a second call
			// with false. A JSONException is logged and null is returned.
			JSONObject object = urlSource.buildConfig(initialized);
			if (object == null)
			{
				ServiceUrlConfig services2 = (ServiceUrlConfig) getCumoApplication().getProvider();
				UrlConfiguration urlConfig2 = services2.urlConfig;
				UrlConfiguration urlSource2 = (UrlConfiguration) urlConfig2;
				object = urlSource2.buildConfig(false);
			}
			if (object != null)
			{
				return object;
			}
			return null;
		}
		catch (JSONException e)
		{
			String name = getClass().getName();
			Log.e(name, "Error parsing server configuration: " + e.getLocalizedMessage());
		}
		return null;
	}

	@Override
	public boolean onGetTickets(AccountDto response)
	{
		List<Ticket> ticketList = AppSession.instance.getTicketDao().getAllTickets();
		final Date now = new Date();
		for (final Ticket t : ticketList)
		{
			List<JSONObject> target = null;
			try
			{
				// The layout must not be null. Tickets with the layout checked here are valid only
				// when not expired and not past their end. IPSI tickets are split by isValid, and
				// all others are skipped.
				String layout = t.getLayout();
				if (layout.equals("RMV.2"))
				{
					final Date end = t.getValidityEnd();
					target = !t.isExpired() && !now.after(end) ? response.getValidTickets() : response.getExpiredTickets();
				}
				else if (t.isIpsi())
				{
					target = t.isValid() ? response.getIpsiTickets() : response.getExpiredIpsiTickets();
				}
				else
				{
					continue;
				}
				JSONObject ticket = t.toJson();
				target.add(ticket);
			}
			catch (JSONException e)
			{
				// A ticket that fails to format is logged and left out, and the loop goes on with
				// the next one.
				String name = getClass().getName();
				Log.e(name, "Could not format ticket: " + e.getLocalizedMessage());
			}
		}
		return true;
	}

	@Override
	public boolean onGetAllTicketData(String id, AccountDto response)
	{
		// Uses false as the lookup flag, where onShowTicketWithId uses true. The ticket goes into
		// the valid list whatever its state.
		Ticket ticket = AppSession.instance.getTicketDao().getTicket(id, false);
		if (ticket == null)
		{
			return false;
		}
		try
		{
			JSONObject ticketJson = ticket.toJson();
			List<JSONObject> validTickets = response.getValidTickets();
			validTickets.add(ticketJson);
			return true;
		}
		catch (JSONException e)
		{
			String name = getClass().getName();
			Log.e(name, "Could not create json object from ticket info: " + e.getLocalizedMessage());
		}
		return false;
	}

	@Override
	public void onCancelTicket(AccountDto response, String id, AccountPluginResultListener callback)
	{
		// Same register-then-start pattern; the handler also gets the id of the ticket to cancel.
		ActivityHandler pr = new TicketCancelHandler(this, callback, response, id, ((ServiceUrlConfig) getCumoApplication().getProvider()).ticketJsonMapper);
		pendingRequests.put(pr.requestCode, pr);
		pr.start();
	}

	@Override
	public void onChangePassword(AccountDto response, AccountPluginResultListener callback)
	{
		ActivityHandler pr = new PasswordChangeHandler(this, callback, response, ((ServiceUrlConfig) getCumoApplication().getProvider()).ticketJsonMapper);
		pendingRequests.put(pr.requestCode, pr);
		pr.start();
	}

	@Override
	public void onBuy(AccountDto request, JSONObject jsonArgs, boolean openResultDialog, JSONObject jsonCart, JSONArray jsonProducts, AccountPluginResultListener result)
	{
		// The buy handler receives the cart, products and openResultDialog unchanged, and answers
		// through result.
		ActivityHandler pr = new TicketBuyHandler(this, result, request, jsonArgs, openResultDialog, jsonCart, jsonProducts, ((ServiceUrlConfig) getCumoApplication().getProvider()).ticketJsonMapper);
		pendingRequests.put(pr.requestCode, pr);
		pr.start();
	}

	@Override
	public boolean isNotificationEnabled(MessageCenterPluginResultListener listener)
	{
		int sdkVersion = Build.VERSION.SDK_INT;
		// Below API 26 the post-notification app op is read through reflection on AppOpsManager.
		if (sdkVersion < 26)
		{
			final AppOpsManager appOpsManager = (AppOpsManager) getSystemService(Context.APP_OPS_SERVICE);
			final ApplicationInfo appInfo = getApplicationInfo();
			String pkg = getApplicationContext().getPackageName();
			int uid = appInfo.uid;
			Class appOpsClass = null;
			try
			{
				appOpsClass = Class.forName(AppOpsManager.class.getName());
				Method checkOpNoThrowMethod = appOpsClass.getMethod(
						"checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
				Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");
				// The field is static, so the object passed to get is ignored.
				int value = (int) opPostNotificationValue.get(Integer.class);
				Object opResult = checkOpNoThrowMethod.invoke(appOpsManager, value, uid, pkg);
				int pushEnabled = (int) opResult;

				// Notifications count as enabled only when the mode equals MODE_ALLOWED. If
				// reflection throws, the listener is not called at all, though true is still
				// returned.
				boolean isEnabled = pushEnabled == AppOpsManager.MODE_ALLOWED;
				listener.onNotificationEnabled(isEnabled);
			}
			catch (ClassNotFoundException e)
			{
				e.printStackTrace();
			}
			catch (NoSuchMethodException e)
			{
				e.printStackTrace();
			}
			catch (NoSuchFieldException e)
			{
				e.printStackTrace();
			}
			catch (InvocationTargetException e)
			{
				e.printStackTrace();
			}
			catch (IllegalAccessException e)
			{
				e.printStackTrace();
			}
		}
		else if (sdkVersion >= 26)
		{
			// On API 26 and above the answer comes from
			// NotificationManagerCompat.areNotificationsEnabled.
			NotificationManagerCompat notifyCompat = NotificationManagerCompat.from(this);
			boolean isEnabled = false;
			if (Build.VERSION.SDK_INT >= 24)
			{
				isEnabled = notifyCompat.areNotificationsEnabled();
			}
			else
			{
				final AppOpsManager appOpsManager = (AppOpsManager) this.getSystemService(Context.APP_OPS_SERVICE);
				final ApplicationInfo appInfo = this.getApplicationInfo();
				String pkg = this.getApplicationContext().getPackageName();
				int uid = appInfo.uid;
				try
				{
					Class appOpsClass = Class.forName(AppOpsManager.class.getName());
					Method checkOpNoThrowMethod = appOpsClass.getMethod(
							"checkOpNoThrow", Integer.TYPE, Integer.TYPE, String.class);
					Field opPostNotificationValue = appOpsClass.getDeclaredField("OP_POST_NOTIFICATION");
					int value = (int) opPostNotificationValue.get(Integer.class);
					Object opResult = checkOpNoThrowMethod.invoke(appOpsManager, value, uid, pkg);
					int pushEnabled = (int) opResult;
					if (pushEnabled == AppOpsManager.MODE_ALLOWED)
					{
						isEnabled = true;
					}
				}
				catch (ClassNotFoundException | NoSuchMethodException | NoSuchFieldException | InvocationTargetException | IllegalAccessException | RuntimeException e)
				{
					isEnabled = true;
				}
			}
			listener.onNotificationEnabled(isEnabled);
		}
		else
		{
			listener.onNotificationEnabled(true);
		}
		return true;
	}

	@Override
	public boolean pushStateUnavailable(MessageCenterPluginResultListener listener)
	{
		boolean result = false;
		// Always reports false through the listener and returns true.
		listener.onPushStateNotAvailable(result);
		return true;
	}

	@Override
	public boolean redirectNotificationSettings()
	{
		Intent intent = new Intent();
		String applicationNotificationSettings = Settings.ACTION_APP_NOTIFICATION_SETTINGS;
		intent.setAction(applicationNotificationSettings);

		// The informal package and uid extras and, from API 26, the platform's package extra are
		// all put on the same intent before it starts.
		String appPackage = "app_package";
		String packageName = getPackageName();
		intent.putExtra(appPackage, packageName);
		String appUid = "app_uid";
		ApplicationInfo applicationInfo = getApplicationInfo();
		int uid = applicationInfo.uid;
		intent.putExtra(appUid, uid);

		// for Android 8 and above
		if (Build.VERSION.SDK_INT >= 26)
		{
			String notificationsPackage = "android.provider.extra.APP_PACKAGE";
			String applicationPackage = getPackageName();
			intent.putExtra(notificationsPackage, applicationPackage);
		}
		startActivity(intent);
		return true;
	}

	@Override
	public void reloadMessages(final MessageCenterPluginResultListener listener)
	{
		MessageSyncer syncer = messageCenter;
		MessageSyncer.MessagesListener messagesListener = new MessageSyncer.MessagesListener()
		{
			@Override
			public void onMessagesReloaded()
			{
				listener.onMessagesReloaded(true, getMessages(), null);
			}
		};
		// The shared syncer's listener is replaced, so only the latest reload listener is called.
		// The plugin then gets the full list from getMessages, with true and a null third value.
		syncer.resetLastKnown = true;
		syncer.listener = messagesListener;
		ApiManager.instance.getApiClient().fetchMessages(0L, false, syncer);
	}

}
