/*
 * Uploads a cached issue report in the background. onHandleIntent takes server URLs, an index, a
 * token and an optional session cookie from the intent. uploadIssue sends the cached JSON to the
 * selected server with its TOKEN replaced by the token. The file issueCache is deleted only after
 * a 200 response; any failure leaves it in place.
 */
package de.sydetra.s_chip.mobile.android;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ProcessorIssues extends IntentService {

    private static final String logTag = "ProcessorIssues";

    public ProcessorIssues() {
        super("ProcessorIssues");
    }

    /**
     * Returns false without any network call when the cache is empty or not valid JSON. It returns
     * true only for response code 200; IO and null errors also give false.
     */
    private static boolean uploadIssue(Context context, String servers[], final int selected, final String eTag,
                                       final String sessionCookie) {
        String filePart = IssueCache.read(context);
        if (filePart == null) {
            return false;
        }
        JSONObject jo;
        String jsonIssue;
        try {
            jo = new JSONObject(filePart);
            // Removing first and then putting replaces TOKEN. A null eTag leaves the key absent,
            // because JSONObject.put with a null value removes the mapping.
            jo.remove("TOKEN");
            jo.put("TOKEN", eTag);
            jsonIssue = jo.toString();
        } catch (JSONException de) {
            return false;
        }
        boolean ok = false;
        HttpURLConnection c = null;
        try {
            int rc = 0;
            c = (HttpURLConnection) new URL(servers[selected]).openConnection();
            // This static setting applies to HttpURLConnections created afterwards in the process;
            // the instance setting below covers this connection.
            HttpURLConnection.setFollowRedirects(false);
            c.setConnectTimeout(4000);
            c.setReadTimeout(10000);
            c.setRequestMethod("POST");
            if ((eTag != null) && (eTag.length() != 0))
                c.setRequestProperty("If-None-Match", eTag);

            c.setDoInput(true);
            c.setUseCaches(false);
            c.setInstanceFollowRedirects(false);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            if ((sessionCookie != null) && (sessionCookie.length() > 0)) {
                c.setRequestProperty("Cookie", sessionCookie);
            }

            DataOutputStream dos = new DataOutputStream(c.getOutputStream());
            dos.writeBytes(jsonIssue);
            dos.flush();
            dos.close();
            // Opening the input stream completes the request. An error status makes it throw
            // IOException, so the method returns false before rc is read.
            c.getInputStream().close();
            rc = c.getResponseCode();
            if (200 == rc)
                ok = true;
        } catch (IOException ix) {
        } catch (NullPointerException npe) {
        } finally {
            if (c != null)
                c.disconnect();
        }
        return ok;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Without a session cookie, each server URL gets /issues/add appended; with a cookie, the
        // URLs are used as given. S_Chip_server_i selects the server and defaults to 0.
        String S_Chip_server[] = intent.getStringArrayExtra("S_Chip_server");
        String sessionCookie = intent.getStringExtra("my_session");
        if (sessionCookie == null)
            for (int i = 0; i < S_Chip_server.length; i++)
                S_Chip_server[i] = S_Chip_server[i] + "/issues/add";

        if (uploadIssue(ProcessorIssues.this.getApplicationContext(), S_Chip_server,
                intent.getIntExtra("S_Chip_server_i", 0), intent.getStringExtra("token"), sessionCookie))
            ProcessorIssues.this.getApplicationContext().deleteFile("issueCache");
    }
}
