package de.sydetra.s_chip.mobile.android;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.StrictMode;

import de.sydetra.s_chip.core.location.LocationHelper;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Location Daten an Server senden
 */
public final class ProcessorLocation extends IntentService {

    public ProcessorLocation() {
        super(TAG);
        instance = this;
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().detectDiskReads().
                detectDiskWrites().detectNetwork().penaltyLog().build());
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        // warten, solange die Standortabfrage noch läuft
        try {
            // This runs on the service's worker thread. It blocks while busy is set and rechecks
            // every 10 s. An interrupt ends the wait early and handling continues.
            synchronized (this) {
                while (busy) wait(10000);
            }
        } catch (InterruptedException ignored) { }
        // Location updates are stopped and the helper is dropped, so the next onStartCommand
        // builds a fresh LocationHelper.
        if (locationHelper != null && LocationHelper.m_locationManager != null)
            LocationHelper.m_locationManager.removeUpdates(LocationHelper.m_locationListener);
        locationHelper = null;
    }

    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // Only one helper exists at a time. busy is set only when a geocoder is present, so
        // without one onHandleIntent does not wait.
        if (locationHelper == null) {
            locationHelper = new LocationHelper(this.listener, (LocationManager)
                    getSystemService(Context.LOCATION_SERVICE));
            busy = null != LocationHelper.m_geoCoder;
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private final ResultCallback listener = new ResultCallback() {
        @Override
        public final void onLocationSent(String location) {
            // The count starts at 1 and is reset to 1 after each send, so every callback sends: 1
            // → 0 sends, then back to 1.
            if (--pendingCount == 0) {
                pendingCount = 1;
                sendLocation(location);
            }
        }
    };

    private static final String TAG = "ProcessorLocation";
    private static int pendingCount = 1;
    static boolean busy = false;
    private static LocationHelper locationHelper = null;
    private static ProcessorLocation instance;

    public interface ResultCallback {
        void onLocationSent(String location);
    }

    /**
     * This always returns null. IO and null pointer failures are swallowed, so the caller never
     * learns the outcome.
     */
    protected static String sendLocation(String locationJson) {
        locationJson += ",vapp=" + LocationHelper.getAppVersion();
        try {
            URL url = new URL("https://backend.example/nfcpay/phoneAgent/location");
            HttpURLConnection con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("POST");
            con.setDoInput(true);
            con.setUseCaches(false);
            con.setInstanceFollowRedirects(false);
            con.setDoOutput(true);
            con.setRequestProperty("Content-Type", "application/json");
            DataOutputStream os = new DataOutputStream(con.getOutputStream());
            // writeUTF puts a two-byte length before the URL-encoded text. Text over 65535 encoded
            // bytes throws, and that is swallowed above.
            os.writeUTF(URLEncoder.encode(locationJson, "UTF-8"));
            os.flush();
            // Reading the response is what sends the request. Redirects are not followed.
            con.getInputStream();
            con.getResponseCode();
        } catch (IOException | NullPointerException ignored) {}
        return null;
    }
}
