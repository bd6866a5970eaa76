/*
 * Lets the user pick a station, either by typing in a search list or by choosing on a web map, and
 * returns the choice to the calling activity. onCreateView inflates the layout, finds the
 * list-mode and map-mode views and wires the clear, back and close buttons. onViewCreated then
 * attaches the base class's SearchHandler and ClickListener and prefills the search field from
 * requestDto. startRequestType switches to map mode and may wait for a location fix. openMapMode
 * then adds a web fragment under the tag "map_mode_fragment", with this fragment as its callback.
 * That fragment reports back through onResult, which copies the chosen StopInfo into requestDto
 * and finishes the activity with RESULT_OK; the clear button instead cancels with RESULT_CANCELED.
 */
package com.miravex.cumo.android.rmv.stationselector;

import androidx.fragment.app.FragmentTransaction;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;

import androidx.fragment.app.FragmentManager;

import app.database.StopInfo;
import app.ui.stations.ListEntryAdapter;
import app.location.LocationCallback;
import app.location.LocationFinder;
import app.net.ApiManager;
import app.support.BackendType;
import app.ui.station.StationListAdapter;

import app.navigation.FragmentEvent;
import app.navigation.FragmentFactory;
import app.navigation.FragmentFactoryRegistry;
import app.navigation.ResultListener;

import com.miravex.cumo.android.rmv.R;
import com.miravex.cumo.basislib.app.CumoApplication;
import com.miravex.cumo.basislib.fragments.AbstractWebFragment;
import com.miravex.cumo.basislib.fragments.BasisFragment;
import com.miravex.cumo.basislib.stationselector.AbstractStationSelectorFragment;
import com.miravex.cumo.cordova.plugins.AbstractDto.ResponseStatus;
import com.miravex.cumo.cordova.plugins.StationSelectorDto;
import com.miravex.cumo.cordova.plugins.StationSelectorDto.RequestType;

public class RMVStationSelectorFragment extends AbstractStationSelectorFragment implements ResultListener
{
	/**
	 * Each call creates a fresh fragment and passes args to it through setArguments.
	 */
	public static class StationSelectorFactory extends FragmentFactory
	{
		@Override
		public BasisFragment createFragment(String className, Bundle args)
		{
			RMVStationSelectorFragment fragment = new RMVStationSelectorFragment();
			fragment.setArguments(args);

			return fragment;
		}
	}

