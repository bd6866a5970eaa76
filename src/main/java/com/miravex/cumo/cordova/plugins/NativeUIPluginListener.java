package com.miravex.cumo.cordova.plugins;

import java.util.Date;

/**
 * This interface defines asynchronous call actions that the Cordova {@link NativeUI} forwards to the activity.
 *
 */
public interface NativeUIPluginListener {
	/**
	 * Called when side menu should be shown.
	 */
	void onShowSideMenu();

	/**
	 * Called when side menu should be hidden.
	 */
	void onHideSideMenu();

	/**
	 * Called when side menu should be re-enabled.
	 */
	void onEnableSideMenu();

	/**
	 * Called when side menu should be disabled.
	 */
	void onDisableSideMenu();

	/**
	 * Called when the partner page should be opened.
	 */
	void onOpenPartnerPage();

	/**
	 * Called when menu item value should be reset to default value.
	 */
	void onResetMenuItem();

	/**
	 * Called when the date-time-selector should be opened.
	 * 
	 * @param date
	 *              base date
	 * @param listener
	 *              callback interface
	 */
	void onShowDateTimeSelector(Date date, NativeUIPluginResultListener listener);

	/**
	 * Called when a html-page should be opened.
	 * 
	 * @param url
	 *				  base url of the page
	 * @param destination
	 *				  optional value, may be null
	 * @param listener
	 *              callback interface
	 */
	void onOpenWebView(String url, boolean loadOverview, String origin, String destination, NativeUIPluginResultListener listener);

	/**
	 * Called when Html-Content of the app has been loaded.
	 */
	void onPageLoaded();
}
