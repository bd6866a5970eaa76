/*
 * Handles incoming push messages in two steps. First it stores each message as an unread row in
 * the messages table, then it posts a notification. The database row keeps the title, body, link
 * text and URL. The notification shows only the title and opens MainActivity with the
 * "gcm-receive-push-message" action. It also wakes the screen briefly and broadcasts that same
 * action, so any open screen listening for it can react to the new message.
 */
package com.miravex.cumo.android.rmv.communication;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;

import androidx.core.app.NotificationCompat;

import app.database.AppSession;
import app.database.TableDao;

import com.miravex.cumo.android.rmv.MainActivity;
import com.miravex.cumo.android.rmv.R;
import com.google.android.gms.gcm.GcmListenerService;

import java.util.Date;

public class MyGcmListenerService extends GcmListenerService {

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     *             For Set of keys use data.keySet().
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {

        // The sender's msgId becomes the row _id, so the same msgId sent twice maps to the same
        // _id.
        String msgId = data.getString("msgId", null);
        long rowID;
        if(msgId != null) {
            // A msgId that is not numeric makes Long.valueOf throw NumberFormatException, and the
            // message is then neither stored nor notified.
            rowID = Long.valueOf(msgId);
        } else {
            // Without a msgId, the receive time in milliseconds is used as the _id.
            rowID = System.currentTimeMillis();
        }
       String title = data.getString("title");
       String message = data.getString("message");
        String linkText = data.getString("linkText");
        String url = data.getString("url");
        if(url == null) {
            // Payloads that use the key "link" instead of "url" are accepted as well.
            url = data.getString("link");
        }

       Date date = new Date();
        TableDao dao = AppSession.instance.getMessages();
        ContentValues values = new ContentValues();
        values.put("_id", rowID);
        values.put("recvdtm", date.getTime());
        values.put("content", message);
        values.put("title", title);
        // Unread is 1 on insert.
        values.put("unread", 1);
        values.put("linkText", linkText);
        values.put("url", url);
        dao.getWritableDb().insert("messages", null, values);
       
        if (from.startsWith("/topics/")) {
            // message received from some topic.
        } else {
            // normal downstream message.
        }

        sendNotification(title, message);
    }

    /**
     * Create and show a simple notification containing the received title.
     *
     * @param title   title of the received GCM message.
     * @param message GCM message received.
     */
    private void sendNotification(String title, String message) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.setAction("gcm-receive-push-message");
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent for every message and
        // refreshes its extras each time.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "messages");
        notificationBuilder.setSmallIcon(R.mipmap.rmv_app);
        // The app name is the notification title, and the message title is its text. The body goes
        // only into the database.
        notificationBuilder.setContentTitle(getResources().getString(R.string.app_name));
        notificationBuilder.setContentText(title);
        notificationBuilder.setAutoCancel(true);
        notificationBuilder.setSound(defaultSoundUri);
        notificationBuilder.setContentIntent(pendingIntent);
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. Creating the "messages" channel again on
        // later messages leaves the existing channel in place.
        if (Build.VERSION.SDK_INT >= 26) {
            notificationManager.createNotificationChannel(new NotificationChannel("messages",
                    getString(R.string.messages_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }
       // The fixed ID 0 means each new message replaces the previous notification rather than
       // stacking.
       notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());

        PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock( PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP, "TAG");
        // The 15000 ms timeout lets the wake lock release itself without an explicit release call.
        wakeLock.acquire(15000);

        // The action string matches the one set on the notification intent, so receivers can use a
        // single filter for both.
        Intent localBroadcastIntent = new Intent("gcm-receive-push-message");
        sendBroadcast(localBroadcastIntent);

    }
}
