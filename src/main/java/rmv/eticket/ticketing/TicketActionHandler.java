/*
 * Handles ticket-related commands and holds two background jobs used by ticket screens.
 * handleCommand splits an &-separated command string and shows an alert for each text= entry.
 * CalendarImportTask imports an iCalendar, either from given content or downloaded from a URL, and
 * saves it only when it parses as valid. TicketSaveTask downloads a ticket file into app storage
 * in the background. Then, on the UI thread, it stores the ticket's row in the externalTickets
 * table and reports it to its listener, or shows a not-saved alert through
 * DbTicketNotSavedRunnable.
 */
package rmv.eticket.ticketing;

import android.app.Activity;
import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import app.calendar.CalendarData;
import app.calendar.CalendarImporter;
import app.database.AppSession;
import app.database.TableDao;
import app.database.TicketInfo;
import app.support.StringUtils;
import app.ui.CommandHandler;
import app.navigation.DialogHelper;
import app.navigation.ResultListener;

import app.util.Crypto;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.json.JSONException;
import org.json.JSONObject;

public class TicketActionHandler implements CommandHandler {
    public final FragmentActivity activity;

    /**
     * Creates a new handler bound to the given activity.
     *
     * @param activity activity context
     */
    public TicketActionHandler(FragmentActivity activity) {
        this.activity = activity;
    }

    @Override
    public void handleCommand(String uri) {
        // Null or empty input does nothing.
        if (StringUtils.isEmpty(uri)) {
            return;
        }

        for (String cmd : uri.split("&")) {
            if (cmd.startsWith("username=") || cmd.startsWith("password=") || cmd.startsWith("callback=")) {
                cmd.substring(9);
            }
            // Each text= entry raises its own alert with everything after the prefix, e.g.
            // "a=1&text=Hello" shows one alert reading Hello; the text is not URL-decoded here.
            if (cmd.startsWith("text=")) {
                String message = cmd.substring(5);
                DialogHelper.getInstance().showAlert(activity, message);
            }
        }
    }

    /**
     * Reports nothing back: parse, validity and network failures are only logged, and invalid data
     * is never saved.
     */
    public class CalendarImportTask implements Runnable {
        public final String url;
        public final String icsContent;
        public final Activity activity;

        public CalendarImportTask(Activity activity, String url, String icsString) {
            this.url = url;
            this.icsContent = icsString;
            this.activity = activity;
        }

        @Override
        public void run() {
            CalendarImporter calendarImport = new CalendarImporter(this.activity);
            CalendarData calendarImportRequest = null;

            // Given content wins; the URL is used only when the content is null or empty.
            if (!TextUtils.isEmpty(icsContent)) {
                // getBytes() uses the platform default charset, which is UTF-8 on Android.
                InputStream inputStream = new ByteArrayInputStream(icsContent.getBytes());
                try {
                    CalendarData parsed = calendarImport.read(inputStream);
                    if (parsed.isValid()) {
                        calendarImport.save(parsed);
                        calendarImportRequest = parsed;
                    } else {
                        Log.e(calendarImport.getClass().getName(), "There are missing fields in the calendar structure");
                    }
                } catch (IOException e) {
                    Log.e(CalendarImporter.class.getName(), new StringBuilder("Could not read ics: ").append(e.getMessage()).toString(), e);
                }
            } else {
                try {
                    URL importUrl = new URL(this.url);
                    URLConnection conn = importUrl.openConnection();
                    // The Basic credential is Base64-encoded with NO_WRAP so no line break ends up
                    // in the header value.
                    conn.addRequestProperty("Authorization", "Basic " + Base64.encodeToString("USERNAME:PASSWORD".getBytes(), Base64.NO_WRAP));
                    // Reading the stream performs the request, so a connection failure surfaces
                    // here as an IOException.
                    calendarImportRequest = calendarImport.read(conn.getInputStream());
                    if (calendarImportRequest.isValid()) {
                        calendarImport.save(calendarImportRequest);
                    } else {
                        Log.e(calendarImport.getClass().getName(), "There are missing fields in the calendar structure");
                    }
                } catch (MalformedURLException e) {
                    Log.e(CalendarImporter.class.getName(), new StringBuilder("Could not import iCalendar from [").append(this.url).append("] ").append(e.getMessage()).toString(), e);
                } catch (IOException e) {
                    Log.e(CalendarImporter.class.getName(), new StringBuilder("Could not read iCalendar: ").append(e.getMessage()).toString(), e);
                }
            }
        }
    }

