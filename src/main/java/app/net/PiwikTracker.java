/*
 * Keeps one process-wide tracker whose background thread opens queued URLs with the app's
 * User-Agent and discards the replies. getInstance builds it on first use: init reads the tracking
 * config asset and copies the user agent from AppSession, and only then is the dispatcher thread
 * created and started. The thread waits on its queue up to 60 seconds at a time and checks running
 * between waits.
 */
package app.net;

import android.content.Context;
import android.util.Log;

import app.util.Crypto;
import app.database.AppSession;
import app.error.UnzipException;
import app.device.AppLanguage;
import app.util.LogHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public final class PiwikTracker {
    public final Context context;
    public PiwikDispatcher dispatcher;
    public String userAgent;

    public static PiwikTracker instance;

    public static PiwikTracker getInstance(Context context) {
        // Create the instance
        if (instance == null) {
            // instance is set before init runs, so if init throws, the exception leaves this call
            // and later calls return that instance without a dispatcher.
            instance = new PiwikTracker(context);
            instance.init();
            // Start the dispatcher thread
            instance.dispatcher = instance.new PiwikDispatcher();
            instance.dispatcher.start();
        }

        return instance;
    }

    public PiwikTracker(Context context) {
        this.context = context;
    }

    private void init() {
        AppLanguage.getInstance(context);
        // AppSession.instance must exist before the first call, as its user agent is copied here.
        userAgent = AppSession.instance.userAgent;
        InputStream inputStream = null;

        try {
            inputStream = context.getAssets().open("local/piwikConfig.json");

            JSONObject jsonObject = Crypto.readJson(inputStream);
            JSONObject piwikObject = jsonObject.getJSONObject("piwik");

            // The config values are read but not kept
            piwikObject.optString("baseurl");
            piwikObject.optString("id");
            piwikObject.optString("siteurl");
            piwikObject.optString("baseurl_test");
            piwikObject.optString("id_test");
            piwikObject.optString("siteurl_test");
        } catch (final IOException e) {
            // Read and parse failures are both rethrown as UnzipException with the cause attached.
            throw new UnzipException("Could not read piwik config: " + e.getMessage(), e);
        } catch (final JSONException e) {
            throw new UnzipException("COuld not parse piwik config: " + e.getMessage(), e);
        } finally {
            // Errors while closing the asset are ignored.
            if (inputStream != null)
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
        }
    }

    public class PiwikDispatcher extends Thread {
        /**
         * An unbounded queue of URL strings; adding one is all it takes to send a hit.
         */
        public BlockingQueue<String> queue = new LinkedBlockingQueue<>();
        /**
         * Setting this to false stops the loop only after the current wait returns, which can take
         * up to 60 seconds.
         */
        public boolean running = true;

        @Override
        public void run() {
            while (running) {
                try {
                    // Returns null on timeout, letting the loop re-check running.
                    String url = queue.poll(60, TimeUnit.SECONDS);

                    if (url != null) {
                        URL connectURL = new URL(url);
                        URLConnection connection = connectURL.openConnection();
                        connection.setRequestProperty("User-Agent", userAgent);
                        connection.connect();
                        // Opening the input stream sends the request; the reply is closed unread.
                        connection.getInputStream().close();
                    }
                } catch (final InterruptedException e) {
                    // An interrupt is only logged; the loop carries on.
                    Log.e(PiwikDispatcher.class.getName(), "Interrupted");
                } catch (final IOException e) {
                    // A bad or unreachable URL is logged and dropped, not queued again.
                    Log.e(PiwikDispatcher.class.getName(),
                            LogHelper.startMessage("Could not open URL: ").append(e.getMessage()).toString(), e);
                }
            }
        }
    }
}
