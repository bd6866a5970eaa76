package com.miravex.cumo.android.rmv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Build;
import android.nfc.tech.IsoDep;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import androidx.core.app.NotificationManagerCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.database.AppSession;
import app.database.EncryptedPrefs;
import app.database.Ticket;
import app.database.TicketInfo;
import app.navigation.DialogHelper;
import app.navigation.FragmentFactoryRegistry;
import app.navigation.NetworkMapNavItem;
import app.navigation.UrlContent;
import app.net.ApiClient;
import app.net.ApiManager;
import app.net.GatewayClient;
import app.net.HttpManager;
import app.nfc.smartcard.ForegroundDispatchConfig;
import app.res.ViewIdResources;
import app.rmv.controls.DevSettingsClickListener;
import app.rmv.controls.NoOpClickListener;
import app.rmv.controls.TokenRefreshCallback;
import app.rmv.controls.activity.NativeUiActivityResult;
import app.rmv.controls.sync.NotificationHelper;
import app.rmv.controls.sync.SyncHandler;
import app.support.BackendType;
import app.support.StringUtils;
import rmv.eticket.ticketing.TicketActionHandler;
import rmv.eticket.ticketing.EticketRefreshTask;

import com.miravex.cumo.android.rmv.eticket.RMVNfcEticketFragment;

import com.miravex.cumo.android.rmv.custom.RMVWebFragment;
import com.miravex.cumo.android.rmv.communication.RegistrationIntentService;
import com.miravex.cumo.android.rmv.networkmaps.RMVNetworkMapListFragment;
import com.miravex.cumo.android.rmv.stationselector.RMVStationSelectorFragment;
import com.miravex.cumo.android.rmv.db.RMVDbTicketFragment;
import com.miravex.cumo.android.rmv.fragments.RMVTicketActivityFragment;
import com.miravex.cumo.basislib.BasisFragmentActivity;
import com.miravex.cumo.basislib.fragments.BasisFragment;
import com.miravex.cumo.cordova.plugins.NativeUIDto;
import com.miravex.cumo.cordova.plugins.StationSelectorDto;

import java.net.URLEncoder;
import java.util.Collections;
import java.util.Date;

import org.json.JSONObject;

import rmv.eticket.ticketing.AccountSyncTask;

/**
 * The app's main screen: the Cordova page of the web app, with the side menu whose entries switch
 * the page's state.
 */
public class MainActivity extends BasisFragmentActivity implements View.OnClickListener {

	/** The e-ticket card last held to the phone. */
	public Tag nfcTag;

	public DrawerLayout drawer;

	/** Factory id and navigator item of the NFC e-ticket page. */
	public static final int ETICKET_FRAGMENT_ID = 70;

	/** While the activity is in front, the cards held to the phone come to onNewIntent. */
	public ForegroundDispatchConfig nfcDispatch;

	/**
	 * The side menu's entries: the network maps show their list, map, departures and rewards a
	 * server's page; each other one switches the Cordova page to the state of its name.
	 */
	public static final int[] MENU_IDS = {R.id.menu_networkmaps, R.id.menu_map, R.id.menu_traffic, R.id.menu_departure_arrival,
			R.id.menu_smiles, R.id.menu_prepaid, R.id.menu_rmvpartner, R.id.menu_taxi, R.id.menu_tenminutes};

	/** Pages outside the side menu: the tickets page (its number as in DEFAULT_PAGE) and the message center. */
	public static final int PAGE_TICKETS = 1;
	public static final int PAGE_MESSAGES = 4;

