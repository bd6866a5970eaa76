/*
 * Builds the options screen for one ticket and wires each option row to its action. onCreateView
 * binds the views and must run first, because onViewCreated and the click listeners write to them.
 * onViewCreated parses the ticket's "route" JSON into selectedConnection and looks it up among
 * stored favorites. The favorite, timetable and departures listeners share that field: the
 * favorite toggle inserts or deletes it, and the other two build web URLs from its station ids.
 * The e-mail listener requests a receipt for ticketData, and the refund listener closes the
 * options and finishes the ticket activity with a result.
 */
package com.miravex.cumo.android.rmv.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.database.AppSession;
import app.database.ConnectionInfo;
import app.database.RouteDao;
import app.database.Ticket;
import app.database.UserSession;
import app.navigation.DialogHelper;
import app.navigation.FragmentFactoryRegistry;
import app.net.ApiClient;
import app.net.ApiManager;
import app.support.StringUtils;
import ticket.ui.EmailSendCallback;
import rmv.eticket.ticketing.ServiceUrlConfig;

import com.miravex.cumo.android.rmv.R;
import com.miravex.cumo.basislib.app.CumoApplication;
import com.miravex.cumo.basislib.app.FragmentFrameActivity;
import com.miravex.cumo.basislib.ticketview.AbstractTicketActivityFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Options screen for one ticket: favorite toggle, e-mail receipt, timetable and departures pages,
 * and refund. onCreateView and the refund path cast optionsListener to
 * RMVTicketActivityFragment.OptionsClickListener, so the ticket screen builds it with the
 * two-argument constructor and such a listener. One that Android builds anew after a turn reads
 * its ticket from the arguments and has no listener, so it offers no refund.
 */
public class RMVTicketOptionsFragment extends AbstractTicketActivityFragment implements View.OnClickListener {

	/**
	 * Listener for this options fragment; implemented by the ticket fragment's listener.
	 */
	public interface OptionsListener {
	}
	
	/**
	 * Bound in onCreateView, so they are null until the view exists; onViewCreated and the
	 * listeners rely on that order.
	 */
	public TextView favoriteButton;
	public TextView emailButton;
	public TextView auskunftButton;
	public TextView abfahrtenButton;
	public TextView refundButton;
	
	/**
	 * Row containers for the options; onViewCreated shows or hides three of them by ticket layout,
	 * and onCreateView hides refundLayout unless the ticket is refundable.
	 */
	public RelativeLayout abfahrtenLayout;
	public RelativeLayout auskunftLayout;
	public RelativeLayout refundLayout;
	public RelativeLayout favoriteLayout;
	
	/**
	 * Two alternative title bars toggled by showStep.
	 */
	public View titleBarLayout1;
	public View titleBarLayout2;

	/**
	 * Null when the route is missing or unparsable, or when either station id is "0". After the
	 * favorites lookup it may be the stored row; a non-null id then means "is a favorite" to
	 * FavoriteClickListener.
	 */
	public ConnectionInfo selectedConnection;
	/**
	 * Set only by the constructors; with the no-argument one it stays null, so the refund row is
	 * hidden and RefundClickListener does nothing.
	 */
	public final OptionsListener optionsListener;

