/*
 * Takes message-list replies as a MessageListCallback, inserts each message into the messages
 * table and stores the highest message id seen in preferences under LAST_KNOWN_MESSAGE. Two flags
 * set before a fetch steer the next reply: resetLastKnown empties the table and drops the stored
 * id first, and suppressStore skips the inserts while the id still advances. Once the reply is
 * handled, a one-shot listener is told.
 */
package app.net;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import app.database.AppSession;
import app.database.TableDao;
import app.support.StringUtils;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageSyncer implements ApiClient.MessageListCallback {
    public MessagesListener listener;

    /**
     * suppressStore is cleared after any successful reply, resetLastKnown only when it has been
     * carried out.
     */
    public boolean suppressStore = false;
    public boolean resetLastKnown = false;

    /**
     * Told once the result of a fetch is processed, whether it succeeded or not.
     */
    public interface MessagesListener {
        void onMessagesReloaded();
    }

    public MessageSyncer(Context context) {

    }

    @Override
    public void onResult(boolean success, JSONObject data, String error) {
        if (success) {
            // Clear the stored messages and the last known message id
            if (resetLastKnown) {
                AppSession session = AppSession.instance;
                TableDao table = session.getMessages();
                table.clearTable();
                SharedPreferences.Editor preferencesEditor = AppSession.instance.storage.prefs.edit();
                preferencesEditor.remove("LAST_KNOWN_MESSAGE");
                preferencesEditor.commit();
                resetLastKnown = false;
            }
            try {

                // Defaults to 0 when nothing is stored, so any positive id from the server raises
                // it.
                long lastKnownId = AppSession.instance.storage.prefs
                        .getLong("LAST_KNOWN_MESSAGE", 0);

                // A missing "messages" array throws before any insert, so nothing is stored and
                // the saved id stays as it was.
                JSONArray messages = data.getJSONArray("messages");

                int count = messages.length();

                // Any exception inside the loop ends it: messages already inserted stay, but the
                // new highest id is not saved.
                for (int i = 0; i < count; i++) {
                    JSONObject messageObject = messages.getJSONObject(i);

                    long id = messageObject.getLong("id");

                    String content = messageObject.getString("content");
                    String title = messageObject.getString("subject");
                    Date date = StringUtils.parseDate(
                            messageObject.getString("insertDate"),
                            StringUtils.DateFormatType.CALENDAR_DATETIME_ZONE2);

                    String linkText = null;
                    String link = null;
                    JSONObject customParameters = messageObject
                            .optJSONObject("customParameters");

                    if (customParameters != null) {
                        // optString returns "" for a missing key, so link and linkText are empty
                        // strings when customParameters lacks them, and null only when
                        // customParameters is absent.
                        link = customParameters.optString("link");
                        linkText = customParameters.optString("linkText");
                    }

                    // A running maximum: with 42 stored and ids 40, 45, 43 in the reply, 45 is
                    // kept.
                    if (id > lastKnownId)
                        lastKnownId = id;

                    if (!suppressStore) {
                        // Insert the message
                        AppSession session = AppSession.instance;
                        TableDao table = session.getMessages();

                        ContentValues values = new ContentValues();
                        values.put("_id", id);
                        values.put("recvdtm", date.getTime());
                        values.put("content", content);
                        values.put("title", title);
                        // Each message is stored as unread.
                        values.put("unread", 1);
                        values.put("linkText", linkText);
                        values.put("url", link);

                        table.getWritableDb().insert("messages", null, values);
                    }
                }

                SharedPreferences.Editor preferencesEditor = AppSession.instance
                        .storage.prefs.edit();
                // Saved once after the loop; commit writes it before returning.
                preferencesEditor.putLong("LAST_KNOWN_MESSAGE", lastKnownId);
                preferencesEditor.commit();

            } catch (final JSONException e) {
                Log.e(MessageSyncer.class.getName(),
                        "Could not process messages: " + e.getMessage());
            } catch (Exception e) {
                Log.e(MessageSyncer.class.getName(),
                        "Could not process messages: " + e.getMessage());
            }
            suppressStore = false;
        } else {
            Log.e(MessageSyncer.class.getName(), "Error: " + error);
        }

        // Runs for both success and failure, and the listener is dropped after one use. The
        // listener hands the stored messages on to the page.
        if (listener != null) {
            listener.onMessagesReloaded();
            listener = null;
        }
    }
}
