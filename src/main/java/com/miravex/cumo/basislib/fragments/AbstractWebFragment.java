/*
 * Shows web pages in a WebView and turns selected links into native actions. onViewCreated sets up
 * the WebView, installs PageClient and ChromeClient, and gives page scripts a JsBridge. From then
 * on, shouldOverrideUrlLoading picks a route by scheme, host and query: it either starts an
 * intent, reports a numeric result code to callback, or loads the URL itself. When a load fails,
 * an offline page replaces the content and hasError is set; onPageFinished then uses hasError and
 * failingUrl to clear history and switch the subclass's back navigation. PDF downloads keep
 * DownloadReceiver instances in downloadReceivers until they fire or onDestroy unregisters them.
 */
package com.miravex.cumo.basislib.fragments;

import androidx.fragment.app.FragmentTransaction;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.webkit.WebViewDatabase;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import app.util.Crypto;
import rmv.eticket.ticketing.TicketActionHandler;
import app.res.StringIdResources;
import app.res.ViewIdResources;
import app.support.Labels;
import app.support.SignatureVerifier;
import app.support.StringUtils;
import app.net.HttpManager;
import app.device.AppLanguage;
import app.error.AppException;
import app.error.CommunicationError;
import app.navigation.ResultListener;
import app.navigation.DialogHelper;
import app.navigation.FragmentFactoryRegistry;
import app.ui.CommandHandler;
import app.database.AppSession;
import app.database.StopInfo;
import app.database.TicketInfo;

