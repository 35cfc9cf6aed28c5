/*
 * Turns an incoming Firebase push message into a system notification. When the message's data map
 * carries a "message" entry, that text becomes the notification body. Tapping the notification
 * opens InitActivity and dismisses the notification.
 */
package au.com.norraren.airtouch4.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import au.com.norraren.airtouch4.R;
import au.com.norraren.airtouch4.activity.InitActivity;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class AirTouchFirebaseMsgService extends FirebaseMessagingService {
    /**
     * Every notification is posted under this one ID, so a new push replaces the one still showing
     * instead of adding another.
     */
    final static int sNotifyID = 1;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        Map<String, String> aData = null;

        // If reading the data throws, aData stays null and no notification is shown.
        try {
            aData = remoteMessage.getData();
        } catch (Exception e){

        }

        // show notify;
        if(aData != null && aData.get("message") != null){
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "AirTouch AndroidApp");
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            Intent intent = new Intent(this, InitActivity.class);
            // Request code 0 with FLAG_UPDATE_CURRENT means every notification shares one
            // PendingIntent, which is updated in place.
            PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

            builder.setSmallIcon(R.mipmap.ic_launcher);
            builder.setContentTitle("AirTouch");
            builder.setContentText(aData.get("message"));
            builder.setContentIntent(pIntent);
            builder.setAutoCancel(true);

            // From Android O a notification needs a registered channel, and the channel ID here
            // must match the one given to the builder.
            if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
                NotificationChannel channel = new NotificationChannel("AirTouch AndroidApp", "AirTouch AndroidApp", NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }

            notificationManager.notify(sNotifyID, builder.build());
        }
    }
}
