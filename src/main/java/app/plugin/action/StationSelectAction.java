/*
 * Opens the station selector screen with the current station and hands the chosen station, or a
 * cancel, back to the plugin listener.
 */
package app.plugin.action;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import app.navigation.FragmentFactoryRegistry;

import com.miravex.cumo.basislib.BasisFragmentActivity;
import com.miravex.cumo.basislib.app.FragmentFrameActivity;
import com.miravex.cumo.cordova.plugins.AbstractDto;
import com.miravex.cumo.cordova.plugins.StationSelectorDto;
import com.miravex.cumo.cordova.plugins.StationSelectorPluginResultListener;

public class StationSelectAction extends ActivityHandler {

    public StationSelectorDto station;
    public final StationSelectorPluginResultListener listener;

    public StationSelectAction(BasisFragmentActivity activity, StationSelectorPluginResultListener receiver,
	    StationSelectorDto station) {
	super(activity, 2000);
	listener = receiver;
	this.station = station;
    }

    @Override
    public void start() {

	Bundle bundle = new Bundle();
	// onActivityResult reads the chosen station back from the intent under the same "DATA" key.
	bundle.putSerializable("DATA", station);
	FragmentFrameActivity.start(activity, bundle, requestCode, FragmentFactoryRegistry.STATION_SELECTOR_ID);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {

	if (resultCode == Activity.RESULT_OK) {
	    // On RESULT_OK the intent must carry extras holding DATA, or this line fails.
	    StationSelectorDto data = (StationSelectorDto) intent.getExtras().getSerializable("DATA");
	    listener.onStationSelected(data);
	} else if (resultCode == Activity.RESULT_CANCELED) {
	    StationSelectorDto result = new StationSelectorDto();
	    result.setResponseStatus(AbstractDto.ResponseStatus.CANCELED);
	    listener.onStationSelected(result);
	}
    }

}
