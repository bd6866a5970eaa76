/*
 * Posts a notification for a ticket that, when tapped, opens the main activity with the action
 * "showTicketByNotification". The ticket id is attached under an extra named after the ticket
 * type. On Android 8.0 and later, the channel is created before each post with vibration switched
 * off. Only "RMV" and "DB" tickets get an extra, a text and a title. The ticket id, stripped of
 * dots, serves as both the pending intent request code and the notification id.
 */
package app.rmv.controls.sync;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.support.StringUtils;

import com.miravex.cumo.android.rmv.MainActivity;
import com.miravex.cumo.android.rmv.R;

public class NotificationHelper {
    public Context context;

    public NotificationHelper(Context context) {
        this.context = context;
    }

    public void showNotification(String ticketID, String information, String title, String ticketType) {
        String messageText;

        NotificationManager notificationManager = (NotificationManager) this.context.getSystemService("notification");
        // Channels exist only from API 26, and creating one that already exists is allowed, so
        // this runs on every call.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationChannel notificationChannel = new NotificationChannel("cubic_01", "rmv", 3);
            notificationChannel.setVibrationPattern(new long[]{0});
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this.context, "cubic_01");
        // A one-element zero pattern, together with the channel setting, keeps the notification
        // from vibrating on every version.
        notificationBuilder.setVibrate(new long[]{0});

        notificationBuilder.setSmallIcon(R.mipmap.rmv_app);

        notificationBuilder.setColor(this.context.getResources().getColor(R.color.rmv_darkgreen));
        Intent notificationIntent = new Intent(this.context, MainActivity.class);
        notificationIntent.setAction("showTicketByNotification");
        notificationIntent.setFlags(268468224);
        // 0 = RMV ticket, 1 = DB ticket, 65535 = unknown type
        char typeIndex = 65535;
        int hashCode = ticketType.hashCode();
        // The hash is compared first and equals confirms it: "DB" gives 1, "RMV" gives 0, and
        // "ICE" stays 65535. ticketType must not be null, since hashCode is called on it.
        if (hashCode != 2174) {
            if (hashCode == 81275 && ticketType.equals("RMV")) {
                typeIndex = 0;
            }
        } else if (ticketType.equals("DB")) {
            typeIndex = 1;
        }


        // For an unknown type no extra, text or title is set, so only the icon and color apply.
        if (typeIndex == 0) {
            notificationIntent.putExtra("RMV", ticketID);
            if (StringUtils.isEmpty(information)) {
                messageText = this.context.getString(R.string.notification_text_rmv);
            } else {
                messageText = information;
            }

            notificationBuilder.setContentText(messageText);
            notificationBuilder.setContentTitle(title);
        } else if (typeIndex == 1) {
            notificationIntent.putExtra("DB", ticketID);
            if (StringUtils.isEmpty(information)) {
                messageText = this.context.getString(R.string.notification_text_db);
            } else {
                messageText = information;
            }

            notificationBuilder.setContentText(messageText);
            notificationBuilder.setContentTitle(title);
        }

        // ticketID must be digits apart from dots, so "12.345" gives 12345; any other character
        // makes parseLong throw, and a value above Integer.MAX_VALUE keeps its low 32 bits. The
        // same id is the request code and the notification id, so a repeat for one ticket
        // replaces its earlier notification.
        int notificationId = (int) Long.parseLong(ticketID.replaceAll("[.]", ""));
        // FLAG_UPDATE_CURRENT replaces the extras of an existing pending intent with the same
        // request code, so a repeat tap target carries the latest intent.
        notificationBuilder.setContentIntent(PendingIntent.getActivity(this.context, notificationId, notificationIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        notificationManager.notify(notificationId, notificationBuilder.build());
    }
}