	public View backButton;
	public View closeButton;
	@SuppressLint("ValidFragment")
	public RMVTicketOptionsFragment(Bundle _extras, OptionsListener listener) {		
		// The cast is unchecked, so a value under "DATA" that is not a Ticket throws
		// ClassCastException here.
		ticketData = (Ticket) _extras.getSerializable("DATA");
		optionsListener = listener;		
		setArguments(_extras);
	}
	public RMVTicketOptionsFragment(){
		OptionsListener listener = null;
		optionsListener = listener;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false: the container only supplies layout parameters, and the fragment
		// manager attaches the returned view.
		final View layout = inflater.inflate(R.layout.rmv_ticket_options_fragment, container, false);
		
		titleBarLayout1 = layout.findViewById(R.id.titlebarLayout1);
		titleBarLayout2 = layout.findViewById(R.id.titlebarLayout2);
		
		backButton = layout.findViewById(R.id.titlebar_back_button);
		backButton.setOnClickListener(this);
		
		// Only the back button is used on this screen, so the close button is removed from layout.
		closeButton = (ImageButton) layout.findViewById(R.id.titlebar_close_button);
		closeButton.setVisibility(View.GONE);
		
		favoriteButton = (TextView) layout.findViewById(R.id.favorite);
		favoriteButton.setOnClickListener(new FavoriteClickListener());
		
		emailButton = (TextView) layout.findViewById(R.id.email);
		// emailButton is passed as the anchor because the listener acts only when the clicked view
		// is that anchor.
		emailButton.setOnClickListener(new EmailReceiptClickListener(emailButton));

		auskunftButton = (TextView) layout.findViewById(R.id.auskunft);
		auskunftButton.setOnClickListener(new TimetableClickListener());
		
		abfahrtenButton = (TextView) layout.findViewById(R.id.abfahrten);
		abfahrtenButton.setOnClickListener(new DeparturesClickListener());
		
		abfahrtenLayout = (RelativeLayout) layout.findViewById(R.id.abfahrten_layout);
		auskunftLayout = (RelativeLayout) layout.findViewById(R.id.auskunft_layout);
		favoriteLayout = (RelativeLayout) layout.findViewById(R.id.favorite_layout);
		
		// The refund check reads the ticket through the listener's ticket fragment, not
		// ticketData; without a listener the ticket is null and the refund row is hidden.
		Ticket ticket = optionsListener == null ? null : RMVTicketActivityFragment.getTicketForListener(((RMVTicketActivityFragment.OptionsClickListener)optionsListener).ticketFragment);
		refundLayout = (RelativeLayout) layout.findViewById(R.id.refund_layout);
		// Only the exact string "true" under "refundable" shows refund, and a missing key counts
		// as "false". In the other case refundButton stays null.
		if(ticket != null && StringUtils.isEqual(ticket.getValueOrDefault("refundable", "false" ), "true")) {	
			refundButton = (TextView) layout.findViewById(R.id.refund);
			refundButton.setOnClickListener(new RefundClickListener());
		} else {
			refundLayout.setVisibility(View.GONE);
		}
		
		return layout;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		String tickOptions = getString(R.string.ticket_options);
		if (StringUtils.isEmpty(tickOptions))
			tickOptions = getString(R.string.ticket_options);
		TextView titlebar = (TextView) getView().findViewById(R.id.titlebar_text);
		if (titlebar != null)
			titlebar.setText(tickOptions);
		
		// Show the second title bar
		showStep(2);	

		// Extract connection information from ticket object
		Ticket ticketInfo = ticketData;
		// Stays null unless both ids are valid, and it is copied to the field only after the try,
		// so a JSONException leaves selectedConnection null.
		ConnectionInfo extractedConnection = null;
		try {
			// The route is a JSON string holding "origin" and "dest" objects; getJSONObject throws
			// if either is missing, which the catch below handles.
			String routeInfoJSON = ticketInfo.getValueOrDefault("route", null);
			if (routeInfoJSON != null) {				
			    JSONObject routeInfo = new JSONObject(routeInfoJSON);
			    JSONObject origin = routeInfo.getJSONObject("origin");
				JSONObject dest = routeInfo.getJSONObject("dest");
				ConnectionInfo connection =  new ConnectionInfo();

				// "0" marks a missing id. If either end lacks one, both ends get "0", so no
				// connection is used.
				String idOrig = origin.optString("id","0");
				String idDest = dest.optString("id", "0");
				if (idOrig.equals("0") || idDest.equals("0")) {
					// Without valid station ids no connection is used
					connection.originId = "0";
					connection.originName = "Frankfurt Hbf (X)";
					connection.originType = 0;
					connection.destId = "0";
					connection.destName = "Frankfurt Anne-Frank-Siedlung (X)";
					connection.destType = 0;
				} else {
					connection.originId = idOrig;
					connection.originName = origin.optString("name", "Frankfurt Hbf (X)");
					connection.originType = origin.optInt("type",0);
					connection.destId = idDest;
					connection.destName = dest.optString("name", "Frankfurt Anne-Frank-Siedlung (X)");
					connection.destType = dest.optInt("type",0);
				}
				// The area comes from the session, not from the ticket.
				connection.areaId = AppSession.instance.getAreaId();
				// Example: origin id "3001315" and no dest id give idDest "0", so both ends become
				// "0" and nothing is assigned; favorite, timetable and departures then do nothing.
				if (!connection.originId.equals("0") && !connection.destId.equals("0"))
					 extractedConnection = connection;
			}
			
		} catch (JSONException e) {
			// Logged and skipped, so the screen still opens, only without a connection.
			Log.e(RMVTicketOptionsFragment.class.getName(), "Could not extract connection from ticket: " + e.getMessage(), e);
		}	
		selectedConnection = extractedConnection;
		
		if (selectedConnection != null) {			
			// queryByOrigin gets the whole parsed connection. The first match replaces
			// selectedConnection, so its stored id decides the button text; with no match the text
			// set in the layout stays.
			RouteDao routeDao = AppSession.instance.getFavoriteConnections();
			ArrayList<ConnectionInfo> favorites = (ArrayList<ConnectionInfo>) routeDao.queryByOrigin(selectedConnection);
			
			if (favorites.size() > 0) {
				// Assign ID if connection is a favorite
				selectedConnection = favorites.get(0);
				
				if (selectedConnection == null || selectedConnection.id == null)
					favoriteButton.setText(getString(R.string.addFavorite));
				else
					favoriteButton.setText(getString(R.string.delete_favorite));
			}					
		} else if (selectedConnection != null &&  selectedConnection.id != null) {
			favoriteButton.setText(getString(R.string.addFavorite));
		} else{
			favoriteButton.setText(getString(R.string.addFavorite));
		}
		
		// Under some conditions, hide some of the buttons
		String layout = ticketInfo.getLayout();
		// "IPSI.1" hides timetable, departures and favorite; "RMV.2" and any other value show all
		// three.
		switch(layout) {
		case "IPSI.1":
			auskunftLayout.setVisibility(View.GONE);
			abfahrtenLayout.setVisibility(View.GONE);
			favoriteLayout.setVisibility(View.GONE);
			break;
		case "RMV.2":
		default:
			auskunftLayout.setVisibility(View.VISIBLE);
			abfahrtenLayout.setVisibility(View.VISIBLE);
			favoriteLayout.setVisibility(View.VISIBLE);
		}

	}