	public ListView	resultList;
	public EditText	searchField;
	public View		searchClearButton, progressView;
	public View		modeListView, modeMapView, titlebar;
	public View		titlebarCloseButton, titlebarBackButton;
	public View		mapHeaderText;

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
	}

	@Override
	public EditText getSearchEditText()
	{
		return searchField;
	}

	/**
	 * There is no search button. onViewCreated checks for null and skips its listener.
	 */
	@Override
	public View getSearchButton()
	{
		return null;
	}

	@Override
	public View getResultsView()
	{
		// The clear button serves as the results view for the base class.
		return searchClearButton;
	}

	@Override
	public ListView getListView()
	{
		return resultList;
	}

	@Override
	public ListEntryAdapter getAdapter()
	{
		// This assumes onCreateView has already set a ListEntryAdapter on resultList. Before that, resultList is
		// null.
		return (ListEntryAdapter) resultList.getAdapter();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

	}

	@Override
	public void startRequestType(RequestType requestType)
	{
		// Requires onCreateView to have run, since every view used here is assigned there.
		modeListView.setVisibility(View.GONE);
		modeMapView.setVisibility(View.VISIBLE);

		// Set titlebar stattt searchbar
		titlebar.setVisibility(View.VISIBLE);
		mapHeaderText.setVisibility(View.VISIBLE);
		
		titlebarCloseButton.setVisibility(View.VISIBLE);
		searchField.setVisibility(View.GONE);
		searchClearButton.setVisibility(View.INVISIBLE);

		// Request location to fill start location if possible
		CumoApplication app = (CumoApplication) getActivity().getApplication();
		// Location is requested only when coarse location permission is granted and location is
		// enabled; otherwise the map opens at once without a position.
		if (app.getLocationFinder().context.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION")
				== PackageManager.PERMISSION_GRANTED && app.getLocationFinder().isLocationEnabled())
		{
			try
			{
				app.getLocationFinder().startFinding(new LocationListenerImpl(app.getLocationFinder(), requestType), true);
				// The progress view stays visible until openMapMode runs, because that method
				// calls setLoading(false) first.
				setLoading(true);
			}
			catch (SecurityException ex)
			{
				// A SecurityException from startFinding is logged, and the map then opens without
				// a position, as in the no-permission branch.
				String className = RMVStationSelectorFragment.class.getName();
				Log.e(className, ex.getMessage());
				openMapMode(null, requestType);
			}
		}
		else
		{
			openMapMode(null, requestType);
		}
	}

	/**
	 * Keeps the request type so that whichever callback fires opens the map for the same request.
	 */
	public class LocationListenerImpl implements LocationCallback
	{
		public final LocationFinder					locator;
		public final StationSelectorDto.RequestType	requestType;

		public LocationListenerImpl(final LocationFinder locator, final StationSelectorDto.RequestType requestType)
		{
			this.locator = locator;
			this.requestType = requestType;
		}

		@Override
		public void onLocationChanged(final Location location)
		{
			openMapModeForLocation(RMVStationSelectorFragment.this, location, requestType);
			// Stopping after the first fix keeps later updates from reaching openMapMode again.
			locator.stop();
		}

		@Override
		public void onProviderDisabled(final String provider)
		{
		}

		@Override
		public void onProviderEnabled(final String provider)
		{
		}

		@Override
		public void onStatusChanged(final String provider, final int status, final Bundle extras)
		{
		}

		@Override
		public void onLocationUnavailable()
		{
			// Without a fix the map still opens, just with no starting position.
			openMapModeForLocation(RMVStationSelectorFragment.this, null, requestType);
		}
	}

	public static void openMapModeForLocation(final RMVStationSelectorFragment fragment, final Location location,
			final RequestType requestType)
	{
		fragment.openMapMode(location, requestType);
	}

	public final void openMapMode(final Location location, final RequestType requestType)
	{
		setLoading(false);
		// The location callback can arrive after the fragment has left its activity. In that case
		// nothing is added and only the spinner is cleared.
		if (!isAdded() || getActivity() == null)
		{
			return;
		}

		// The map fragment is looked up by tag so that it is added only once. If it already
		// exists, this call only hides the progress view.
		BasisFragment mapModeFragment = (BasisFragment) getActivity().getSupportFragmentManager().findFragmentByTag("map_mode_fragment");
		if (mapModeFragment == null)
		{
			FragmentFactory factory = FragmentFactoryRegistry.getInstance().getFactory(52);

			Bundle args = new Bundle();
			args.putBoolean("SHOW_TITLEBAR", false);
			String baseUrl = ApiManager.instance.getUrl(BackendType.HAFASWEBAPP);
			String url = String
					.format("%s?&jumpInMobileMap=1&waitForResult=yes&activateStationsOnMap=yes&appBackLink=rmvapp://srvcfg",
							baseUrl);

			// Only a start request with a known location centres the map; destination requests and
			// a missing location use the plain URL.
			if (location != null)
			{
				if (requestType == RequestType.REQUEST_START)
				{
					// Coordinates are scaled to millionths of a degree and truncated to whole
					// numbers. For example, longitude 8.5 becomes 8500000 in MCX and latitude
					// 50.25 becomes 50250000 in MCY, with zoom 16 in MZ.
					final double longitude = (double) (location.getLongitude() * 1E06);
					final double latitude = (double) (location.getLatitude() * 1E06);
					final int mapzoom = 16;
					url = String
							.format("%s?&jumpInMobileMap=1&waitForResult=yes&activateStationsOnMap=yes&appBackLink=rmvapp://srvcfg#!MCX|%d!MCY|%d!MZ|%d",
								baseUrl, (long)longitude, (long)latitude, mapzoom);
				}
			}
			args.putString("URL", url);

			mapModeFragment = factory.createFragment("map_mode_fragment", args);
			if (mapModeFragment instanceof AbstractWebFragment)
			{
				AbstractWebFragment webFragment = (AbstractWebFragment) mapModeFragment;
				// Setting callback lets this fragment's onResult receive the selection made on the
				// map.
				webFragment.callback = this;
			}
			FragmentManager manager = getActivity().getSupportFragmentManager();

			FragmentTransaction ts = manager.beginTransaction();
			// The map fragment is added and stays in place. The back button later returns to the
			// list only by changing visibilities, so a second startRequestType finds the same
			// fragment through the tag lookup.
			ts.add(R.id.map_container, mapModeFragment, "map_mode_fragment");
			ts.commit();

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		final View view = inflater.inflate(R.layout.fragment_rmv_station_selector, container, false);
		modeListView = view.findViewById(R.id.mode_list);
		progressView = view.findViewById(R.id.progress);
		mapHeaderText = view.findViewById(R.id.MapHeaderText);
		modeMapView = view.findViewById(R.id.mode_map);
		titlebar = view.findViewById(R.id.titlebar);
		titlebarCloseButton = view.findViewById(R.id.titlebar_close_button);
		// The adapter is set here so that getAdapter can later cast it to ListEntryAdapter.
		final StationListAdapter adapter = new StationListAdapter(getContext(), false, false);

		resultList = (ListView) view.findViewById(R.id.result_list);
		resultList.setAdapter(adapter);

		searchField = (EditText) view.findViewById(R.id.search_term);
		// Focus the search field
		searchField.requestFocus();
		// Show the clear button if there is some text in the searchfield
		searchClearButton = view.findViewById(R.id.search_clear);
		if (searchField.getText().toString().matches(""))
		{
			searchClearButton.setVisibility(View.INVISIBLE);
		}
		else
		{
			searchClearButton.setVisibility(View.VISIBLE);
		}
		searchClearButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				// If there is some text in the searchfield
				if (!searchField.getText().toString().matches(""))
				{
					// Clear the search field
					clearSearch();
				}
				else
				{
					// Cancel the selection
					Intent intent = new Intent();
					// With empty text the clear button acts as cancel: requestDto is marked
					// CANCELED and returned under "DATA" with RESULT_CANCELED.
					requestDto.setResponseStatus(ResponseStatus.CANCELED);
					Bundle extras = new Bundle();
					extras.putSerializable("DATA", requestDto);
					intent.putExtras(extras);
					// Guards against a click arriving after detachment, when getActivity() would
					// be null.
					if (isAdded() && getActivity() != null)
					{
						getActivity().setResult(Activity.RESULT_CANCELED, intent);
						getActivity().finish();
					}
				}
			}
		});

		// Use the correct backbutton icon
		ImageButton imageBack = (ImageButton) view.findViewById(R.id.titlebar_back_button);
		imageBack.setImageResource(R.drawable.icn_back_new);

		titlebarBackButton = view.findViewById(R.id.titlebar_back_button);
		titlebarBackButton.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// In map mode the back button restores list mode with the search field and hides
				// the close button. Only in list mode does it actually go back.
				if (modeMapView.getVisibility() == View.VISIBLE)
				{
					// Set listmode stattt mapMode
					modeListView.setVisibility(View.VISIBLE);
					modeMapView.setVisibility(View.GONE);

					// Show the search field again
					titlebar.setVisibility(View.VISIBLE);
					mapHeaderText.setVisibility(View.GONE);
					
					titlebarCloseButton.setVisibility(View.GONE);
					searchField.setVisibility(View.VISIBLE);
				}
				else
				{
					onBackPressed();
				}
			}
		});

		// The close button, shown only by startRequestType, always goes back rather than returning
		// to the list.
		titlebarCloseButton.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				onBackPressed();
			}
		});

		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)
	{
		super.onViewCreated(view, savedInstanceState);
		// The same handler serves editor actions and text changes of the search field. The search
		// button listener is skipped because getSearchButton returns null.
		searchHandler = new AbstractStationSelectorFragment.SearchHandler();
		View searchButton = getSearchButton();
		if (searchButton != null)
		{
			searchButton.setOnClickListener(searchHandler);
		}
		EditText searchText = getSearchEditText();
		searchText.setOnEditorActionListener(searchHandler);
		searchText.addTextChangedListener(searchHandler);
		AbstractStationSelectorFragment.ClickListener itemListener = new AbstractStationSelectorFragment.ClickListener();
		getListView().setOnItemClickListener(itemListener);
		getListView().setOnItemLongClickListener(itemListener);

		// Without requestDto, the field keeps the layout's hint and stays empty.
		if (requestDto != null)
		{
			// Hint text depends on the position of the request type
			int ordinal = requestDto.getRequestType().ordinal();
			// Request types at ordinals 3 and 4 get their own hints; any other type keeps the
			// layout's hint.
			if (ordinal == 3)
			{
				searchField.setHint(getString(R.string.enter_station));
			}
			else if (ordinal == 4)
			{
				searchField.setHint(getString(R.string.direction));
			}
			if (requestDto.getName() != null)
			{
				// setText here notifies the text watcher added just above.
				searchField.setText(requestDto.getName());
			}
		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
	}

	/**
	 * if true then a progress-animation would start. a false the animation would stop.
	 *
	 * @param fAktiv true to show the progress view
	 */
	@Override
	public void setLoading(boolean fAktiv)
	{
		// progressView is null until onCreateView has run, so early calls are ignored.
		if (progressView != null)
		{
			// INVISIBLE rather than GONE keeps the view's space, so the layout does not shift when
			// loading toggles.
			progressView.setVisibility(fAktiv ? View.VISIBLE : View.INVISIBLE);
		}
	}

	@Override
	public void showProgress(boolean show)
	{

	}

	@Override
	public void onEvent(FragmentEvent event)
	{
	}

	@Override
	public void onResult(int action, Bundle result)
	{
		Intent intent = null;

		// Only actions 1 and 9 produce a result; any other action is ignored.
		switch (action)
		{
			case 1:
				StopInfo start = (StopInfo) result.getSerializable("origin");
				StopInfo dest = (StopInfo) result.getSerializable("destination");
				StopInfo subfragment_date = (StopInfo) result.getSerializable("departurearrival");
				StopInfo stopInfo = null;

				// The first non-null key wins, in the order origin, destination, departurearrival,
				// and sets the matching request type. If none is present, the switch breaks and
				// the activity stays open.
				if (start != null)
				{
					stopInfo = start;
					requestDto.mRequestType = RequestType.REQUEST_START;
				}
				else
				{
					if (dest != null)
					{
						stopInfo = dest;
						requestDto.mRequestType = RequestType.REQUEST_DEST;
					}
					else
					{
						if (subfragment_date != null)
						{
							stopInfo = subfragment_date;
							requestDto.mRequestType = RequestType.DEPARTURE_ARRIVAL;
						}
						else
						{
							break;
						}
					}
				}

				// The chosen stop's id, name, type and coordinates overwrite the fields of
				// requestDto.
				requestDto.setId(stopInfo.stopId);
				requestDto.setName(stopInfo.name);
				requestDto.setType(stopInfo.type);
				requestDto.setResponseStatus(ResponseStatus.OK);
				requestDto.setLatitude(stopInfo.getLatitude());
				requestDto.setLongitude(stopInfo.getLongitude());

				// Stops without an id are still returned but are not remembered.
				if (stopInfo.stopId != null)
				{
					rememberStop(stopInfo, true);
				}

				intent = new Intent();
				Bundle extras = new Bundle();
				extras.putSerializable("DATA", requestDto);
				intent.putExtras(extras);

				// The result is delivered only while the fragment is attached; otherwise
				// requestDto is updated but nothing finishes.
				if (isAdded() && getActivity() != null)
				{
					getActivity().setResult(Activity.RESULT_OK, intent);
					getActivity().finish();
				}

				break;

			case 9:
				// Action 9 reads only the departurearrival key and always sets DEPARTURE_ARRIVAL.
				// A missing stop returns without any result.
				subfragment_date = (StopInfo) result.getSerializable("departurearrival");
				if (subfragment_date == null)
				{
					return;
				}

				requestDto.mRequestType = RequestType.DEPARTURE_ARRIVAL;
				requestDto.setId(subfragment_date.stopId);
				requestDto.setName(subfragment_date.name);
				requestDto.setType(subfragment_date.type);
				requestDto.setResponseStatus(ResponseStatus.OK);
				requestDto.setLatitude(subfragment_date.getLatitude());
				requestDto.setLongitude(subfragment_date.getLongitude());

				if (subfragment_date.stopId != null)
				{
					rememberStop(subfragment_date, true);
				}

				intent = new Intent();
				extras = new Bundle();
				extras.putSerializable("DATA", requestDto);
				intent.putExtras(extras);

				if (isAdded() && getActivity() != null)
				{
					getActivity().setResult(Activity.RESULT_OK, intent);
					getActivity().finish();
				}

		}

	}
}