    /**
     * Downloads the ticket from its URL to a file in app storage, then records the ticket in
     * externalTickets and reports it to the listener.
     */
    public class TicketSaveTask extends AsyncTask {
        public FragmentActivity activity;
        public TicketInfo ticket;
        /**
         * Receives result code 10 with the saved ticket's JSON once its row is stored.
         */
        public ResultListener listener;

        public TicketSaveTask(FragmentActivity context, TicketInfo ticket, ResultListener listener) {
            this.activity = context;
            this.ticket = ticket;
            this.listener = listener;
        }

        @Override
        public Object doInBackground(Object[] input) {
            Boolean success = false;

            // execute must be given at least three strings in this order: the ticket's URL, file name,
            // type.
            String content = (String) input[0];
            String filename = (String) input[1];
            String type = (String) input[2];

            try {
                File dir;
                // Only the type "DB" gets its own folder, and every other type goes to
                // "undefined"; both sit under the app's private files directory.
                if (type.equals("DB")) {
                    dir = new File(activity.getFilesDir(), "dbtickets");
                } else {
                    dir = new File(activity.getFilesDir(), "undefined");
                }
                // mkdir creates a single level, which is enough because getFilesDir() already
                // exists.
                if (!dir.exists())
                    dir.mkdir();
                File f = new File(dir, filename);
                success = true;
                try {
                    // An existing file is kept; only an I/O error here marks failure and skips the
                    // download.
                    f.createNewFile();
                } catch (IOException e) {
                    success = false;
                    e.printStackTrace();
                }

                // The download result decides success, e.g. a failed download leaves false even
                // though the empty file was created.
                if (success)
                    success = Crypto.downloadToFile(content, f);

            } catch (Exception e) {
                success = false;
            }
            return success;

        }

        @Override
        public void onPostExecute(Object success) {
            // Runs on the UI thread after doInBackground; false leads to the not-saved alert.
            if ((Boolean) success) {
                TableDao dao = AppSession.instance.getExternalTickets();
                ContentValues values = new ContentValues();
                values.put("provider", ticket.provider);
                values.put("ticketid", ticket.ticketId);
                values.put("ticketinfo", ticket.ticketInfo);
                values.put("validity", ticket.validity);
                values.put("validity_end", ticket.validityEnd);
                values.put("sid", ticket.startId);
                values.put("snm", ticket.startName);
                values.put("did", ticket.destId);
                values.put("dnm", ticket.destName);
                values.put("url", ticket.url);
                values.put("format", ticket.format);
                // 5 replaces an already stored ticket with the same key
                String ticketId = dao.getWritableDb().insertWithOnConflict("externalTickets", null, values, 5) != -1L ? ticket.ticketId : null;
                if (ticketId != null) {
                    String id = ticket.ticketId;
                    Bundle e = new Bundle();
                    JSONObject json = new JSONObject();
                    // A JSONException is only printed, so the listener still gets whatever fields
                    // were added before it.
                    try {
                        json.put("externalProvider", ticket.provider);
                        json.put("ticketId", ticket.ticketId);
                        json.put("ticketInfo", ticket.ticketInfo);
                        json.put("validity", ticket.validity);
                        json.put("snm", ticket.startName);
                        json.put("dnm", ticket.destName);
                    } catch (JSONException ex) {
                        ex.printStackTrace();
                    }
                    // The JSON is stored as a String under "buyDbTicket", and 10 is the result
                    // code the listener receives.
                    e.putSerializable("buyDbTicket", json.toString());
                    listener.onResult(10, e);
                }
            } else {
                activity.runOnUiThread(new DbTicketNotSavedRunnable(this));
            }
        }


    }
}
