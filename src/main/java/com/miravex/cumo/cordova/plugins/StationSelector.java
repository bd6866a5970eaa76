package com.miravex.cumo.cordova.plugins;

import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class extends the original {@link CordovaPlugin} and offers special methods for the StationSelector client.
 *
 */
public class StationSelector extends CordovaPlugin implements StationSelectorPluginResultListener {
	/**
	 * mCallbackContext serves selectStation; mMyLocationCallbackContext
	 * serves requestMyLocation.
	 */
	public CallbackContext mCallbackContext;
	public CallbackContext mMyLocationCallbackContext;

	/**
	 * Default constructor.
	 */
	public StationSelector() {
		this.mCallbackContext = null;
		this.mMyLocationCallbackContext = null;
	}

	@Override
	public boolean execute(String action, JSONArray args, final CallbackContext callbackContext) throws JSONException {
		StationSelectorPluginListener listener;
		if (action.equals("selectStation")) {
			try {
				listener = (StationSelectorPluginListener) this.cordova.getActivity();

				// PARSE ARGS
				StationSelectorDto dto = new StationSelectorDto();
				// Arguments: requestType, an array of allowed location types, and an optional area
				// id.
				dto.setRequestType(args.getString(0));
				// MAPS IS DISABLED FOR A SINGLE TYPE AND ENABLED FOR SEVERAL TYPES
				JSONArray allowMapsArray = args.getJSONArray(1);
				// The order of these steps decides MAPS. A single entry first turns MAPS off, but
				// the loop then re-enables whatever is listed, and the area id check runs last and
				// wins. So ["RECENTS"] leaves MAPS off, ["MAPS","PROD"] leaves it on, and any area
				// id other than "99" turns it off.
				if (allowMapsArray.length() == 1) {
					dto.enableLocationType("MAPS", false);
				} else if (allowMapsArray.length() >= 1) {
					dto.enableLocationType("MAPS", true);
				}

				// GET THE ALLOWED TYPED STATIONS (MAPS, RECENTS, PROD etc.)
				int arrayLength = allowMapsArray.length();
				for (int j = 0; j < arrayLength; j++) {
					dto.enableLocationType(allowMapsArray.getString(j), true);
				}

				if (args.length() > 2) {
					// GET THE AREA ID TO DETERMINE THE REGION OF THE STATION SELECTOR
					dto.setAreaId(args.getString(2));
					if (!dto.getAreaId().equals("99")) {
						dto.enableLocationType("MAPS", false);
					}
				}
				
				// INVOKE ACTIVITY INTERFACE
				listener.onSelectStation(dto, this);

				// KEEP CALLBACKCONTEXT FOR HANDLING RESULT ASYNCHRONOUSLY					
				this.mCallbackContext = callbackContext;

			} catch (ClassCastException e) {
				Log.e(StationSelector.class.getName(), "Activity is not a StationSelectorPluginListener");
				callbackContext.error(e.getMessage());
				return false;
			}
		} else if (action.equals("requestMyLocation")) {
			try {
				listener = (StationSelectorPluginListener) this.cordova.getActivity();

				// PARSE ARGS
				StationSelectorDto dto = new StationSelectorDto();
				// Arguments: requestType, an array of allowed types, a showProgress flag and an
				// optional area id. A missing flag makes getBoolean throw JSONException.
				dto.setRequestType(args.getString(0));

				JSONArray allowedTypedStations = args.getJSONArray(1);
				// GET THE ALLOWED TYPED STATIONS (MAPS, RECENTS, PROD etc.) 
				if (allowedTypedStations != null) {
					int arrayLength = allowedTypedStations.length();
					for (int i = 0; i < arrayLength; i++) {
						dto.enableLocationType(allowedTypedStations.getString(i), true);
					}
				}
				
				// GET THE BOOLEAN IF PROGRESS DIALOG SHOULD BE SHOWN
				dto.setShowProgress(args.getBoolean(2));

				if (args.length() > 3) {
					// GET AREA ID
					dto.setAreaId(args.getString(3));
				}

				// INVOKE ACTIVITY INTERFACE
				listener.onRequestMyLocation(dto, this);

				// KEEP CALLBACKCONTEXT FOR HANDLING RESULT ASYNCHRONOUSLY	
				this.mMyLocationCallbackContext = callbackContext;

			} catch (ClassCastException e) {
				Log.e(StationSelector.class.getName(), "Activity is not a StationSelectorPluginListener");
				callbackContext.error(e.getMessage());
				return false;
			}
		}
		// CANCEL MY LOCATION REQUEST
		else if (action.equals("cancelMyLocation")) {
			try {
				listener = (StationSelectorPluginListener) this.cordova.getActivity();

				// INVOKE ACTIVITY INTERFACE
				listener.onCancelMyLocation(new StationSelectorDto(), this);
				// The cancel is answered immediately; a pending selectStation keeps its context.
				callbackContext.success();
			} catch (ClassCastException e) {
				Log.e(StationSelector.class.getName(), "Activity is not a StationSelectorPluginListener");
				callbackContext.error(e.getMessage());
				return false;
			}

			return true;
		}
		// UNKNOWN ACTION
		else {
			Log.e(StationSelector.class.getName(), "Invalid Action: " + action);
			return false;
		}

		return true;
	}

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
	}

	@Override
	public void onMyLocationResponse(StationSelectorDto dto) {
		try {
			// INVOKE CALLBACK
			if (this.mMyLocationCallbackContext != null) {
				// Only OK and CANCELED produce a reply. Any other status leaves the request
				// unanswered, while finally still clears the context.
				if (dto.getResponseStatus().equals(AbstractDto.ResponseStatus.OK)) {
					// CREATE AND FILL RETURN JSON
					JSONObject json = new JSONObject();
					json.put("name", dto.getName());
					json.put("id", dto.getId());
					// The type is always reported as GPSLOCATION, whatever the dto holds. The area
					// id goes out under "aid".
					json.put("type", "GPSLOCATION");
					json.put("aid", dto.getAreaId());
					json.put("lat", dto.getLatitude());
					json.put("lon", dto.getLongitude());
					json.put("requestType", dto.getRequestType());
					this.mMyLocationCallbackContext.success(json);
				} else if (dto.getResponseStatus().equals(AbstractDto.ResponseStatus.CANCELED)) {
					// RETURN CANCELED FOR CANCELED REQUESTS
					this.mMyLocationCallbackContext.error((String) null);
				}
			}
		} catch (JSONException e) {
			// The catch runs before finally, so the context is still set here.
			this.mMyLocationCallbackContext.error(e.getMessage());
		} finally {
			// Cleared on every path, so a location request is answered at most once.
			this.mMyLocationCallbackContext = null;
		}
	}

	@Override
	public void onStationSelected(StationSelectorDto dto) {
		try {
			// INVOKE CALLBACK
			if (this.mCallbackContext != null) {
				if (dto.getResponseStatus().equals(AbstractDto.ResponseStatus.OK)) {
					// CREATE AND FILL RETURN JSON
					JSONObject json = new JSONObject();
					json.put("name", dto.getName());
					json.put("id", dto.getId());
					json.put("type", dto.getType());
					json.put("aid", dto.getAreaId());
					json.put("lat", dto.getLatitude());
					json.put("lon", dto.getLongitude());
					json.put("requestType", dto.getRequestType());
					this.mCallbackContext.success(json);
				} else if (dto.getResponseStatus().equals(AbstractDto.ResponseStatus.CANCELED)) {
					// DROP CALLBACK FOR CANCELED REQUESTS
					this.mCallbackContext = null;
				}
			}
		} catch (JSONException e) {
			// Runs before finally clears the context, so it is still set here.
			this.mCallbackContext.error(e.getMessage());
		} finally {
			this.mCallbackContext = null;
		}
	}
}
