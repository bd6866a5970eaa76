/*
 * Base fragment for choosing a stop. It lists remembered stops for the request's area, filters
 * them locally while the query has one to three characters, and queries a locations endpoint once
 * the query is longer than three characters. Subclasses supply the list, search field, adapter and
 * loading indicators through the abstract methods. SearchHandler holds the search flags, and both
 * of its onResult methods hand off to handleMessage, which rebuilds the adapter through
 * updateSearchResults. A click fills the StationSelectorDto read from the "DATA" argument, may
 * record the stop through rememberStop, and returns the DTO to the activity; back returns it
 * marked CANCELED.
 */
package com.miravex.cumo.basislib.stationselector;

import android.Manifest;
import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import app.res.StringIdResources;
import app.navigation.DialogHelper;
import app.navigation.FragmentEvent;
import app.database.AppSession;
import app.database.ConnectionInfo;
import app.database.StopDao;
import app.database.StopInfo;
import app.database.TableDao;
import app.error.CommunicationError;
import app.location.LocationPrompter;
import app.net.ApiClient;
import app.net.ApiManager;
import app.net.GatewayClient;
import app.net.RequestParams;
import app.net.ResultCallback;
import app.support.StringUtils;
import app.ui.stations.ClearTask;
import app.ui.stations.ListEntry;
import app.ui.stations.ListEntryAdapter;

