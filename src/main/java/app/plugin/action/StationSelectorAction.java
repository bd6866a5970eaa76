/*
 * Finds a stop near the device's position and reports it to the plugin listener. start() shows a
 * location prompt. Once a position arrives, LocationCallback sends a stop lookup through the API
 * client and registers StationHandler as its pending request. The handler parses the stops on the
 * callback thread, posts a message to its own thread, copies the first stop into the shared
 * station DTO and reports it through onActivityResult.
 */
package app.plugin.action;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.location.Location;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import app.database.StopInfo;
import app.location.LocationPrompter;
import app.net.ApiClient;
import app.net.ApiManager;
import app.navigation.DialogHelper;

import com.miravex.cumo.basislib.BasisFragmentActivity;
import com.miravex.cumo.basislib.app.CumoApplication;
import com.miravex.cumo.cordova.plugins.AbstractDto;
import com.miravex.cumo.cordova.plugins.StationSelectorDto;
import com.miravex.cumo.cordova.plugins.StationSelectorPluginResultListener;

import java.util.List;

import org.json.JSONArray;

public class StationSelectorAction extends ActivityHandler {

    public StationSelectorDto station;
    public final StationSelectorPluginResultListener listener;
    /**
     * A Handler built without a Looper argument binds to the thread that constructs this action,
     * so that thread needs a Looper; handleMessage runs there.
     */
    public StationHandler stationHandler = new StationHandler();

    public StationSelectorAction(BasisFragmentActivity activity, StationSelectorPluginResultListener receiver,
	    StationSelectorDto station) {
	super(activity, 3004);
	listener = receiver;
	this.station = station;
    }

    @Override
    public void start() {
	// false makes the callback non-silent, so a found location starts the stop lookup.
	new LocationPrompter(activity).showLocationPrompt(false, new LocationCallback(false));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
	// Reports the station as it stands, whether or not a stop was found.
	listener.onMyLocationResponse(station);
    }

    public class StationHandler extends Handler implements ApiClient.ArrayCallback {

	private final static int RESPONSE_ERROR = 1;
	private final static int RESPONSE_STOPS = 2;
	
	/**
	 * Holds the last parsed list; a failed response leaves it unchanged.
	 */
	public List<StopInfo> stations;

	@Override
	public void onResult(boolean success, JSONArray result, String statusMessage) {
	    if (success && result != null) {
		stations = StopInfo.parseList(result);
	    }

	    // The stops message is sent whether or not the lookup succeeded, carrying the status
	    // message, or "" when it is null.
	    sendMessage(Message.obtain(this, RESPONSE_STOPS, statusMessage != null ? statusMessage : ""));
	}

	@Override
	public void handleMessage(Message msg) {
	    if (msg.what == RESPONSE_ERROR) {
		// Shows the message object as an alert.
		DialogHelper.getInstance().showAlert(activity, (String) msg.obj);
	    } else if (msg.what == RESPONSE_STOPS) {
		final String message = (String) msg.obj;
	    
		if (stations != null && stations.size() > 0) {
		    // Auto-select first found station
		    StopInfo info = stations.get(0);
		    station.setId(info.stopId);
		    station.setName(info.name);
		    station.setAreaId(Long.toString(info.areaId));
		    station.setType(info.type);
		    station.setLatitude(info.getLatitude());
		    station.setLongitude(info.getLongitude());
		}
		// Marked OK even when no stop was found; the DTO then keeps its incoming values.
		station.setResponseStatus(AbstractDto.ResponseStatus.OK);
		// Simulate end of search
		StationSelectorAction.this.onActivityResult(3004, Activity.RESULT_OK, null);
	    }
	}

	public void cancelRequests() {
	    ApiManager.instance.getGatewayClient().cancel();
	}
    }

    public class LocationCallback implements LocationPrompter.LocationFoundListener, View.OnClickListener {

	public boolean isSilent;

	public LocationCallback(boolean isSilent) {
	    this.isSilent = isSilent;
	}

	@Override
	public void onLocationFound(Location location, boolean canceled) {
	    ((CumoApplication) activity.getApplication()).getLocationFinder().stop();
	    // The casts drop the fractions, so 53.7 becomes 53, for the whole-degree test below.
	    int latitude = (int) location.getLatitude();
	    int longitude = (int) location.getLongitude();
	    // In debuggable builds, positions whose whole degrees are 53 and 9 or 10 are replaced by
	    // fixed coordinates before the lookup.
	    boolean testMode = (activity.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0
		    && latitude == 53 && (longitude == 9 || longitude == 10);
	    if (testMode) {
		location.setLatitude(50.94141);
		location.setLongitude(6.95644);
	    }
	    if (!isSilent) {
		// Look up the stops near the location
		StationHandler handler = stationHandler;
		String areaId = station.getAreaId();
		ApiClient client = ApiManager.instance.getApiClient();
		// A station area id overrides the client's area id, and the new value stays on the shared
		// client for later requests.
		if (areaId != null) {
		    client.areaId = areaId;
		}
		StringBuilder builder = new StringBuilder(client.baseUrl).append("/journey/").append(client.areaId)
			.append("/locations?lat=").append(location.getLatitude()).append("&lon=")
			.append(location.getLongitude()).append("&type=").append("a");
		// Holding the requests lock while issuing the GET and storing the pending entry keeps both
		// steps together for other code that synchronizes on that collection. The entry pairs the
		// request id with 6 and this handler.
		synchronized (client.httpClient.requests) {
		    int requestId = client.httpClient.getWithHeaders(builder.toString(), client.buildHeaders(), client);
		    client.storePending(requestId, client.new PendingRequest(6, handler));
		}
	    }
	}

	@Override
	public void onClick(View v) {
	    // A click cancels the gateway client's requests through the handler.
	    stationHandler.cancelRequests();
	}

	@Override
	public void onRetry() {
	}
    }

}
