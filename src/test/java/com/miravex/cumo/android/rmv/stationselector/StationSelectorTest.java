package com.miravex.cumo.android.rmv.stationselector;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.database.AppSession;
import app.ui.stations.ListEntry;

import com.miravex.cumo.android.rmv.MainActivity;
import com.miravex.cumo.android.rmv.R;
import com.miravex.cumo.basislib.app.FragmentFrameActivity;
import com.miravex.cumo.cordova.plugins.AbstractDto;
import com.miravex.cumo.cordova.plugins.StationSelectorDto;
import com.miravex.cumo.cordova.plugins.StationSelectorDto.RequestType;
import com.miravex.cumo.cordova.plugins.StationSelectorPluginResultListener;

import java.io.File;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import standin.StandInServer;

/**
 * The station selector (51) as the page's selectStation opens it through StationSelectAction,
 * against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class StationSelectorTest {
    private StandInServer server;
    private MainActivity main;
    private StationSelectorDto selected;

    @Before
    public void start() throws Exception {
        server = StandInServer.start(0, new File("stubs/standin/data"));
        AppSession.instance.applyTestServerConfig(server.urls());
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void stop() {
        server.stop();
    }

    private RMVStationSelectorFragment open(StationSelectorDto dto) {
        main.onSelectStation(dto, new StationSelectorPluginResultListener() {
            @Override
            public void onStationSelected(StationSelectorDto result) {
                selected = result;
            }

            @Override
            public void onMyLocationResponse(StationSelectorDto result) {
            }
        });
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        FragmentFrameActivity frame = Robolectric.buildActivity(FragmentFrameActivity.class, started.intent).setup().get();
        return (RMVStationSelectorFragment) frame.fragment;
    }

    private RMVStationSelectorFragment open(RequestType type) {
        StationSelectorDto dto = new StationSelectorDto();
        dto.setRequestType(type);
        dto.setAreaId("1");
        return open(dto);
    }

    /** The screen's result, handed back to the page's listener as the activity result. */
    private StationSelectorDto result(RMVStationSelectorFragment fragment) {
        Activity frame = fragment.getActivity();
        assertTrue(frame.isFinishing());
        shadowOf(main).receiveResult(frame.getIntent(), shadowOf(frame).getResultCode(), shadowOf(frame).getResultIntent());
        return selected;
    }

    private static String list(ListView list) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.append(((ListEntry) list.getAdapter().getItem(i)).name).append('|');
        }
        return names.toString();
    }

    /** Waits for the server's answer to reach the list. */
    private static void waitForList(ListView list, int count) throws InterruptedException {
        for (int i = 0; i < 100 && list.getAdapter().getCount() < count; i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
        }
    }

    @Test
    public void searchListsTheServersStationsAndPickingReturnsAndRemembersOne() throws Exception {
        RMVStationSelectorFragment fragment = open(RequestType.REQUEST_DEST);
        assertEquals("Last stations|", list(fragment.resultList));

        fragment.searchField.setText("frankfurt");
        waitForList(fragment.resultList, 4);
        assertEquals("Proposals 3|Frankfurt (Main) Hauptbahnhof|Frankfurt (Main) Hauptwache|Frankfurt (Main) Konstablerwache|",
                list(fragment.resultList));
        fragment.resultList.performItemClick(null, 2, 0);
        StationSelectorDto picked = result(fragment);
        assertEquals(AbstractDto.ResponseStatus.OK, picked.getResponseStatus());
        assertEquals(RequestType.REQUEST_DEST, picked.getRequestType());
        assertEquals("3000001", picked.getId());
        assertEquals("Frankfurt (Main) Hauptwache", picked.getName());

        // the empty field shows the picked stop as a last station; a short text filters them
        fragment = open(RequestType.REQUEST_DEST);
        assertEquals("Last stations|Frankfurt (Main) Hauptwache|", list(fragment.resultList));
        fragment.searchField.setText("wa");
        assertEquals("Last stations|Frankfurt (Main) Hauptwache|", list(fragment.resultList));
        fragment.searchField.setText("bf");
        assertEquals("Last stations|", list(fragment.resultList));
        // clearing the field lists the last stations once
        fragment.searchField.setText("");
        assertEquals("Last stations|Frankfurt (Main) Hauptwache|", list(fragment.resultList));
    }

    private static Location at(double latitude, double longitude) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    private static LocationManager locationManager() {
        LocationManager manager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        return manager;
    }

    @Test
    public void theDevicesLocationListsTheNearestStops() throws Exception {
        RMVStationSelectorFragment fragment = open(RequestType.REQUEST_START);
        LocationManager manager = locationManager();
        Location here = at(50.1139, 8.6789);
        // what the list's "near me" entry starts; no fix within five seconds asks to check the settings
        fragment.locationProvider.showLocationPrompt(false, fragment.new NearbyLocationListener(false));
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper();
        View ask = fragment.getActivity().getSupportFragmentManager().findFragmentByTag("askUser").getView();
        assertEquals(main.getString(R.string.please_check_location_provider), ((TextView) ask.findViewById(R.id.message_text)).getText().toString());

        fragment.locationProvider.showLocationPrompt(false, fragment.new NearbyLocationListener(false));
        shadowOf(manager).simulateLocation(here);

        waitForList(fragment.resultList, 4);
        assertEquals("Proposals 3|Frankfurt (Main) Hauptwache|Frankfurt (Main) Konstablerwache|Frankfurt (Main) Hauptbahnhof|",
                list(fragment.resultList));
        assertTrue(server.log.contains("POST /gateway/GL"));
    }

    @Test
    public void theMapEntryOpensTheMapAtTheDevicesLocation() {
        shadowOf(locationManager()).simulateLocation(at(50.1139, 8.6789));
        StationSelectorDto dto = new StationSelectorDto();
        dto.setRequestType(RequestType.REQUEST_START);
        dto.enableLocationType("MYLOCATION", true);
        dto.enableLocationType("MAPS", true);
        RMVStationSelectorFragment fragment = open(dto);
        assertEquals("My location|Map|Last stations|", list(fragment.resultList));

        fragment.resultList.performItemClick(null, 1, 0);
        ShadowLooper.idleMainLooper();
        String url = fragment.getActivity().getSupportFragmentManager().findFragmentByTag("map_mode_fragment").getArguments().getString("URL");
        assertTrue(url, url.endsWith("#!MCX|8678900!MCY|50113900!MZ|16"));
        assertEquals(View.VISIBLE, fragment.modeMapView.getVisibility());

        // back leaves the map for the list, where "my location" is picked
        fragment.titlebarBackButton.performClick();
        assertEquals(View.VISIBLE, fragment.modeListView.getVisibility());
        fragment.resultList.performItemClick(null, 0, 0);
        assertEquals("MYLOCATION", result(fragment).getType());
    }

    @Test
    public void cancelAndBackReturnCanceled() {
        RMVStationSelectorFragment fragment = open(RequestType.REQUEST_VIA);
        fragment.searchClearButton.performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(fragment.getActivity()).getResultCode());
        assertEquals(AbstractDto.ResponseStatus.CANCELED, result(fragment).getResponseStatus());

        fragment = open(RequestType.DEPARTURE_ARRIVAL);
        fragment.getActivity().onBackPressed();
        assertEquals(AbstractDto.ResponseStatus.CANCELED, result(fragment).getResponseStatus());
    }
}