import com.miravex.cumo.android.rmv.R;
import com.miravex.cumo.basislib.app.FragmentFrameActivity;
import com.miravex.cumo.cordova.plugins.NativeUIDto;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractWebFragment extends BasisFragment {
	
	/**
	 * Set to null at every page start when clearOnLoad is true.
	 */
	public String pageTitle;
	public boolean clearOnLoad;

	/**
	 * Set by onReceivedError and by loadUrlInternal(url, true). onPageFinished reads it to decide
	 * whether the history is wiped and back navigation is turned off.
	 */
	public boolean hasError;
	/**
	 * Holds the URL given to loadUrlInternal with isError true, after the trailing context markers
	 * are stripped.
	 */
	public String pendingUrl;
	/**
	 * Comes from the URL_REGEXP argument. A link that matches it in full through String.matches is
	 * fetched with HttpManager, and the response ends the hosting activity.
	 */
	public String urlRegexp;
	/**
	 * Written by JsBridge.saveBackUrl on the WebView's JavaScript thread and read by
	 * onPageFinished on the UI thread, hence volatile.
	 */
	public volatile String backUrl;
	public boolean embedded;
	public WebView webView;

	/**
	 * When set, it must be a TicketActionHandler, because shouldOverrideUrlLoading casts it. While
	 * it is null, app-scheme links are not handled natively.
	 */
	public CommandHandler actionHandler;
	/**
	 * Receives the result codes from link handling. When null, PageClient.emptyCallback is used in
	 * its place.
	 */
	public ResultListener callback;

	/**
	 * Exposed to page scripts. It is a Handler so that calls arriving on the JavaScript thread can
	 * be posted to the Looper of the thread that built it; onViewCreated builds it on the main
	 * thread.
	 */
	public static class JsBridge extends Handler {

		/**
		 * Message code that saveBackTitle uses to post a title to this handler.
		 */
		private static final int SAVE_PAGE_TITLE = 1;
		
		public final AbstractWebFragment fragment;

		public JsBridge(AbstractWebFragment fragment) {
			this.fragment = fragment;
			
		}

		@JavascriptInterface
		public String getAdditionalInformation () {
            // Passes an empty string as the second argument to AppLanguage.getLanguageInfo. It
            // needs the fragment to still be attached, because getActivity() is dereferenced.
            return AppLanguage.getLanguageInfo (fragment.getActivity().getApplicationContext(), "");
        }

		@JavascriptInterface
		public String getAppVersion() {
			return Crypto.getAppVersion(fragment.getActivity());
		}

		@JavascriptInterface
		public void saveBackTitle(String title) {
			// Posts the title as a message instead of handling it on the JavaScript binder thread.
			sendMessage(obtainMessage(SAVE_PAGE_TITLE, title));
		}

		@JavascriptInterface
		public void saveBackUrl(String url) {
			// Writes the field directly from the JavaScript thread and relies on backUrl being
			// volatile.
			this.fragment.backUrl = url;
		}

		@Override
		public void handleMessage(Message msg) {
			// Saved titles are not processed any further
			switch (msg.what) {
			case SAVE_PAGE_TITLE:
				break;
			}
		}
	}

	/**
	 * Shared with the login dialog so the dialog can finish the pending HTTP auth request that
	 * onReceivedHttpAuthRequest stores here.
	 */
	public class AuthHolder implements LoginPasswordDialogFragment.AuthHandlerHolder {
		public HttpAuthHandler authHandler;
	}

	/**
	 * Final and fixed to false, so handleMoreUrl reports false for every more: link.
	 */
	public final boolean isDownloadAllowed() {return false;}

	/**
	 * One instance per download enqueued by downloadPdf. It is registered for every
	 * ACTION_DOWNLOAD_COMPLETE broadcast, but it only ever queries its own downloadId.
	 */
	public class DownloadReceiver extends BroadcastReceiver {

		public final long downloadId;
		/**
		 * True opens the system downloads list. False opens the downloaded file with an
		 * ACTION_VIEW intent typed application/pdf.
		 */
		public boolean openInBrowser;

		public DownloadReceiver(long downloadId, boolean openInBrowser) {
			this.downloadId = downloadId;
			this.openInBrowser = openInBrowser;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			DownloadManager mgr = (DownloadManager)getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
			Cursor cursor = mgr.query(new DownloadManager.Query()
					.setFilterById(downloadId));
			// The finally block closes the cursor whether or not a row or a successful status was
			// found.
			try {
			if (cursor.moveToFirst()) {
				int columnIndex = cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
				if (DownloadManager.STATUS_SUCCESSFUL == cursor.getInt(columnIndex)) {
					String uriStr = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
					if (openInBrowser) {
						getActivity().startActivity(new Intent(DownloadManager.ACTION_VIEW_DOWNLOADS));
					} else {
						Intent intentView = new Intent(Intent.ACTION_VIEW);
						intentView.setDataAndType(Uri.parse(uriStr), "application/pdf");
						getActivity().startActivity(intentView);
					}
				} else {
					int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));
				}
			}
			} finally {
				cursor.close();
			}
			// The receiver unregisters after the first broadcast it gets and leaves the list.
			// Without the removal, onDestroy would unregister it a second time, and
			// Context.unregisterReceiver throws IllegalArgumentException for a receiver that is no
			// longer registered.
			getActivity().unregisterReceiver(this);
			downloadReceivers.remove(this);
		}
	}

	/**
	 * Every outcome finishes the activity with RESULT_OK through finishWithResult. Only the result
	 * and message fields differ between outcomes.
	 */
	public class ExitUrlCallback implements HttpManager.ResponseListener {
		public ExitUrlCallback() {
		}

		@Override
		public boolean shouldRetry(HttpManager.Request request) {
			// The exit URL is requested once and never retried.
			return false;
		}

		@Override
		public void onSuccess(int type, StringBuilder response) {
			finishWithResult(AbstractWebFragment.this, response.toString(), null);
		}

		@Override
		public void onFailure(int type, int status, String errorMsg, StringBuilder response) {
			Log.e(ExitUrlCallback.class.getName(), "Calling the exit URL failed.");
			// The message joins status and text, for example status 404 with "Not Found" gives
			// "404 - Not Found". The response body is still passed as the result.
			finishWithResult(AbstractWebFragment.this, response.toString(), status + " - " + errorMsg);
		}

		@Override
		public void onError(int type, CommunicationError error) {
			Log.e(ExitUrlCallback.class.getName(), "Calling the exit URL failed.");
			finishWithResult(AbstractWebFragment.this, null, error.getMessage());
		}

		@Override
		public void onRedirect(int type, String url) {
			Log.e(ExitUrlCallback.class.getName(), "Calling the exit URL failed.");
			finishWithResult(AbstractWebFragment.this, null, "Redirect not supported.");
		}
	}

	/**
	 * There is one holder per fragment. Each new auth prompt that needs the dialog overwrites the
	 * handler stored in it.
	 */
	public AuthHolder authHolder = new AuthHolder();

	/**
	 * Receivers that are registered and have not fired yet. Entries are added by downloadPdf and
	 * removed by DownloadReceiver.onReceive or onDestroy.
	 */
	private final List<DownloadReceiver> downloadReceivers = new ArrayList<>();

	public AbstractWebFragment() {
		super();
	}
	
	/**
	 * Override point for the object that pages reach under the name rmvappJSInternal.
	 */
	public Object createJsBridge() {
		return new JsBridge(this);
	}

	/**
	 * Called with true when the WebView can go back and no error is pending, and with false after
	 * an error.
	 */
	public abstract void updateBackNavigation(boolean enable_or_disable);

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// Set up web view
		webView = (WebView) view.findViewById(ViewIdResources.WebContentWebView);
		// JavaScript must be enabled for the rmvappJSInternal bridge to work. DOM storage and the
		// database let pages keep data on the client.
		WebSettings ws = webView.getSettings();
		ws.setLoadsImagesAutomatically(true);
		ws.setJavaScriptEnabled(true);
		ws.setAllowFileAccess(true);
		ws.setBlockNetworkImage(false);
		ws.setBuiltInZoomControls(false);
		// Geolocation data is stored in the app's private files directory.
		ws.setGeolocationDatabasePath(getActivity().getFilesDir().getAbsolutePath());
		ws.setDatabaseEnabled(true);
		ws.setDomStorageEnabled(true);
		ws.setRenderPriority(WebSettings.RenderPriority.HIGH);
		webView.setWebViewClient(new PageClient());
		webView.setWebChromeClient(new ChromeClient());
		webView.addJavascriptInterface(createJsBridge(), "rmvappJSInternal");
		// Requests focus on touch down and touch up so the WebView holds focus while the user
		// interacts with it. Returning false lets the WebView still handle the touch itself.
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				switch(motionEvent.getAction()) {
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if (!view.hasFocus()) {
							view.requestFocus();
						}
						break;
				}
				return false;
			}
		});

		// Read and adapt arguments
		Bundle arguments = getArguments();
		// Without arguments, embedded stays false and urlRegexp stays null.
		if (arguments != null) {
			embedded = arguments.getBoolean("EMBEDDED", false);
			urlRegexp = arguments.getString("URL_REGEXP", null);
		}
	}

	@Override
	public void onDestroy() {
		// Receivers that have not fired are unregistered here, so none outlive the fragment.
		for (DownloadReceiver receiver : downloadReceivers) {
			getActivity().unregisterReceiver(receiver);
		}
		downloadReceivers.clear();
		if (webView != null) {
			// Clears the stored HTTP auth credentials and all cookies. CookieManager is a
			// process-wide singleton, so every WebView in the app loses its cookies.
			WebViewDatabase.getInstance(getActivity()).clearHttpAuthUsernamePassword();
			CookieManager.getInstance().removeAllCookie();
			webView.removeAllViews();
			// removeAllViews runs before destroy, and destroy must be the last call made on this
			// WebView.
			webView.destroy();
		}
		super.onDestroy();
	}

	/**
	 * Hook that onPageStarted calls before the progress dialog is shown.
	 */
	public void onPageLoadStarted(WebView view, String url) {}

	/**
	 * Wraps result and message in a NativeUIDto stored under "DATA" and finishes with RESULT_OK
	 * even on failure. A null argument leaves that field unset. The hosting activity must be a
	 * FragmentFrameActivity, or the cast throws.
	 */
	public static void finishWithResult(AbstractWebFragment context, String result, String message) {
		String TAG = context.getClass().getName();
		FragmentFrameActivity ffa = (FragmentFrameActivity)context.getActivity();
		NativeUIDto dto = new NativeUIDto();
		if(result != null) {
			dto.setWebViewResult(result);
		}
		if(message != null) {
			dto.setMessage(message);
		}
		Bundle bundle = new Bundle();
		bundle.putSerializable("DATA",dto);
		ffa.finishWithResult(Activity.RESULT_OK,bundle);
	}

	/**
	 * Returns isDownloadAllowed(). The caller ignores the value, and the more: link is still
	 * consumed.
	 */
	public static boolean handleMoreUrl(AbstractWebFragment context, String url) {
		return context.isDownloadAllowed();
	}

	/**
	 * Copies the WebView's cookie for this URL into the Cookie header so DownloadManager sends the
	 * same session as the page. Without a file name, the title and MIME type are left to
	 * DownloadManager. The receiver is created after enqueue because it needs the id that enqueue
	 * returns.
	 */
	public static void downloadPdf(AbstractWebFragment context, String url, boolean openInBrowser, String myDownloadFileName) {
		String cookie = CookieManager.getInstance().getCookie(url);
		String TAG = context.getClass().getName();
		DownloadManager mgr = (DownloadManager)context.getActivity().getSystemService(Context.DOWNLOAD_SERVICE);
		Uri uri = Uri.parse(url);
		DownloadManager.Request request = new DownloadManager.Request(uri);
		request.addRequestHeader("Cookie", cookie);
		if(myDownloadFileName != null) {
			request.setTitle(myDownloadFileName);
			request.setMimeType("application/pdf");
		}
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		long myDownloadId = mgr.enqueue(request);
		DownloadReceiver receiver = context.new DownloadReceiver(myDownloadId, openInBrowser);
		context.downloadReceivers.add(receiver);
		context.getActivity().registerReceiver(receiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	public static void composeMail(AbstractWebFragment context, String url) {
		// ACTION_SENDTO with the mailto: URI opens a mail app with the address filled in.
		context.getActivity().startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(url)));
	}

	public static void dialNumber(AbstractWebFragment context, String url) {
		// ACTION_DIAL only opens the dialer with the number filled in; it does not place a call.
		context.getActivity().startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse(url)));
	}

	/**
	 * Does nothing before onViewCreated has set webView. hasError is set before loading so that
	 * onPageFinished sees it.
	 */
	public void loadUrlInternal(String url, boolean isError) {
		if(webView != null) {
			this.hasError = isError;

			if (!StringUtils.isEmpty(url)) {
				// The marker is removed only when it ends the URL, for example "p?a=1&context_mno"
				// becomes "p?a=1". replace then removes every occurrence of the marker.
				if (url.endsWith("&context_mno"))
					url = url.replace("&context_mno", "");
				if (url.endsWith("&context_ggo"))
					url = url.replace("&context_ggo", "");
				
				// Spaces become plus signs, for example "Main St" becomes "Main+St".
				String encodedUrl = url.replaceAll(" ", "+");
				
				url.indexOf('+');
				
				webView.loadUrl(encodedUrl);
			}
			// The stored URL is the stripped one, not the space-encoded one.
			if (isError) {
				this.pendingUrl = url;
			}
		}
	}

	public class PageClient extends WebViewClient {
		/**
		 * Set by onReceivedError. When a later onPageFinished reports the same URL, the field is
		 * cleared and back navigation is left unchanged.
		 */
		public String failingUrl = null;
		/**
		 * Stands in for a null callback so every branch can call onResult without a null check.
		 */
		public ResultListener emptyCallback = new ResultListener() {
			@Override
			public void onResult(int param, Bundle extras) {
			}
		};

		/**
		 * Checks run in order, and the first match decides. Returning false lets the WebView load
		 * the link itself. Returning true consumes it, either because it was handled or because
		 * view.loadUrl was called here. Result codes sent: 4 end/login/srvcfg, 6 buyTicketSmt, 7
		 * priceInfoSmt, 8 buyTicket, 1 station or timetable, 9 stboard.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (url.startsWith("more:")) {
				handleMoreUrl(AbstractWebFragment.this, url);
			} else if (url.startsWith("tel:")) {
				dialNumber(AbstractWebFragment.this, url);
			} else if (url.startsWith("mailto:")) {
				composeMail(AbstractWebFragment.this, url);
			} else if (url.endsWith("#EXTERNAL")) {
				// The whole URL, including the #EXTERNAL suffix, is handed to an external viewer.
				Uri o = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, o);
				AbstractWebFragment.this.getActivity().startActivity(intent);
			} else if (url.toLowerCase().endsWith(".pdf") || (url.contains("FLT") && url.contains(".pdf"))) {

				String downloadFileName = null;
				// The title is the current date in DB_TICKET format followed by a fixed suffix.
				// Other PDFs keep a null title.
				if (url.contains("FLT")) {
					downloadFileName = StringUtils.format(new Date(), StringUtils.DateFormatType.DB_TICKET) + "_DB-Online-Ticket.pdf";
				}
				downloadPdf(AbstractWebFragment.this, url, true, downloadFileName);
				// Returns false, so the WebView also goes on with the navigation after the
				// download is queued.
				return false;
			} else if (url.startsWith("https://smiles")) {
				return false;
			} else if (url.startsWith("http://billing")) {
				return false;
			} else if (url.startsWith("https://www.test.transit") || url.startsWith("https://www.transit.example")) {
				return false;
			} else {
				boolean actionHandled = false;
				if (AbstractWebFragment.this.actionHandler != null) {
					ResultListener callback1 = callback;
					if (null == callback1) {
						callback1 = emptyCallback;
					}

					// Throws ClassCastException if actionHandler is some other CommandHandler.
					TicketActionHandler ticketHandler = (TicketActionHandler) AbstractWebFragment.this.actionHandler;
					// App specific schemes are handled natively
					if (url.startsWith("rmvapp:") || url.startsWith("rmvsmt:")) {
						Uri uri = Uri.parse(url);
						String host = uri.getHost();
						String path = uri.getPath();
						// Assumed handled; branches that match nothing reset the flag so the URL
						// falls through to the exit-URL check and a normal load.
						actionHandled = true;
						if ("end".equals(host) || "login".equals(host)) {
							// The raw query is passed to handleCommand before result code 4 is
							// reported.
							ticketHandler.handleCommand(uri.getQuery());
							callback1.onResult(4, null);
						} else if ("alert".equals(host)) {
							ticketHandler.handleCommand(uri.getQuery());
						} else if ("smiles".equals(host)) {
							// With an external id, the id and a Crypto.hash of the id plus a fixed
							// suffix are appended as persid and token. Without one, the plain base
							// page is loaded.
							String personId = AppSession.instance.getAccount(false).externalId;
							StringBuilder smilesUrl = new StringBuilder("https://smiles.www.transit.example");
							if (!StringUtils.isEmpty(personId)) {
								String tokenSource = personId + "<token-salt>";
								view.loadUrl(smilesUrl.append("&persid=").append(personId).append("&token=")
										.append(Crypto.hash(tokenSource)).toString());
							} else {
								view.loadUrl("https://smiles.www.transit.example");
							}
						} else if ("/function.do".equals(path)) {
							// buyTicketSmt is tested before buyTicket because the query substring
							// "buyTicket" also matches "buyTicketSmt".
							if (uri.getQuery().contains("buyTicketSmt")) {
								String xmlUrl = Crypto.getXmlUrl(uri);
								Bundle bundle = new Bundle();
								bundle.putString("xmlurl", xmlUrl);
								callback1.onResult(6, bundle);
							} else if (uri.getQuery().contains("priceInfoSmt")) {
								String xmlUrl = Crypto.getXmlUrl(uri);
								Bundle bundle = new Bundle();
								bundle.putString("xmlurl", xmlUrl);
								callback1.onResult(7, bundle);
							} else if (uri.getQuery().contains("buyTicket") && !uri.getQuery().contains("buyTicketSmt")) {
								JSONObject ticketData = new JSONObject();
								String ticketDataStr;
								try {
									// Copies every query parameter except the two markers into
									// JSON. For example "buyTicket&zone=5" gives {"zone":"5"}. Any
									// encoding or JSON failure sends "{}" instead.
									for (String paramName : uri.getQueryParameterNames()) {
										if (!"buyTicket".equals(paramName) && !"buyTicketSmt".equals(paramName)) {
											ticketData.put(paramName, URLDecoder.decode(uri.getQueryParameter(paramName), "UTF-8"));
										}
									}
									ticketDataStr = ticketData.toString();
								} catch (JSONException e) {
									Log.e(TicketActionHandler.class.getName(), "Could not create buy ticket data: " + e.getMessage(), e);
									ticketDataStr = "{}";
								} catch (UnsupportedEncodingException e) {
									Log.e(TicketActionHandler.class.getName(), "Unsupported encoding: " + e.getMessage(), e);
									ticketDataStr = "{}";
								}
								Bundle bundle = new Bundle();
								bundle.putSerializable("buyTicketData", ticketDataStr);
								callback1.onResult(8, bundle);
							} else if (uri.getQuery().contains("timeTable")) {
								// Index 0 is the origin and index 1 the destination. Only stops
								// with an id are saved, but both go into the bundle. A null result
								// sends nothing, yet the link still counts as handled.
								StopInfo[] stops = Crypto.parseTimetableStops(uri);
								if (stops != null) {
									if (stops[0].stopId != null) {
										AppSession.instance.saveFromStation(stops[0]);
									}
									if (stops[1].stopId != null) {
										AppSession.instance.saveToStation(stops[1]);
									}
									Bundle bundle = new Bundle();
									bundle.putSerializable("origin", stops[0]);
									bundle.putSerializable("destination", stops[1]);
									callback1.onResult(1, bundle);
								}
							} else if (uri.getQuery().contains("stboard")) {
								StopInfo[] stops;
								try {
									// Splits the raw encoded query and decodes each part. For
									// example "stboard&sid=123&snm=Main%20St&stp=1" gives id
									// "123", name "Main St" and type 1. A sid of "null" becomes
									// "0", and a non-numeric stp is logged and leaves the type
									// unchanged.
									String[] params = uri.getEncodedQuery().split("&");
									stops = new StopInfo[]{new StopInfo()};
									if ("stboard".equals(params[0])) {
										for (int i = 1; i < params.length; i++) {
											params[i] = URLDecoder.decode(params[i], "UTF-8");
											if (params[i].startsWith("sid=")) {
												String stopId = params[i].substring(4);
												StopInfo stop = stops[0];
												if (stopId.equals("null")) {
													stopId = "0";
												}
												stop.stopId = stopId;
											}
											if (params[i].startsWith("snm=")) {
												stops[0].name = params[i].substring(4);
											}
											if (params[i].startsWith("stp=")) {
												String stopType = params[i].substring(4);
												try {
													stops[0].type = Integer.valueOf(stopType);
												} catch (NumberFormatException e) {
													Log.e("HAFASTools", "Invalid stop type: " + stopType);
												}
											}
										}
									}
								} catch (UnsupportedEncodingException e) {
									Log.e("HAFASTools", "Unsupported encoding UTF-8");
									stops = null;
								}
								// If the first token is not "stboard", the stop keeps a null id
								// and is not saved, but it is still sent with code 9.
								if (stops != null) {
									if (stops[0].stopId != null) {
										AppSession.instance.saveDepartureArrival(stops[0]);
									}
									Bundle bundle = new Bundle();
									bundle.putSerializable("departurearrival", stops[0]);
									callback1.onResult(9, bundle);
								}
							} else {
								StopInfo station = null;
								if (uri.getQuery().contains("getStation")) {
									try {
										// For example
										// "getStation&name=A&evaid=null&x=8.6&y=50.1&type=3&dest=1"
										// gives id "0", longitude 8.6, latitude 50.1, type 7 with
										// flag 1, and a destination. Whichever of execute=1 and
										// dest=1 comes later wins.
										String[] params = uri.getEncodedQuery().split("&");
										station = new StopInfo();
										if ("getStation".equals(params[0])) {
											Double x = null;
											Double y = null;
											for (int i = 1; i < params.length; i++) {
												params[i] = URLDecoder.decode(params[i], "UTF-8");
												if (params[i].startsWith("name=")) {
													station.name = params[i].substring(5);
												}
												if (params[i].startsWith("evaid=")) {
													String stationId = params[i].substring(6);
													if (StringUtils.isEqual(stationId, "null")) {
														stationId = "0";
													}
													station.stopId = stationId;
												}
												if (params[i].startsWith("execute=1")) {
													station.isOrigin = true;
												}
												if (params[i].startsWith("dest=1")) {
													station.isOrigin = false;
												}
												if (params[i].startsWith("x=") && !params[i].substring(2).equals("null")) {
													x = Crypto.parseDouble(params[i].substring(2));
												}
												if (params[i].startsWith("y=") && !params[i].substring(2).equals("null")) {
													y = Crypto.parseDouble(params[i].substring(2));
												}
												if (params[i].startsWith("type=")) {
													try {
														int type = Integer.valueOf(params[i].substring(5));
														// Type mapping: 0 and 1 become 0, 2 stays 2 and sets
														// flag bit 1, 3 becomes 7 and sets flag bit 1. Other
														// numbers leave the type as it was, and a
														// non-numeric value sets 0.
														if (type == 0 || type == 1) {
															station.type = 0;
														} else if (type == 2) {
															station.type = 2;
															station.flags |= 1;
														} else if (type == 3) {
															station.type = 7;
															station.flags |= 1;
														}
													} catch (NumberFormatException e) {
														station.type = 0;
													}
												}
											}
											// x is the longitude and y the latitude. They are
											// applied only when both were present and not "null".
											if (x != null && y != null) {
												station.latitude = y;
												station.longitude = x;
											}
										}
									} catch (UnsupportedEncodingException e) {
										Log.e("HAFASTools", "Unsupported encoding UTF-8");
									}
								}
								if (station != null) {
									// Coordinate based stations are addressed by their position
									if (station.type == 7 && station.getLatitude().doubleValue() != 0.0
											&& station.getLongitude().doubleValue() != 0.0) {
										// The id is built from Double.toString of both
										// coordinates, for example latitude 50.1 and longitude 8.6
										// give "wgs84:50.1:8.6".
										station.stopId = "wgs84:" + station.getLatitude() + ":" + station.getLongitude();
									}
									Bundle bundle = new Bundle();
									// isOrigin decides which session slot and which bundle key the
									// station goes to. Both cases report code 1.
									if (station.isOrigin) {
										AppSession.instance.saveFromStation(station);
										bundle.putSerializable("origin", station);
									} else {
										AppSession.instance.saveToStation(station);
										bundle.putSerializable("destination", station);
									}
									callback1.onResult(1, bundle);
								} else if (uri.getQuery().contains("ical")) {
									String icalFile = uri.getQueryParameter("file");
									String icalUrl = uri.getQueryParameter("url");
									Pair<String, String> icalSource = new Pair<>(icalFile, icalUrl);
									// The import task is given the url parameter first and the
									// file parameter second, and runs on its own thread.
									new Thread(ticketHandler.new CalendarImportTask(ticketHandler.activity, icalSource.second, icalSource.first)).start();
								} else if (uri.getQuery().contains("share")) {
									String shareText = null;
									try {
										String[] params = uri.getEncodedQuery().split("&");
										if ("share".equals(params[0])) {
											for (int i = 1; i < params.length; i++) {
												// The first text= or url= parameter wins. If neither
												// is present, the share text is null.
												if (params[i].startsWith("text=")) {
													shareText = URLDecoder.decode(params[i].substring(5), "UTF-8");
													break;
												}
												if (params[i].startsWith("url=")) {
													shareText = URLDecoder.decode(params[i].substring(4), "UTF-8");
													break;
												}
											}
										}
									} catch (UnsupportedEncodingException e) {
										Log.e("HAFASTools", "Unsupported encoding UTF-8");
									}
									Activity activity = ticketHandler.activity;
									String subject = activity.getString(R.string.more_rmv_connection);
									Intent intent = new Intent(Intent.ACTION_SEND);
									intent.setType("text/plain");
									intent.putExtra(Intent.EXTRA_TEXT, shareText);
									if (subject != null) {
										intent.putExtra(Intent.EXTRA_SUBJECT, subject);
									}
									activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.more_share)));
								} else {
									actionHandled = false;
								}
							}
						} else if ("dbticket".equals(host)) {
							String query;
							try {
								query = URLDecoder.decode(uri.getEncodedQuery(), "UTF-8");
							} catch (UnsupportedEncodingException e) {
								e.printStackTrace();
								query = "";
							}
							if (!query.isEmpty()) {
								String[] params = query.split("&");
								TicketInfo ticket = new TicketInfo();
								ticket.provider = "DB";
								for (int i = 0; i < params.length; i++) {
									if (params[i].startsWith("url=")) {
										ticket.url = params[i].substring(4);
									}
									if (params[i].startsWith("ticketinfo=")) {
										ticket.ticketInfo = params[i].substring(11);
									}
									if (params[i].startsWith("validity=")) {
										ticket.validity = params[i].substring(9);
									}
									if (params[i].startsWith("sid=")) {
										ticket.startId = params[i].substring(4);
									}
									if (params[i].startsWith("snm=")) {
										ticket.startName = params[i].substring(4);
									}
									if (params[i].startsWith("did=")) {
										ticket.destId = params[i].substring(4);
									}
									if (params[i].startsWith("dnm=")) {
										ticket.destName = params[i].substring(4);
									}
									if (params[i].startsWith("dborder=")) {
										ticket.ticketId = params[i].substring(8);
									}
									if (params[i].startsWith("TFormat=")) {
										ticket.format = params[i].substring(8);
									}
								}
								// The ticket stays valid for 48 hours
								Date validFrom = StringUtils.parseDate(ticket.validity, StringUtils.DateFormatType.LONG);
								// Example: a validity start at 10:00 gives a validity end at 10:00
								// two days later, formatted with TICKET_VALIDITY_END.
								Calendar calendar = Calendar.getInstance();
								calendar.setTime(validFrom);
								calendar.add(Calendar.HOUR_OF_DAY, 48);
								Date validUntil = calendar.getTime();
								ticket.validityEnd = StringUtils.DateFormatType.TICKET_VALIDITY_END.getFormat().format(validUntil);
								// If the ticket id is already stored, an alert is shown and
								// nothing is saved.
								if (AppSession.instance.getExternalTickets().findTicket(ticket.ticketId, false) != null) {
									FragmentActivity activity = ticketHandler.activity;
									DialogHelper.getInstance().showAlert(activity,
											activity.getString(R.string.err_DBticket_already_exists));
								} else {
									AsyncTask task = ticketHandler.new TicketSaveTask(ticketHandler.activity, ticket, callback1);
									String fileName = ticket.ticketId;
									// PDF and PNG formats get a matching extension. Any other
									// format keeps the bare ticket id as the file name.
									switch (ticket.format) {
										case "PDF":
											fileName = fileName + ".pdf";
											break;
										case "PNG":
											fileName = fileName + ".png";
											break;
									}
									// Arguments are the download URL, the file name and the
									// provider tag set above.
									task.execute(new String[]{ticket.url, fileName, "DB"});
								}
							}
						} else if ("srvcfg".equals(host)) {
							// config and sig are read from the raw encoded query. The signature is
							// checked against the still-encoded config, which is decoded only
							// after it verifies.
							String encodedQuery = uri.getEncodedQuery();
							String config = null;
							String signature = null;
							if (!TextUtils.isEmpty(encodedQuery)) {
								for (String param : encodedQuery.split("&")) {
									if (param.startsWith("config=")) {
										config = param.substring(7);
									}
									if (param.startsWith("sig=")) {
										signature = param.substring(4);
									}
								}
							}
							if (config != null && signature != null) {
								FragmentActivity activity = ticketHandler.activity;
								try {
									if (!new SignatureVerifier(activity).verify(config, signature)) {
										DialogHelper.getInstance().showAlert(activity,
												activity.getString(R.string.err_wrong_sig));
									} else {
										AppSession.instance.applyTestServerConfig(URLDecoder.decode(config, "UTF-8"));
									}
								} catch (JSONException e) {
									DialogHelper.getInstance().showAlert(activity, e.getMessage());
								} catch (UnsupportedEncodingException e) {
									DialogHelper.getInstance().showAlert(activity, e.getMessage());
								} catch (AppException e) {
									DialogHelper.getInstance().showAlert(activity, e.getMessage());
								}
							}
							// Code 4 is reported whether or not a config was found or accepted.
							callback1.onResult(4, null);
						} else {
							actionHandled = false;
						}
					}
				}

				if (actionHandled) {
					return true;
				}

				// Requires a FragmentFrameActivity host, because ExitUrlCallback ends up in
				// finishWithResult, which casts the activity.
				if ((getActivity() instanceof FragmentFrameActivity) && urlRegexp != null && url.matches(urlRegexp)) {
					HttpManager httpMgr = new HttpManager(getActivity());
					httpMgr.get(url, new ExitUrlCallback());
					return true;
				}

				// Any other link loads in this same WebView, and the method then returns true.
				view.loadUrl(url);
			}

			return true;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			AbstractWebFragment.this.onPageLoadStarted(view, url);
			// A progress dialog is shown at every page start and dismissed in onPageFinished.
			DialogHelper.getInstance().showProgress(getActivity(), getString(StringIdResources.please_wait), getString(StringIdResources.loading_data), null);
			if (clearOnLoad) {
				pageTitle = null;
			}
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			DialogHelper.getInstance().dismissProgress(getActivity());
			// An app-scheme back URL set by the page is replaced with the finished page's URL, so
			// backUrl never keeps that scheme after a page finishes.
			if ((backUrl != null) && (backUrl.startsWith("rmvapp:") || backUrl.startsWith("rmvsmt:"))) {
				backUrl = url;
			}
			if (url.endsWith("smilesAnzeigen.html")) {
				backUrl = url;
			}
			if (webView != null) {
				webView.setVisibility(View.VISIBLE);
				DialogHelper.getInstance().dismissProgress(getActivity());
			}
			// When the finished URL is the recorded failing one, only that record is cleared.
			// Otherwise a pending error wipes the history, resets hasError and turns back
			// navigation off. Failing both, back navigation follows canGoBack.
			if (url.equals(this.failingUrl)) {
				this.failingUrl = null;
			} else if (hasError && webView != null) {
				webView.clearHistory();
				hasError = false;
				updateBackNavigation(false);
			} else {
				updateBackNavigation(AbstractWebFragment.this.webView.canGoBack() && !hasError);
			}
		}

		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			String user = null;
			String pass = null;

			// Two test hosts are given fixed credentials. Other hosts try the WebView's stored
			// credentials first, and only if there are none is the login dialog opened.
			if (host.contains("www.test.transit.example")) {
				user = "<test-user>";
				pass = "<test-password>";
			} else if (host.contains("partner-test.rail.example")) {
				user = "<partner-user>";
				pass = "<partner-password>";
			}

			if (user != null && pass != null) {
				handler.proceed(user, pass);
			} else {
				String[] credentials = view.getHttpAuthUsernamePassword(host, realm);
				if (credentials != null) {
					handler.proceed(credentials[0], credentials[1]);
				} else {
					// The dialog finishes the request later through this stored handler.
					authHolder.authHandler = handler;

					// 64 is the factory of the login dialog
					LoginPasswordDialogFragment ldiag = (LoginPasswordDialogFragment)FragmentFactoryRegistry.getInstance().getFactory(64).createFragment("basicauth", new Bundle());
					ldiag.authHolder = authHolder;
					FragmentManager manager = getActivity().getSupportFragmentManager();
					// Add the dialog without a container and commit
					FragmentTransaction transaction = manager.beginTransaction();
					transaction.add(ldiag, "basicauth");
					// commitAllowingStateLoss avoids an exception if the activity state was
					// already saved, at the cost of the dialog being lost on restore.
					transaction.commitAllowingStateLoss();
				}
			}
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Leaves the default behaviour in place, which cancels the load.
			super.onReceivedSslError(view, handler, error);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// The WebView is hidden and an offline message is loaded. Because hasError is set just
			// before, updateBackNavigation always gets false here.
			webView.setVisibility(View.INVISIBLE);
			webView.loadData("<html><body>" + StringUtils.toHtml(Labels.noConnectionError) + "</body></html>", "text/html", "utf-8");
			webView.clearHistory();
			hasError = true;
			updateBackNavigation((webView.canGoBack()) && !hasError);

			this.failingUrl = failingUrl;
		}
	}

	public class ChromeClient extends WebChromeClient {

		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
			String message = consoleMessage.message();
			return true;
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// Handles the dangerous permission before HTML5 access in Android
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
					getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				// Request code 101. The dialog below is shown at once, without waiting for the
				// permission result.
				getActivity().requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 101);
			}

			// The page's origin gets the location only when the user allows it
			DialogHelper.getInstance().showAskDialog(getActivity(), getString(R.string.page_asks_location, origin),
					getString(R.string.yes), getString(R.string.no), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The third argument, false, means the choice is not remembered, so the origin
					// is asked again on its next request.
					callback.invoke(origin, true, false);
				}
			}, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					callback.invoke(origin, false, false);
				}
			});
		}

		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			// Every JavaScript alert is cancelled without being shown, and the script goes on at
			// once.
			result.cancel();
			return true;
		}
	}
}
