package com.miravex.cumo.cordova.plugins;

import java.io.Serializable;

/**
 * Data transfer object of the StationSelector plug-in: the request and the chosen stop.
 */
public class StationSelectorDto extends AbstractDto implements Serializable {

	/**
	 * The kind of stop asked for. Callers rely on the order: start, destination, direction, via,
	 * departure board.
	 */
	public enum RequestType {
		REQUEST_START,
		REQUEST_DEST,
		REQUEST_DIRECTION,
		REQUEST_VIA,
		DEPARTURE_ARRIVAL
	}

	public String mId;
	public String mName;
	public String mAreaId;
	public String mType;
	/** StopInfo's type code: 0 station, 1 tariff area, 2 address, 3 place. */
	public int mTypeCode;
	public Double mLatitude;
	public Double mLongitude;
	public RequestType mRequestType;
	public boolean mMyLocation;
	public boolean mMaps;
	public boolean mRecents;
	public boolean mProd;
	public boolean mShowProgress;

	public String getId() {
		return mId;
	}

	public void setId(String id) {
		mId = id;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getAreaId() {
		return mAreaId;
	}

	public void setAreaId(String areaId) {
		mAreaId = areaId;
	}

	public String getType() {
		return mType;
	}

	public void setType(String type) {
		mType = type;
	}

	/** Sets StopInfo's type code and the type's name: STATION, TARIFFAREA, ADDRESS or POI. */
	public void setType(int code) {
		mTypeCode = code;
		mType = code == 1 ? "TARIFFAREA" : code == 2 ? "ADDRESS" : code == 3 ? "POI" : "STATION";
	}

	public Double getLatitude() {
		return mLatitude;
	}

	public void setLatitude(Double latitude) {
		mLatitude = latitude;
	}

	public Double getLongitude() {
		return mLongitude;
	}

	public void setLongitude(Double longitude) {
		mLongitude = longitude;
	}

	public RequestType getRequestType() {
		return mRequestType;
	}

	public void setRequestType(RequestType requestType) {
		mRequestType = requestType;
	}

	/** The page's name of a request type, e.g. "REQUEST_START". */
	public void setRequestType(String requestType) {
		mRequestType = RequestType.valueOf(requestType);
	}

	/** Allows or forbids one kind of entry: MAPS, RECENTS, PROD or MYLOCATION. */
	public void enableLocationType(String locationType, boolean enabled) {
		if ("MAPS".equals(locationType)) {
			mMaps = enabled;
		} else if ("RECENTS".equals(locationType)) {
			mRecents = enabled;
		} else if ("PROD".equals(locationType)) {
			mProd = enabled;
		} else if ("MYLOCATION".equals(locationType)) {
			mMyLocation = enabled;
		}
	}

	public void clearLocationTypes() {
		mMaps = false;
		mRecents = false;
		mProd = false;
		mMyLocation = false;
	}

	public void setShowProgress(boolean showProgress) {
		mShowProgress = showProgress;
	}
}
