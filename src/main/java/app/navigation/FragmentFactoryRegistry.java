/*
 * Maps integer ids to FragmentFactory instances so that fragments can be created by id.
 * getInstance builds one shared registry on its first call and registers the built-in factories on
 * it. register adds or replaces an entry and returns the registry for chaining, and getFactory
 * looks an entry up. The EXTRA_ constants are the Bundle keys used for a dialog's title, message
 * and button texts.
 */
package app.navigation;

import com.miravex.cumo.basislib.fragments.AlertDialogFragment;
import com.miravex.cumo.basislib.fragments.CordovaFragment;
import com.miravex.cumo.basislib.fragments.DownloadFileProgressDialogFragment;
import com.miravex.cumo.basislib.fragments.LoginPasswordDialogFragment;
import com.miravex.cumo.basislib.fragments.SomeFragment;
import com.miravex.cumo.basislib.fragments.SplashFragment;
import com.miravex.cumo.basislib.fragments.WebFragment;
import com.miravex.cumo.basislib.networkmaps.NetworkMapFragment;
import com.miravex.cumo.basislib.networkmaps.NetworkMapListFragment;
import com.miravex.cumo.basislib.stationselector.StationSelectorFragment;
import com.miravex.cumo.basislib.ticketview.TicketActivityFragment;

import java.util.HashMap;
import java.util.Map;

public class FragmentFactoryRegistry {
	public Map<Integer, FragmentFactory> factories;
	public static FragmentFactoryRegistry instance;
	
		/**
		 * Built-ins are registered only when the instance is first created. A later register call
		 * with the same id replaces the built-in factory, because HashMap.put overwrites the old
		 * value.
		 */
		public static FragmentFactoryRegistry getInstance() {
		if (instance == null) {
			instance = new FragmentFactoryRegistry();
			instance.factories.put(SOME_FRAGMENT_ID, new SomeFragment.SomeFragmentFactory());
			instance.factories.put(CORDOVA_FRAGMENT_ID, new CordovaFragment.CordovaFactory());
			instance.factories.put(STATION_SELECTOR_ID, new StationSelectorFragment.StationSelectorFactory());
			instance.factories.put(WEB_FRAGMENT_ID, new WebFragment.Factory());
			instance.factories.put(TICKET_ACTIVITY_ID, new TicketActivityFragment.TicketActivityFactory());
			instance.factories.put(ALERT_DIALOG_FACTORY_ID, new AlertDialogFragment.AlertDialogFactory());
			
			instance.factories.put(SPLASH_FRAGMENT_ID, new SplashFragment.SplashFactory());
			instance.factories.put(NETWORK_MAP_LIST_ID, new NetworkMapListFragment.Factory());
			instance.factories.put(DOWNLOAD_PROGRESS_FACTORY_ID, new DownloadFileProgressDialogFragment.DownloadProgressFactory());
			instance.factories.put(NETWORK_MAP_FRAGMENT_ID, new NetworkMapFragment.Factory());
			instance.factories.put(LOGIN_PASSWORD_FRAGMENT_ID, new LoginPasswordDialogFragment.LoginPasswordFactory());
			
		}
		return instance;
	}
	
	/**
	 * Returns null for an id that has no factory. Callers such as
	 * DialogHelper.createDialogFragment call createFragment directly on the result.
	 */
	public FragmentFactory getFactory(int type) {
		return factories.get(type);
	}
	
	public FragmentFactoryRegistry register(int identifier, FragmentFactory factory) {
	    	factories.put(identifier, factory);
	    	return this;
	}

	/**
	 * A registry built with this constructor is empty; only getInstance fills in the built-ins.
	 */
	public FragmentFactoryRegistry() {
		factories = new HashMap<Integer, FragmentFactory>();
		
	}
	/**
	 * These ids must stay distinct, because each one is a map key and a shared value would make
	 * one put overwrite another.
	 */
	public static final int SOME_FRAGMENT_ID = 99;
	public static final int STATION_SELECTOR_ID = 51;
	public static final int WEB_FRAGMENT_ID =  52;
	public static final int TICKET_ACTIVITY_ID = 53;
	public static final int CORDOVA_FRAGMENT_ID = 50;
	public static final int ALERT_DIALOG_FACTORY_ID = 60;
	
	public static final int SPLASH_FRAGMENT_ID = 63;
	// NetworkMap fragments and loginpasword fragment
	public static final int NETWORK_MAP_LIST_ID = 54;
	public static final int NETWORK_MAP_FRAGMENT_ID = 55;
	public static final int LOGIN_PASSWORD_FRAGMENT_ID = 64;
	
	//Download progress dialog
	public static final int DOWNLOAD_PROGRESS_FACTORY_ID = 56;
	/**
	 * Bundle keys that DialogHelper writes for the dialog fragments' texts.
	 */
	public static final String EXTRA_TITLE = "TITLE";
	public static final String EXTRA_MESSAGE = "MESSAGE";
	public static final String EXTRA_POSITIVE = "POSITIVE";
	public static final String EXTRA_NEGATIVE = "NEGATIVE";
}