	@Override
	public void onClick(View v) {
		// Back removes only this fragment; every other view is handled as a back press.
		if (v == backButton)
			getActivity().getSupportFragmentManager().beginTransaction().remove(this).commit();
		else
			handleBackPress();
	}

	
	// ================================================================================================
	//
	//                                        Click listeners
	//
	// ================================================================================================	
	public class FavoriteClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// Limit the number of favorites
			int routeCount = AppSession.instance.getFavoriteConnections().count();
			// requireNonNull throws if the provider has no urlConfig, which aborts the click
			// before any favorite changes.
			ServiceUrlConfig serviceUrlConfig = (ServiceUrlConfig) ((CumoApplication) getActivity().getApplication()).getProvider();
			Objects.requireNonNull(serviceUrlConfig.urlConfig);
			
			if (routeCount >= 100 && favoriteButton.getText().toString().equals(getString(R.string.addFavorite))) {
				Toast.makeText(getActivity(), getString(R.string.max_favorites_reached), Toast.LENGTH_LONG).show();						
				return;
			}
			
			if (selectedConnection != null) {
				RouteDao routeDao = AppSession.instance.getFavoriteConnections();
				// A null id means not stored yet, so the connection is inserted; otherwise it is
				// deleted by id, and the id is cleared so the next click inserts again.
				if (selectedConnection.id == null) {
					routeDao.insert(selectedConnection);		    	
			    	Toast.makeText(getActivity(), getString(R.string.favorite_saved), Toast.LENGTH_LONG).show();	    	
			    	favoriteButton.setText(getString(R.string.delete_favorite));
				} else {			
					routeDao.deleteById(selectedConnection.id);
					Toast.makeText(getActivity(), getString(R.string.favorite_deleted), Toast.LENGTH_LONG).show();
					favoriteButton.setText(getString(R.string.addFavorite));
					selectedConnection.id = null;
				}		    	
			}		
		}
	}
	
	public class EmailReceiptClickListener implements View.OnClickListener {
		/**
		 * Holds the address typed into the dialog; it stays "" for logged-in users, whose address
		 * sendReceipt takes from the session.
		 */
		public String email = "";
		public final View anchorView;
		/**
		 * Lets code holding this listener reach the outer fragment.
		 */
		public final RMVTicketOptionsFragment fragment = RMVTicketOptionsFragment.this;

		public EmailReceiptClickListener(View anchorView) {
			this.anchorView = anchorView;
		}

		@Override
		public void onClick(View v) {
			if (v == anchorView) {
				// A non-empty userId counts as logged in and sends at once; otherwise the user is
				// first asked for an address.
				UserSession userSession = AppSession.instance.getAccount(false);
				if (TextUtils.isEmpty(userSession.userId)) {
					AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
					alert.setTitle(getString(R.string.askEmail));

					// Set an EditText view to get user input 
					final EditText input = new EditText(getActivity());
					input.setInputType(InputType.TYPE_CLASS_TEXT);
					alert.setView(input);

					alert.setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							email = input.getText().toString();	

							// An empty entry closes the dialog without sending.
							if (TextUtils.isEmpty(email))
								return;

							sendReceipt(ticketData.getTicketId(), EmailReceiptClickListener.this.email);
						}
					});

					alert.setNegativeButton(getString(R.string.cancel), null);
					alert.show();
				} else
					sendReceipt(ticketData.getTicketId(), email);
			}
		}

		/**
		 * Chooses the address again here, so a logged-in account always uses userName whatever
		 * _email holds.
		 */
		public final void sendReceipt(String ticketId, final String _email) {
			// Get some request parameters
			UserSession userSession = AppSession.instance.getAccount(false);
			final ApiClient apiClient = ApiManager.instance.getApiClient();

			// Pick the e-mail address to send to
			final String email;
			if (!TextUtils.isEmpty(userSession.userId)) {
				// Logged in
				email = userSession.userName;
			} else {
				email = _email;
			}

			// Callback
			EmailSendCallback callback = new EmailSendCallback(this);

			// Send the request
			StringBuilder sb = new StringBuilder();
			// Example: ticket id 42 gives baseUrl + "/tickets/42/sendreceipt?sendMode=3&email="
			// followed by the address, percent-encoded by Uri.encode.
			sb.append(apiClient.baseUrl).append("/tickets/").append(ticketId).append("/sendreceipt?");
			int sendMode = 3;
			sb.append("sendMode=").append(sendMode);
			sb.append("&email=").append(Uri.encode(email));
			Integer requestId = apiClient.httpClient.getWithHeaders(sb.toString(), apiClient.buildHeaders(), callback);
			// The progress dialog is shown only when the returned request id is zero or negative.
			if (requestId.intValue() <= 0) {
				// Show progress
				DialogHelper.getInstance().showProgress(getActivity(), getString(R.string.please_wait), getString(R.string.requesting_invoice), null);
			}
		}
	}

	
	public class TimetableClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			if (selectedConnection == null)
				return;
			Bundle b = new Bundle();

			// Only the language "en" picks the English page; any other locale gets the other page.
			String aktLang = java.util.Locale.getDefault().getLanguage();
			String timeTableUrl = null;
			if (aktLang.equals("en"))
				timeTableUrl = "https://www.test.transit.example/auskunft/bin/jp/query.exe/en?L=vs_mobil_DB&dh=1&hideSaveCalendarButton=no&hideShareButton=no&start=yes";
			else
				timeTableUrl = "https://www.test.transit.example/auskunft/bin/jp/query.exe/dn?L=vs_mobil_DB&dh=1&hideSaveCalendarButton=no&hideShareButton=no&start=yes";

			Calendar now = Calendar.getInstance();
			// The date uses the pattern dd.MM.yyyy; hour and minute are not zero-padded, so 9:05
			// becomes "9:5".
			String date = new SimpleDateFormat("dd.MM.yyyy", Locale.GERMANY).format(now.getTime());
			String time = String.valueOf(now.get(Calendar.HOUR_OF_DAY)) + ":" + String.valueOf(now.get(Calendar.MINUTE));

			// Origin and destination ids go into S and Z, e.g. "&S=003001315&Z=003000010".
			timeTableUrl += "&S=" + selectedConnection.originId;
			timeTableUrl += "&Z=" + selectedConnection.destId;
			timeTableUrl += "&journeyProducts=65532";
			// The request asks for departures at the current time, and the fragment jumps to the
			// results anchor.
			timeTableUrl += "&date=" + date + "&" + "time=" + time + "&timesel=depart#tpResults";

			b.putString("URL", timeTableUrl);
			b.putString("URL_REGEXP", "");
			b.putString("TITLE", getString(R.string.findconnection));
			b.putBoolean("SHOW_TITLEBAR", true);
			b.putBoolean("MAINPAGE", false); 
			// The bundle keys configure the web screen opened through FragmentFrameActivity under
			// WEB_FRAGMENT_ID, with request code 0.
			FragmentFrameActivity.start(getActivity(), b, 0, FragmentFactoryRegistry.WEB_FRAGMENT_ID);
		}
	}

	
	public class DeparturesClickListener implements View.OnClickListener {
		
		@Override
		public void onClick(View view) {
			if (selectedConnection == null)
				return;
			Bundle b = new Bundle();

			String aktLang = java.util.Locale.getDefault().getLanguage();
			String deparuteUrl = null;
			if (aktLang.equals("en"))
				deparuteUrl = "https://www.test.transit.example/auskunft/bin/jp/stboard.exe/en?L=vs_mobil_DB&start=1";
			else
				deparuteUrl = "https://www.test.transit.example/auskunft/bin/jp/stboard.exe/dn?L=vs_mobil_DB&start=1";

			// The departures board needs only the origin station id; the destination is not used.
			deparuteUrl += "&input=" + selectedConnection.originId;

			b.putString("URL", deparuteUrl);
			b.putString("URL_REGEXP", "");
			b.putString("TITLE", getString(R.string.departure_arrival));
			b.putBoolean("SHOW_TITLEBAR", true);
			b.putBoolean("MAINPAGE", false);
			FragmentFrameActivity.start(getActivity(), b, 0, FragmentFactoryRegistry.WEB_FRAGMENT_ID);
		}
	}

	
	public class RefundClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// Does nothing without a listener or once optionsFragment has been cleared, so a
			// repeated click after the first refund is ignored.
			if (optionsListener != null) {
				
				//remove the options fragment, then finish the activity with a result
				if(((RMVTicketActivityFragment.OptionsClickListener)optionsListener).optionsFragment != null) {
					((RMVTicketActivityFragment.OptionsClickListener)optionsListener).ticketFragment.getFragmentManager().beginTransaction().remove(((RMVTicketActivityFragment.OptionsClickListener)optionsListener).optionsFragment).commit();
					((RMVTicketActivityFragment.OptionsClickListener)optionsListener).optionsFragment = null;
					
					//force a result
					FragmentFrameActivity activity = (FragmentFrameActivity)((RMVTicketActivityFragment.OptionsClickListener)optionsListener).ticketFragment.getActivity();
					// The result is RESULT_CANCELED, with "DATA" holding a JSON string such as
					// {"refundTicketId":"42"}. If put fails, "DATA" is absent, but the activity
					// still finishes.
					Intent resultIntent = new Intent();
					Bundle extras = new Bundle();
					try {
						JSONObject resultData = new JSONObject();
						resultData.put("refundTicketId", RMVTicketActivityFragment.getTicketForOptions(((RMVTicketActivityFragment.OptionsClickListener)optionsListener).ticketFragment).getTicketId());
						extras.putSerializable("DATA", resultData.toString());
					}
					catch(JSONException ex){
						android.util.Log.e(RMVTicketActivityFragment.OptionsClickListener.class.getName(), "Could not add ticket id: "+ex.getLocalizedMessage());
					}
					resultIntent.putExtras(extras);
					((RMVTicketActivityFragment.OptionsClickListener)optionsListener).ticketFragment.getActivity().setResult(Activity.RESULT_CANCELED, resultIntent);
					((RMVTicketActivityFragment.OptionsClickListener)optionsListener).ticketFragment.getActivity().finish();
				}
			}

		}

	}
	
	
	/**
	 * Shows the title bar for the given step; any other step hides both title bars.
	 * 
	 * @param step Step for which to display the title bar
	 */
	public final void showStep(int step) {
		// Hides both bars first so that at most one is visible after the switch.
		titleBarLayout1.setVisibility(View.GONE);
		titleBarLayout2.setVisibility(View.GONE);

		switch (step) {		
		case 1:
			titleBarLayout1.setVisibility(View.VISIBLE);	
			break;
		case 2:
			titleBarLayout2.setVisibility(View.VISIBLE);			
			break;
		}

	}
	
	/**
	 * Only calls the superclass; all view setup happens in onCreateView and onViewCreated.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

}