import com.miravex.cumo.basislib.app.CumoApplication;
import com.miravex.cumo.basislib.fragments.BasisFragment;
import com.miravex.cumo.cordova.plugins.AbstractDto;
import com.miravex.cumo.cordova.plugins.StationSelectorDto;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public abstract class AbstractStationSelectorFragment extends BasisFragment {

  /**
   * Read from the fragment arguments in onViewCreated, filled in by a click, and sent back under
   * the same "DATA" key. Most methods dereference it, so they rely on onViewCreated having run
   * first.
   */
  public StationSelectorDto requestDto;
  public LocationPrompter locationProvider;

  /**
   * Chooses the nearby search type ("7" or "5"), whether recent stops are selectable and deletable
   * outside DEPARTURE_ARRIVAL, and takes part in the numeric-query check in startSearch.
   */
  public boolean preferStations = true;
  /**
   * Tells the click listener how to read a tapped row: true means the adapter holds filter or
   * search rows, false means it holds special entries and recent stops.
   */
  public boolean showingSearchResults = false;
  public List<StopInfo> lastStations;
  public List<StopInfo> searchResults;
  /**
   * One list object reused by each local filter pass; updateSearchResults appends it below the
   * server proposals.
   */
  public List<StopInfo> filteredStations = new ArrayList<>();
  public ArrayList<ConnectionInfo> stopItems;
  public ArrayList<ListEntry> specialItems;
  /**
   * Ids of HTTP requests started by startSearch, guarded by their own monitor so
   * cancelPendingRequests can cancel and clear them together.
   */
  public List<Integer> pendingRequestIds = new ArrayList<Integer>();
  public SearchHandler searchHandler;

  public abstract ListView getListView();
  public abstract EditText getSearchEditText();
  public abstract View getResultsView();
  public abstract View getSearchButton();
  public abstract ListEntryAdapter getAdapter();

  public abstract void setLoading(boolean loading);
  public abstract void showProgress(boolean show);

  public abstract void startRequestType(StationSelectorDto.RequestType requestType);

  /**
   * Returns null when the subclass has no search field, and startSearch treats null as no query.
   */
  public static String getSearchText(AbstractStationSelectorFragment fragment) {
    EditText editText = fragment.getSearchEditText();
    return editText != null ? editText.getText().toString() : null;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return null;
  }

  @Override
  public void onViewCreated(View view, Bundle savedInstanceState) {
    // The same "DATA" key is used when the DTO is sent back in the result Intent.
    requestDto = (StationSelectorDto) getArguments().getSerializable("DATA");

    // Holds at most the two optional rows, in this order, which loadLastStations puts above the
    // recent stops.
    specialItems = new ArrayList<>(2);
    if (requestDto.mMyLocation) {
      ListEntry myLocationItem = new ListEntry(null, 4, getString(StringIdResources.item_mylocation), null);
      specialItems.add(myLocationItem);
    }
    if (requestDto.mMaps) {
      ListEntry mapItem = new ListEntry(null, 7, getString(StringIdResources.item_map), null);
      specialItems.add(mapItem);
    }

    // The prompter needs an Activity, so it is created only while attached; the code-3 click path
    // uses it without a null check.
    if (isAdded() && getActivity() != null) {
      locationProvider = new LocationPrompter(getActivity());
    }

    loadLastStations();
  }

  public void clearSearch() {
    EditText editText = getSearchEditText();
    if (editText != null) {
      editText.setText("");
    }
    searchResults = null;
    showingSearchResults = false;
    getAdapter().clearEntries();
    loadLastStations();
  }

  public void loadLastStations() {
    // load the remembered stops of the area, newest first
    TableDao stopTable = AppSession.instance.getLastStops();
    // String.valueOf turns a null area id into the text "null", so the query then matches no rows.
    String areaId = requestDto.getAreaId();
    Cursor cursor = stopTable.getWritableDb().query(stopTable.tableName, StopDao.columns, "areaid=?",
        new String[] {String.valueOf(areaId)}, null, null, "_id");
    int count = cursor.getCount();
    ArrayList<StopInfo> stations = new ArrayList<>(count);
    if (count > 0) {
      // Rows come back in ascending _id order, so the cursor is walked from last to first. An
      // empty cursor skips the loop and leaves an empty list.
      cursor.moveToLast();
      while (!cursor.isBeforeFirst()) {
        stations.add(StopDao.fromCursor(cursor));
        cursor.moveToPrevious();
      }
    }
    cursor.close();
    lastStations = stations;
    ListEntryAdapter adapter = getAdapter();

    // The special rows are added before the stop rows, so they stay at the top of the adapter.
    if (specialItems != null && specialItems.size() > 0) {
      adapter.addAllEntries(specialItems, null);
    }

    List<StopInfo> stopinfos = null;
    String description;
    boolean deletable = false;
    boolean selectable = false;
    if (requestDto.getRequestType() == StationSelectorDto.RequestType.DEPARTURE_ARRIVAL) {
      stopinfos = lastStations;
      description = getString(StringIdResources.headline_laststations);

      // check if we have map item in special items
      ListEntry mapItem = new ListEntry(null, 7, getString(StringIdResources.item_map), null);
      // If neither optional row was requested, a map row is added here. Because specialItems keeps
      // it, later calls add it again through the branch above.
      if (specialItems.size() == 0) {
        specialItems.add(mapItem);
        adapter.addAllEntries(specialItems, null);
      }
    } else {
      stopinfos = lastStations;
      description = getString(StringIdResources.headline_laststations);
      // Outside DEPARTURE_ARRIVAL the rows are selectable and deletable only when stations are
      // preferred.
      selectable = preferStations;
      deletable = selectable;
    }
    adapter.addStations(stopinfos, description, false, deletable, selectable);
    adapter.notifyDataSetInvalidated();
    adapter.notifyDataSetChanged();
  }


  /**
   * Remember a StopInfo as the origin station, destination station or via station,
   * based on this fragments type.
   *
   * @param stopInfo The StopInfo to remember
   * @param stopList If the stop should also be added to the stop list.
   */
  public void rememberStop(StopInfo stopInfo, boolean stopList) {
    // Sets the lowest flag bit before the stop is stored, so both the session copy and any new
    // table row carry it.
    stopInfo.flags |= 1;

    // Dispatches on the request type's declaration position. Positions 3 and 4 both end up in
    // originOnlyStops[0], and unknown positions store nothing in the session.
    switch (requestDto.getRequestType().ordinal()) {
      case 0:
        AppSession.instance.saveFromStation(stopInfo);
        break;
      case 1:
        AppSession.instance.saveToStation(stopInfo);
        break;
      case 2:
        AppSession.instance.directionStops[0] = stopInfo;
        break;
      case 3:
        AppSession.instance.setVia(stopInfo);
        // fall through
      case 4:
        AppSession.instance.originOnlyStops[0] = stopInfo;
        break;
      default:
        break;
    }

    // Stops without an id are kept only in the session and never reach the history table.
    if (stopList && stopInfo.stopId != null) {
      TableDao stopTable = AppSession.instance.getLastStops();
      int type = stopInfo.type;
      Cursor cursor;
      // Stops of type 2 or 3 are matched on name within the area; all other types are matched on
      // stop id within the area.
      if (type != 2 && type != 3) {
        cursor = stopTable.getWritableDb().query(stopTable.tableName, StopDao.columns, "stopid=? AND areaid=?",
            new String[] {String.valueOf(stopInfo.stopId), String.valueOf(stopInfo.areaId)}, null, null, null);
      } else {
        cursor = stopTable.getWritableDb().query(stopTable.tableName, StopDao.columns, "name=? AND areaid=?",
            new String[] {stopInfo.name, String.valueOf(stopInfo.areaId)}, null, null, null);
      }
      StopInfo existing;
      if (cursor.getCount() != 0) {
        cursor.moveToFirst();
        existing = StopDao.fromCursor(cursor);
      } else {
        existing = null;
      }
      cursor.close();

      // A duplicate is not inserted again, so an existing row keeps its older _id and its place in
      // the history order.
      if (existing == null) {
        ContentValues values = new ContentValues();
        values.put("stopid", stopInfo.stopId);
        values.put("name", stopInfo.name);
        values.put("type", Integer.valueOf(stopInfo.type));
        values.put("areaid", Integer.valueOf(stopInfo.areaId));
        values.put("flags", Integer.valueOf(stopInfo.flags));
        values.put("lat", stopInfo.getLatitude());
        values.put("lon", stopInfo.getLongitude());
        stopTable.getWritableDb().insert(stopTable.tableName, null, values);
      }

      // keep only the 30 most recent stops
      String[] ids = null;
      TableDao historyTable = AppSession.instance.getLastStops();
      // This count covers the whole table, not only the current area, so the 30-row limit is
      // shared across areas.
      Cursor idCursor = historyTable.getWritableDb().query(historyTable.tableName, StopDao.idColumns, null, null, null, null, "_id");
      // For example, 33 rows give an excess of 3, and the three lowest _ids, read first from the
      // ascending cursor, are deleted.
      int excess = idCursor.getCount() - 30;
      if (excess > 0) {
        ids = new String[excess];
        idCursor.moveToFirst();
        for (int i = 0; i < excess; i++) {
          ids[i] = idCursor.getString(idCursor.getColumnIndex("_id"));
          idCursor.moveToNext();
        }
      }
      idCursor.close();
      if (ids != null) {
        // The ids come straight from the _id column, so the joined text is a plain comma list for
        // the IN clause.
        String joinedIds = TextUtils.join(",", ids);
        historyTable.getWritableDb().execSQL(String.format("DELETE FROM %s WHERE %s in (%s);", historyTable.tableName, "_id", joinedIds));
      }
    }
  }

  /**
   * Handles taps on the shared list. Each successful path builds a result Intent with the DTO and
   * finishes the host activity; long presses are not consumed.
   */
  public class ClickListener implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int n, long id) {
      // pending requests
      if (searchHandler.searching && !searchHandler.cancelled) {
        // Any search still in flight is cancelled before the tap is handled, so a late response
        // cannot rebuild the list afterwards.
        SearchHandler.cancelPendingRequests(searchHandler);
      }

      ListEntry listEntry;
      if (!showingSearchResults) {
        listEntry = (ListEntry)getAdapter().getItem(n);
        if (listEntry.code == 3) {
          // Opens the location prompt; NearbyLocationListener then drives the nearby search, and
          // the activity is not finished here.
          locationProvider.showLocationPrompt(false, new NearbyLocationListener(false));
          return;
        } else if (listEntry.code == 7) {

          // check permission in android 6
          if (requestDto.getRequestType().equals(StationSelectorDto.RequestType.REQUEST_START)) {
            // Before Android 6 permissions are granted at install, so the request type can start
            // at once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
              startRequestType(requestDto.getRequestType());
              return;
            }
            if (getActivity().checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
              // Request code 123 is matched in onRequestPermissionsResult, which starts the
              // request type whatever the user chose.
              requestPermissions(new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 123);
              return;
            }
          }
          startRequestType(requestDto.getRequestType());
          return;
        } else if (listEntry.code == 4) {
          // Fills the DTO for the current position, then falls through the checks below. Code 4
          // matches none of them, so the tap ends in an OK result.
          requestDto.setId("0");
          requestDto.setName(getString(StringIdResources.item_mylocation));

          if (requestDto.getAreaId() == null) {
            requestDto.setAreaId("0");
          }

          requestDto.setType("MYLOCATION");
          requestDto.setResponseStatus(AbstractDto.ResponseStatus.OK);
        }

        // Rows with code 0 are not selectable, so the tap does nothing and the activity stays
        // open.
        if (listEntry.code == 0) {
          return;
        } else if (listEntry.code == 1) {
          // find stop info of entry
          StopInfo stopInfo = null;
          int numStopItems = lastStations.size();
          // A stop id match ends the search at once. When both ids are null the names are compared
          // instead, and the loop condition stops after the first name match.
          for (int i = 0; i < numStopItems && stopInfo == null; i++) {
            StopInfo candidate = lastStations.get(i);
            if (candidate.stopId == null && listEntry.id == null) {
              if (listEntry.source != null && candidate.name != null && candidate.name.equals(listEntry.source.name)) {
                stopInfo = lastStations.get(i);
              }
            } else if (StringUtils.isEqual(candidate.stopId, listEntry.id)) {
              stopInfo = lastStations.get(i);
              break;
            }
          }

          // Only stops found with an id are recorded again, and the request's area id takes
          // priority over the stored one.
          if (stopInfo != null && stopInfo.stopId != null) {
            if (requestDto.getAreaId() != null) {
              stopInfo.areaId = Integer.valueOf(requestDto.getAreaId());
            }

            rememberStop(stopInfo, true);
          }

          // The DTO is always filled from the row's own source, even when no matching remembered
          // stop was found.
          requestDto.setId(listEntry.source.stopId);
          requestDto.setName(listEntry.source.name);
          // An area id already on the request is kept; the stop's area id is used only when none
          // was set.
          if (requestDto.getAreaId() == null) {
            requestDto.setAreaId(Long.toString(listEntry.source.areaId));
          }
          requestDto.setType(listEntry.source.type);
          requestDto.setLongitude(listEntry.source.getLongitude());
          requestDto.setLatitude(listEntry.source.getLatitude());

          requestDto.setResponseStatus(AbstractDto.ResponseStatus.OK);
        }

        if (listEntry.code == 2) {
          // find stop item of entry
          ConnectionInfo connectionInfo = null;
          // Looks up the connection by id; when none matches, the session keeps its previous
          // stations.
          int numConnections = stopItems.size();
          for (int i = 0; i < numConnections; ++i) {
            if (StringUtils.isEqual(stopItems.get(i).id, listEntry.id)) {
              connectionInfo = stopItems.get(i);
              break;
            }
          }
          if (connectionInfo != null) {
            final StopInfo origin = new StopInfo();
            origin.stopId = connectionInfo.originId;
            origin.name = connectionInfo.originName;
            origin.type = connectionInfo.originType;

            final StopInfo destination = new StopInfo();
            destination.stopId = connectionInfo.destId;
            destination.name = connectionInfo.destName;
            destination.type = connectionInfo.destType;

            AppSession.instance.saveFromStation(origin);
            AppSession.instance.saveToStation(destination);
          }
        }
      } else {
        // clicked on one of the searchResults
        if (n == 0 /* proposal */) {
          return;
        }
        listEntry = (ListEntry)getAdapter().getItem(n);

        if (requestDto.getAreaId() != null) {
          // Overwrites the proposal's area id with the request's area id before it is stored in
          // the history table.
          listEntry.source.areaId = Integer.valueOf(requestDto.getAreaId());
        }

        rememberStop(listEntry.source, true);

        requestDto.setId(listEntry.source.stopId);
        requestDto.setName(listEntry.source.name);
        requestDto.setType(listEntry.source.type);
        requestDto.setLongitude(listEntry.source.getLongitude());
        requestDto.setLatitude(listEntry.source.getLatitude());

        if (requestDto.getAreaId() == null) { // only if areaId is not initialize
          requestDto.setAreaId(Long.toString(listEntry.source.areaId));
        }

        requestDto.setResponseStatus(AbstractDto.ResponseStatus.OK);

      }

      Intent data = new Intent();
      Bundle bundle = new Bundle();
      bundle.putSerializable("DATA", requestDto);
      data.putExtras(bundle);

      if (isAdded() && getActivity() != null) {
        getActivity().setResult(Activity.RESULT_OK, data);
        getActivity().finish();
      }
    }


    @Override
    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int n, long id) {
      return false;
    }
  }

  /**
   * Receives the location from LocationPrompter and starts a nearby stop search. It also serves as
   * the click listener of the progress dialog, where a click cancels the gateway request.
   */
  public class NearbyLocationListener implements LocationPrompter.LocationFoundListener, View.OnClickListener {
    public boolean cancelled;

    public NearbyLocationListener(boolean cancelled) {
      this.cancelled = cancelled;
    }

    @Override
    public void onLocationFound(Location location, boolean mayBeOlder) {
      clearSearch();

      if (isAdded() && getActivity() != null) {
        ((CumoApplication) getActivity().getApplication()).getActivityMonitor().touch();
        location.getLatitude();
        location.getLongitude();
        if (!cancelled) {
          SearchHandler handler = searchHandler;
          GatewayClient client = ApiManager.instance.getGatewayClient();
          String type = preferStations ? "7" : "5";
          GatewayClient.LocationMode searchMode = client.locationMode;
          boolean started;
          // Locking on the client makes the check and the assignment of requestThread one step, so
          // two location callbacks cannot both start a thread; a running request means this one is
          // dropped.
          synchronized (client) {
            if (client.requestThread != null) {
              // a nearby request is already running
              started = false;
            } else {
              // The mode text depends only on whether the client's location mode is the first enum
              // constant.
              String mode = searchMode.ordinal() != 0 ? "GL" : "GS";
              GatewayClient.LocationTask runnable = client.new LocationTask(null, null, location, type, mode, handler);
              (client.requestThread = new Thread(runnable)).setName("Request Stop Names");
              client.requestThread.setDaemon(true);
              client.requestThread.start();
              started = true;
            }
          }
          // The search flags are set only after the thread started, so a dropped request leaves
          // the handler state unchanged.
          if (started) {
            setLoading(true);
            hideKeyboard(AbstractStationSelectorFragment.this);
            showProgress(true);
            handler.searching = true;
            handler.cancelled = false;
            DialogHelper.getInstance().showProgress(getActivity(), getString(StringIdResources.please_wait), getString(StringIdResources.search_around_location), this);
          }
        }
      }
    }

    @Override
    public void onRetry() {
    }

    @Override
    public void onClick(View view) {
      ApiManager.instance.getGatewayClient().cancel();
    }
  }

  /**
   * Holds the search state shared by the text watcher, the search button, the keyboard action and
   * both result callbacks. Results are posted as messages so that list updates happen in
   * handleMessage.
   */
  public class SearchHandler extends Handler
      implements View.OnClickListener, ResultCallback, TextView.OnEditorActionListener, ApiClient.ArrayCallback, TextWatcher {
    /**
     * True from the start of a request until a refresh message is handled; while it is set, text
     * edits only mark pendingSearch.
     */
    public boolean searching;
    /**
     * Set by cancelPendingRequests and reset by a started search or a handled result. While it is
     * set, afterTextChanged only records pendingSearch.
     */
    public boolean cancelled;
    public boolean pendingSearch;
    public Runnable pendingRunnable;

    public static void cancelPendingRequests(SearchHandler handler) {
      AbstractStationSelectorFragment fragment = handler.getOuter();
      // Locks the fragment and then the id list, so the ids are cancelled and cleared as one step
      // against startSearch adding new ones.
      synchronized (fragment) {
        ApiClient requestContext = ApiManager.instance.getApiClient();
        synchronized (fragment.pendingRequestIds) {
          for (Integer requestId : fragment.pendingRequestIds) {
            requestContext.httpClient.cancel(requestId);
          }
          fragment.pendingRequestIds.clear();
        }
      }
      handler.getOuter().setLoading(false);
      handler.cancelled = true;
    }

    @Override
    public void onResult(boolean status, JSONArray data, String message) {
      // On failure or a null array, searchResults keeps its previous content, and the refresh
      // below shows that content.
      if (status == true) {
        if (data != null) {
          searchResults = StopInfo.parseList(data);
        }
      }

      if (isAdded() && getActivity() != null) {
        DialogHelper.getInstance().dismissProgress(getActivity());
      }
      if (message == null) {
        message = "";
      }
      // What 2 is handled as a result refresh in handleMessage, which also resets searching so the
      // next query can start.
      sendMessage(Message.obtain(this, 2, message));
      cancelled = false;
    }

    @Override
    public boolean onResult(int requestId, boolean status, RequestParams requestParams, String error, CommunicationError communicationError) {

      String message = null;
      // Only callbacks with request id 5 are read; any other id goes straight to the progress
      // dismissal and refresh below.
      if (requestId == 5) {
        if (status) {
          final int rc = requestParams.getInt("RC", -1);
          if (rc == 0) {
            String stopNames = null;
            if (requestParams.containsKey("_SL")) {
              stopNames = requestParams.get("_SL");
            }
            // When both keys are present, "SL" wins because it is read last.
            if (requestParams.containsKey("SL")) {
               stopNames = requestParams.get("SL");
            }
            if (stopNames != null) {
              ArrayList<StopInfo> results = new ArrayList<>();
              try {
                final JSONArray array = new JSONArray(stopNames);
                final int arraySize = array.length();
                if (arraySize > 0) {
                  for (int j = 0; j < arraySize; ++j) {
                    final String name = array.getString(j);
                    final StopInfo info = new StopInfo(name);
                    results.add(info);
                  }
                }
              } catch (JSONException exc) {
                // A malformed list gives an empty result rather than a partial one.
                results.clear();
                exc.printStackTrace();
              }
              searchResults = results;

              message = requestParams.get("RM");
            }
          } else if (rc == 3) {
            if (isAdded() && getActivity() != null) {
              message = getActivity().getString(StringIdResources.location_nothing_found);
              showError(message);
            }
          } else {
            showError(requestParams.get("RM"));
          }
        } else {
          showError(error);
        }
      }

      if (isAdded() && getActivity() != null) {
        DialogHelper.getInstance().dismissProgress(getActivity());
      }

      if (message == null) {
        message = "";
      }
      // The refresh message is sent even after an error, so searching is always reset and a
      // deferred search can run.
      sendMessage(Message.obtain(this, 2, message));
      cancelled = false;
      return true;
    }

    public void showError(String msg) {
      if (msg == null) {
        msg = "";
      }
      // What 1 is shown as an alert in handleMessage, and only while the fragment is attached.
      sendMessage(Message.obtain(this, 1, msg));
    }

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        case 1:
          if (isAdded() && getActivity() != null) {
            DialogHelper.getInstance().showAlert(getActivity(), (String)msg.obj);
          }
          break;
        case 2:
          // update results
          refreshAfterSearch(AbstractStationSelectorFragment.this, (String)msg.obj, null);

          searching = false;
          cancelled = false;
          // A query typed while the previous request was running is sent now, using the current
          // text of the field.
          if (pendingSearch) {
            startSearch();
            pendingSearch = false;
          }
      }
    }

    public void afterTextChanged(Editable editable) {

      String searchStr = editable.toString();

      // Edits made during a search or after a cancel only mark pendingSearch; handleMessage runs
      // the search later.
      if (!searching && !cancelled) {
        // For example, typing "Main" (4 characters) replaces any waiting task, so only the last
        // edit within 500 ms leads to a server search.
        if (searchStr.length() > 3) {
          if (pendingRunnable != null) {
            removeCallbacks(pendingRunnable);
            pendingRunnable = null;
          }
          pendingRunnable = new ClearTask(this); // search after 0.5s but only if meanwhile no text was entered
          postDelayed(pendingRunnable, 500);
        } else if (searchStr.length() > 0) {
          // filter list by string
          List<StopInfo> filterResults = filteredStations;
          filterResults.clear();
          // Both sides are lower-cased with the same locale, so the match ignores case; for
          // example, "ma" matches "Main St".
          String lowerSearchStr = searchStr.toLowerCase(Locale.GERMAN);
          int size = lastStations.size();
          for (int i = 0; i < size; i++) {
            StopInfo info = lastStations.get(i);
            if (info.name.toLowerCase(Locale.GERMAN).contains(lowerSearchStr)) {
              filterResults.add(info);
            }
          }

          ListEntryAdapter adapter2 = getAdapter();
          adapter2.clearEntries();
          // Filtered rows are shown as selectable and deletable whatever preferStations is.
          adapter2.addStations(filterResults, getString(StringIdResources.headline_laststations), false, true, true);
          adapter2.notifyDataSetChanged();
          adapter2.notifyDataSetInvalidated();
          showingSearchResults = true;
          getResultsView().setVisibility(View.VISIBLE);
        } else {
          showingSearchResults = false;
          getResultsView().setVisibility(View.INVISIBLE);
          getAdapter().clearEntries();
          loadLastStations();
        }
      } else {
        pendingSearch = true;
      }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onClick(View v) {
      if (v == getSearchButton()) {
        startSearch();
      }
    }

    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
      // Only the key-down of Enter triggers the search. Returning false lets the field handle the
      // key as usual, and soft-keyboard actions without a KeyEvent are ignored.
      if (event != null) {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
          if (event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
            startSearch();
          }
        }
      }
      return false;
    }

    public void startSearch() {
      // call request
      String query = getSearchText(AbstractStationSelectorFragment.this);
      // Queries of three characters or fewer never reach the server; afterTextChanged filters the
      // local list for them instead.
      if (query != null && query.length() > 3) {
        // "ASP" is sent unless the request type is DEPARTURE_ARRIVAL or REQUEST_DIRECTION, which
        // switch it to "S".
        String type = "ASP";
        String origin;
        if (requestDto.getRequestType() == StationSelectorDto.RequestType.DEPARTURE_ARRIVAL) {
          type = "S";
          origin = query;
        } else {
          origin = null;
        }

        if (requestDto.getRequestType() == StationSelectorDto.RequestType.REQUEST_DIRECTION) {
          type = "S";
          origin = query;
        }

        if (requestDto.getRequestType() == StationSelectorDto.RequestType.REQUEST_START && !preferStations && query.matches("-?\\d+(.\\d+)?")) {
          query = origin;
        }

        final ApiClient client = ApiManager.instance.getApiClient();
        // This overwrites areaId on the shared request client, so the area id stays in effect
        // for later requests made through that client.
        if (requestDto.getAreaId() != null) {
          client.areaId = requestDto.getAreaId();
        }
        int requestId;
        try {
          // For example, the query "Main St" with type "S" gives baseUrl + "/journey/" + areaId
          // + "/locations?q=Main+St&type=S". URLEncoder turns the space into "+".
          StringBuilder sb = new StringBuilder(client.baseUrl)
            .append("/journey/").append(client.areaId)
            .append("/locations?q=").append(URLEncoder.encode(query == null ? "" : query, "UTF-8"))
            .append("&type=").append(type);
          // Holding the client's request lock keeps the start of the request and its pending entry
          // together, so the response can find this handler under that id.
          synchronized (client.httpClient.requests) {
            requestId = client.httpClient.getWithHeaders(sb.toString(), client.buildHeaders(), client);
            // The pending entry pairs the id with this handler, which is how the response reaches
            // one of the onResult methods above.
            client.storePending(requestId, client.new PendingRequest(6, this));
          }
        } catch (UnsupportedEncodingException e) {
          Log.e(ApiClient.class.getName(), "Unsopported encodgin");
          // An id of -1 fails the check below, so a failed encoding never enters the loading
          // state.
          requestId = -1;
        }

        Integer pendingId = requestId;
        // Only a positive id is treated as a started request and recorded, so
        // cancelPendingRequests can cancel it later.
        if (pendingId.intValue() > 0) {
          setLoading(true);
          hideKeyboard(AbstractStationSelectorFragment.this);
          showProgress(true);
          searching = true;
          cancelled = false;

          synchronized (pendingRequestIds) {
            pendingRequestIds.add(pendingId);
          }
          pendingRequestIds.size();
        }
      }
    }

    private AbstractStationSelectorFragment getOuter() {
      return AbstractStationSelectorFragment.this;
    }
  }

  public static void hideKeyboard(final AbstractStationSelectorFragment fragment) {
    if (fragment.isAdded() && fragment.getActivity() != null) {
      // Sets the window's soft input mode instead of talking to the input method, so the keyboard
      // is hidden when the window next applies its input state.
      fragment.getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
  }

  /**
   * Is called by the search handler to update the results list.
   */
  public static void refreshAfterSearch(AbstractStationSelectorFragment fragment, String stopNames, String extra) {
    // Both string arguments are ignored; the list is rebuilt from the fragment's searchResults and
    // filteredStations.
    fragment.updateSearchResults();
  }

  @Override
  public boolean onBackPressed() {
    final SearchHandler searchHandler = this.searchHandler;
    // Cancels an active search first, so no result arrives after the activity is finishing.
    if (searchHandler.searching && !searchHandler.cancelled) {
      SearchHandler.cancelPendingRequests(searchHandler);
    }
    if (showingSearchResults) {
      clearSearch();
      loadLastStations();
    }
    Intent data = new Intent();
    // The DTO goes back with whatever fields a click had set, but its status is CANCELED and the
    // result code is RESULT_CANCELED.
    requestDto.setResponseStatus(AbstractDto.ResponseStatus.CANCELED);
    Bundle bundle = new Bundle();
    bundle.putSerializable("DATA", requestDto);
    data.putExtras(bundle);

    if (isAdded() && getActivity() != null) {
      getActivity().setResult(Activity.RESULT_CANCELED, data);
      getActivity().finish();
    }
    // Returning true tells the caller that back was handled here.
    return true;
  }

  public final void updateSearchResults() {
    setLoading(false);
    ListEntryAdapter adapter = getAdapter();
    adapter.clearEntries();

    // With no results the adapter stays empty and showingSearchResults keeps its old value.
    if (searchResults == null || searchResults.size() == 0) {
      adapter.notifyDataSetInvalidated();
      adapter.notifyDataSetChanged();
      return;
    }

    // The headline is the proposals label followed by the count, for example "<proposals> 3" for
    // three results. Proposals are not selectable, while the filtered recent stops added below
    // them are.
    adapter.addStations(searchResults, getString(StringIdResources.item_proposals) + " " + searchResults.size(), false, true, false);
    adapter.addStations(filteredStations, null, false, true, true);

    // Fewer than two adapter rows clears searchResults and goes back to normal mode, so the click
    // listener reads the rows as recent stops.
    if (adapter.getCount() < 2) {
      searchResults = null;
      showingSearchResults = false;
    } else {
      showingSearchResults = true;
    }
    adapter.notifyDataSetInvalidated();
    adapter.notifyDataSetChanged();
  }

  @Override
  public void onEvent(FragmentEvent event) {
  }

  /*******************
   * Permissions
   *******************/

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Any result for code 123 starts the request type, whether the permission was granted or
    // denied.
    if (requestCode == 123) {
      startRequestType(requestDto.getRequestType());
    }
  }
}
