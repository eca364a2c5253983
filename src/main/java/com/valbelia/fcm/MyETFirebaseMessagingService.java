/*
 * Receives Firebase Cloud Messaging traffic for the app and turns each data message into a
 * status-bar notification. onMessageReceived reads the "message" entry of the data payload and
 * hands it to sendNotification, which builds the notification and makes a tap open
 * FullscreenActivity. onNewToken stores each refreshed registration token in the default shared
 * preferences, under a key taken from string resources.
 */
package com.valbelia.fcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.briterex.myet2.R;
import com.briterex.myet8.FullscreenActivity;

import org.json.JSONObject;

/*This class receives messages sent from Firebase Cloud Messaging to the device under this application.
* */
public class MyETFirebaseMessagingService extends FirebaseMessagingService {
    public static final int NOTIFICATION_ID = 1;
    NotificationCompat.Builder builder;
    private NotificationManager mNotificationManager;

    private static final String TAG = "MyETFirebaseMsgService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();

        Log.d(TAG, "From: " + from);

        String message = null;
        // The data map is wrapped in a JSONObject so that a missing key shows up as an exception
        // in the lookup below.
        JSONObject jsonobj = new JSONObject(remoteMessage.getData());
        Log.d(TAG, "Data = " + jsonobj);

        try {
            // If the payload has no "message" entry, getString throws, message stays null, and the
            // notification is still posted without body text.
            message = jsonobj.getString("message");

            Log.d(TAG, "message = " + message);
        } catch (Exception e) {
            Log.d(TAG, "Exception!");
        }

        Log.d(TAG, "sending notification, msg= "+message);
        sendNotification(message);
    }

    @Override
    public void onNewToken(String s) {
        Log.d(TAG, "Refreshed token: " + s);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString(getString(R.string.sharedpref_fcm_token), s);
        // commit writes synchronously, so the token is on disk before this method returns.
        ed.commit();
    }

    private void sendNotification(String msg) {
        Context context = getApplicationContext();
        mNotificationManager = (NotificationManager)
                this.getSystemService(Context.NOTIFICATION_SERVICE);
        long when = System.currentTimeMillis();
        String contentTitle = this.getResources().getString(R.string.gcm_notify_title);

        Bitmap icon = BitmapFactory.decodeResource(context.getResources(),
                com.briterex.myet8.R.drawable.ic_stat_gcm_large);
        // Scales the decoded drawable to the platform's large-icon width and height, without
        // filtering.
        Bitmap large_icon = Bitmap.createScaledBitmap(icon,
                context.getResources().getDimensionPixelSize(
                        android.R.dimen.notification_large_icon_width),
                context.getResources().getDimensionPixelSize(
                        android.R.dimen.notification_large_icon_height), false);

        String channelId = getString(R.string.default_notification_channel_id);

        //note: no priority and sound for O+
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(context, channelId)
                        .setContentTitle(contentTitle)
                        .setContentText(msg)
                        .setSmallIcon(com.briterex.myet8.R.drawable.ic_stat)
                        .setLargeIcon(large_icon)
                        .setWhen(when);

        Intent notificationIntent = new Intent(context,
                FullscreenActivity.class);

        // With CLEAR_TOP and SINGLE_TOP, an existing FullscreenActivity is reused and any
        // activities above it are closed, instead of a new instance being stacked.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT keeps a single PendingIntent and refreshes it on
        // each message.
        PendingIntent intent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification not = mBuilder.build();
        not.contentIntent = intent;
        // Auto-cancel removes the notification once the user taps it.
        not.flags |= Notification.FLAG_AUTO_CANCEL;
        // Every notification is posted with id 0, so each new message replaces the previous one.
        mNotificationManager.notify(0, not);
    }
}