	/** The push service's broadcasts: the token of a registration, a message that came in. */
	public final BroadcastReceiver pushReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if ("gcm-receive-push-message".equals(intent.getAction()))
			{
				navigator.selectItem(PAGE_MESSAGES);
			}
			else if (intent.hasExtra("gcm.token"))
			{
				// The token is kept for later registrations (login, new account) and registered now
				String token = intent.getStringExtra("gcm.token");
				AppSession.instance.storage.putPlain("SAVED_PN_TOKEN", token);
				ApiManager.instance.getApiClient().registerDevice(token, "news,traffic,girogo", null);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		FragmentFactoryRegistry.getInstance().register(FragmentFactoryRegistry.WEB_FRAGMENT_ID, new RMVWebFragment.RMVWebFragmentFactory(new TicketActionHandler(this)));
		FragmentFactoryRegistry.getInstance().register(FragmentFactoryRegistry.STATION_SELECTOR_ID, new RMVStationSelectorFragment.StationSelectorFactory());
		FragmentFactoryRegistry.getInstance().register(FragmentFactoryRegistry.NETWORK_MAP_LIST_ID, new RMVNetworkMapListFragment.MapListFactory());
		setContentView(R.layout.activity_main);
		drawer = (DrawerLayout) findViewById(R.id.drawer);
		navigator.rootView = findViewById(ViewIdResources.container);
		navigator.baseUrl = "file:///android_asset/www/";
		FragmentFactoryRegistry.getInstance().register(FragmentFactoryRegistry.TICKET_ACTIVITY_ID, new RMVTicketActivityFragment.TicketFragmentFactory());
		FragmentFactoryRegistry.getInstance().register(71, new RMVDbTicketFragment.TicketFragmentFactory());

		Bundle args = new Bundle();
		args.putString("loadUrl", navigator.resolveUrl("index.html"));
		BasisFragment cordova = FragmentFactoryRegistry.getInstance().getFactory(FragmentFactoryRegistry.CORDOVA_FRAGMENT_ID)
				.createFragment("cordova_fragment", args);
		navigator.addFragment(cordova, "cordova_fragment");
		navigator.addFragment(FragmentFactoryRegistry.getInstance().getFactory(FragmentFactoryRegistry.NETWORK_MAP_LIST_ID)
				.createFragment("networkmaps_fragment", new Bundle()), "networkmaps_fragment");
		FragmentFactoryRegistry.getInstance().register(ETICKET_FRAGMENT_ID, new RMVNfcEticketFragment.EticketFragmentFactory());
		navigator.addFragment(FragmentFactoryRegistry.getInstance().getFactory(ETICKET_FRAGMENT_ID).createFragment("eticket_fragment", null), "eticket_fragment");
		getSupportFragmentManager().executePendingTransactions();

		navigator.itemsById.put(0, new UrlContent(navigator, 0, "cordova_fragment", "index.html", getString(R.string.app_name)));
		// The timetable web app's map and departure board and the rewards site are a web page
		// screen in this activity; the stops a page hands back go to the Cordova page.
		Bundle web = new Bundle();
		web.putBoolean("EMBEDDED", true);
		web.putBoolean("MAINPAGE", true);
		web.putBoolean("SHOW_TITLEBAR", true);
		navigator.addFragment(FragmentFactoryRegistry.getInstance().getFactory(FragmentFactoryRegistry.WEB_FRAGMENT_ID)
				.createFragment("web_fragment", web), "web_fragment");
		getSupportFragmentManager().executePendingTransactions();
		addWebPage(R.id.menu_map, BackendType.SURROUNDINGS);
		addWebPage(R.id.menu_departure_arrival, BackendType.HAFASWEBAPP);
		addWebPage(R.id.menu_smiles, BackendType.SMILES);
		for (int id : MENU_IDS)
		{
			findViewById(id).setOnClickListener(this);
			if (navigator.itemsById.containsKey(id))
			{
				continue;
			}
			UrlContent item = new UrlContent(navigator, id, "cordova_fragment", "index.html", null);
			item.state = getResources().getResourceEntryName(id).substring("menu_".length());
			navigator.itemsById.put(id, item);
		}
		// The tickets page reloads the tickets when it is shown, at most once a minute
		UrlContent tickets = new AccountSyncTask(navigator, PAGE_TICKETS, "cordova_fragment", "index.html", null);
		tickets.state = "tickets";
		navigator.itemsById.put(PAGE_TICKETS, tickets);
		UrlContent messages = new UrlContent(navigator, PAGE_MESSAGES, "cordova_fragment", "index.html", null);
		messages.state = "messagecenter";
		navigator.itemsById.put(PAGE_MESSAGES, messages);
		navigator.itemsById.put(R.id.menu_networkmaps, new NetworkMapNavItem(navigator, R.id.menu_networkmaps));
		navigator.itemsById.put(ETICKET_FRAGMENT_ID, new EticketRefreshTask(navigator, this, ETICKET_FRAGMENT_ID));
		navigator.selectItem(0);

		nfcDispatch = new ForegroundDispatchConfig(this);
		nfcDispatch.adapter = NfcAdapter.getDefaultAdapter(this);
		nfcDispatch.pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), PendingIntent.FLAG_MUTABLE);
		nfcDispatch.filters = new IntentFilter[] {new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED)};
		nfcDispatch.techLists = new String[][] {{IsoDep.class.getName()}};

		// With "Don't keep activities" on, no screen could hand its result back: offer the settings.
		if (Settings.Global.getInt(getContentResolver(), Settings.Global.ALWAYS_FINISH_ACTIVITIES, 0) == 1)
		{
			DialogHelper.getInstance().showAskDialog(this, getString(R.string.always_finish_activities),
					getString(R.string.settings), getString(R.string.cancel),
					new DevSettingsClickListener(this), new NoOpClickListener(this));
		}

		LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver, new IntentFilter("gcm-reg-complete"));
		if (Build.VERSION.SDK_INT >= 33)
		{
			registerReceiver(pushReceiver, new IntentFilter("gcm-receive-push-message"), RECEIVER_NOT_EXPORTED);
		}
		else
		{
			registerReceiver(pushReceiver, new IntentFilter("gcm-receive-push-message"));
		}
		startService(new Intent(this, RegistrationIntentService.class));
		if ("gcm-receive-push-message".equals(getIntent().getAction()))
		{
			navigator.selectItem(PAGE_MESSAGES);
		}
		startDataSync();
		exchangeSavedLogin();
	}

	/** A menu entry that shows the server's page of that type in the web page screen. */
	public final void addWebPage(int menuId, final BackendType type)
	{
		UrlContent page = new UrlContent(navigator, menuId, "web_fragment", new UrlContent.UrlProvider()
		{
			@Override
			public String getUrl()
			{
				return ApiManager.instance.getUrl(type);
			}
		});
		page.backStackEntry = new NativeUiActivityResult(this, 0);
		navigator.itemsById.put(menuId, page);
	}

	@Override
	public void onDestroy()
	{
		LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);
		unregisterReceiver(pushReceiver);
		super.onDestroy();
	}

	/**
	 * The gateway's data sync, one run at a time: the server's notice, a catalogue of the network
	 * maps newer than the one at hand (filelist.plist) and the marketing message.
	 */
	public final void startDataSync()
	{
		GatewayClient gateway = ApiManager.instance.getGatewayClient();
		synchronized (gateway)
		{
			if (gateway.accountThread == null)
			{
				SyncHandler handler = new SyncHandler();
				handler.activity = this;
				String url = gateway.getGatewayUrl();
				GatewayClient.AccountIdTask task = gateway.new AccountIdTask(url + "/status",
						url + "/filelist?version=" + AppSession.instance.getFileList().version, ApiManager.instance.getApiClient().accountId, handler);
				(gateway.accountThread = new Thread(task)).setDaemon(true);
				gateway.accountThread.start();
			}
		}
	}

	/**
	 * A login that an earlier version kept (user name and password) is exchanged for tokens at
	 * /auth; TokenRefreshCallback makes them the account's credentials and drops the kept login.
	 */
	public final void exchangeSavedLogin()
	{
		final EncryptedPrefs storage = AppSession.instance.storage;
		if (storage.getSecureSalted("PASSWD") == null)
		{
			return;
		}
		final ApiClient client = ApiManager.instance.getApiClient();
		final TokenRefreshCallback callback = new TokenRefreshCallback(this);
		new Thread(() -> {
			StringBuilder body = new StringBuilder();
			try
			{
				String form = "client_id=" + client.clientId + "&grant_type=password&username=" + URLEncoder.encode(storage.getSecureSalted("USER"), "UTF-8")
						+ "&password=" + URLEncoder.encode(storage.getSecureSalted("PASSWD"), "UTF-8");
				HttpManager.Response response = client.httpClient.execute("POST", client.baseUrl + "/auth",
						Collections.singletonMap("Content-Type", "application/x-www-form-urlencoded"), form, body);
				callback.onResult(response.code == 200, response.code == 200 ? new JSONObject(body.toString()) : null, response.message);
			}
			catch (Exception e)
			{
				callback.onResult(false, null, e.getMessage());
			}
		}).start();
	}

	@Override
	public void onNewIntent(Intent intent)
	{
		super.onNewIntent(intent);
		setIntent(intent);
		String action = intent.getAction();
		showTicketByNotification(intent);
		if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) || NfcAdapter.ACTION_TAG_DISCOVERED.equals(action))
		{
			nfcTag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
			// The e-ticket page comes up and reads the card.
			navigator.selectItem(ETICKET_FRAGMENT_ID);
		}
		else if ("gcm-receive-push-message".equals(action))
		{
			navigator.selectItem(PAGE_MESSAGES);
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();
		if (nfcDispatch.adapter != null)
		{
			nfcDispatch.adapter.enableForegroundDispatch(this, nfcDispatch.pendingIntent, nfcDispatch.filters, nfcDispatch.techLists);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		if (nfcDispatch.adapter != null)
		{
			nfcDispatch.adapter.disableForegroundDispatch(this);
		}
	}

	/**
	 * A side menu entry: the page switches to its state and the menu closes. The page's calls
	 * below arrive off the UI thread, so they change the views on it.
	 */
	@Override
	public void onClick(View v)
	{
		onResetMenuItem();
		v.setSelected(true);
		navigator.selectItem(v.getId());
		onHideSideMenu();
	}

	@Override
	public void onShowSideMenu()
	{
		runOnUiThread(() -> drawer.openDrawer(GravityCompat.START));
	}

	@Override
	public void onHideSideMenu()
	{
		runOnUiThread(() -> drawer.closeDrawer(GravityCompat.START));
	}

	@Override
	public void onEnableSideMenu()
	{
		runOnUiThread(() -> drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED));
	}

	@Override
	public void onDisableSideMenu()
	{
		runOnUiThread(() -> drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED));
	}

	@Override
	public void onOpenPartnerPage()
	{
		runOnUiThread(() -> onClick(findViewById(R.id.menu_rmvpartner)));
	}

	@Override
	public void onResetMenuItem()
	{
		runOnUiThread(() -> {
			for (int id : MENU_IDS)
			{
				findViewById(id).setSelected(false);
			}
		});
	}

	/** The page's e-ticket switch, kept as ENABLE_ETICKET (1 or 0) for the personal-settings sync. */
	@Override
	public boolean onSetNfcETicket(boolean active)
	{
		AppSession.instance.storage.prefs.edit().putInt("ENABLE_ETICKET", active ? 1 : 0).commit();
		return true;
	}

	/**
	 * Shows the latest valid RMV ticket as a notification, which also shows on the lock screen, or
	 * removes the ticket notifications. False when there is no ticket to show.
	 */
	@Override
	public boolean onSetTicketOnLockScreen(boolean active)
	{
		Ticket current = null;
		for (Ticket ticket : AppSession.instance.getTicketDao().getAllTickets())
		{
			if (ticket.isValid())
			{
				current = ticket;
				break;
			}
		}
		return showOnLockScreen(active, current != null ? current.getTicketId() : null, "RMV");
	}

	/**
	 * As onSetTicketOnLockScreen, for the latest DB ticket that is still valid.
	 */
	@Override
	public boolean onSetDBTicketOnLockScreen(boolean active)
	{
		TicketInfo current = null;
		Date now = new Date();
		for (TicketInfo ticket : AppSession.instance.getExternalTickets().getAllTickets())
		{
			Date end = StringUtils.parseDate(ticket.validityEnd, StringUtils.DateFormatType.TICKET_VALIDITY_END);
			if (end != null && now.before(end))
			{
				current = ticket;
			}
		}
		return showOnLockScreen(active, current != null ? String.valueOf(current.id) : null, "DB");
	}

	public final boolean showOnLockScreen(boolean active, String ticketId, String ticketType)
	{
		if (!active)
		{
			NotificationManagerCompat.from(this).cancelAll();
			return true;
		}
		if (ticketId == null)
		{
			return false;
		}
		new NotificationHelper(this).showNotification(ticketId, null, getString(R.string.app_name), ticketType);
		return true;
	}

	/**
	 * Hands the stops that a web page screen returned (origin, destination, departure board) to
	 * the Cordova page, each as a selected station; a screen closed without a result has none.
	 */
	public void sendStationToService(NativeUIDto dto)
	{
		if (dto == null)
		{
			return;
		}
		for (StationSelectorDto station : new StationSelectorDto[]{dto.getOrigin(), dto.getDestination(), dto.getStboard()})
		{
			if (station != null)
			{
				onStationSelected(station);
			}
		}
	}
}
