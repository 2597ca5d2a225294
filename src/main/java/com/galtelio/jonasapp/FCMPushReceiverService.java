/*
 * Receives Firebase Cloud Messaging tokens and data messages. A new token is saved through
 * AppManager and announced in a local broadcast with a success or error action. A data message
 * becomes an Intent for MainActivity that carries each data entry as a string extra. That Intent
 * is stored in the current user's notification list when addressed to them, shown as a system
 * notification that reopens MainActivity, and then broadcast locally. Both paths stop early for
 * the POS-on-browser target, and otherwise first make sure AppManager has an app context.
 */
package com.galtelio.jonasapp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.View;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.Map;

public class FCMPushReceiverService extends FirebaseMessagingService {

    /**
     * Action strings of the local broadcasts sent by registerFCM.
     */
    public static final String REGISTRATION_SUCCESS = "RegistrationSuccess";
    public static final String REGISTRATION_ERROR   = "RegistrationError";

    public FCMPushReceiverService() {
    }

    @Override
    public void onNewToken(String token) {

        super.onNewToken(token);

        Log.d("FCMPushReceiver","onNewToken token:" + token + "|");

        if (AppManager.isPOSonBrowserAppTarget() == true) {

            return;
        }

        setApplicationContext();
        registerFCM(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {

        super.onMessageReceived(message);

        Log.d("FCMPushReceiver","onMessageReceived message.getFrom():" + message.getFrom().toString() + "|message.getData():" + message.getData().toString() + "|");

        if (AppManager.isPOSonBrowserAppTarget() == true) {

            return;
        }

        setApplicationContext();
        sendNotification(message.getData());
    }

    private void registerFCM(String token) {

        Log.d("FCMPushReceiver","registerFCM");

        Intent registrationReceiverIntent;

        // An empty token is reported as an error and clears the stored token. A non-empty one is
        // stored and also sent in the "token" extra.
        if (token.isEmpty() == true) {

            // Notify to UI that registration error
            registrationReceiverIntent = new Intent(REGISTRATION_ERROR);
            AppManager.setFirebaseToken("");
        } else {

            // Notify to UI that registration complete successfully
            registrationReceiverIntent = new Intent(REGISTRATION_SUCCESS);
            registrationReceiverIntent.putExtra("token", token);
            AppManager.setFirebaseToken(token);
        }

        // LocalBroadcastManager delivers only to receivers inside this app's process.
        LocalBroadcastManager.getInstance(this).sendBroadcast(registrationReceiverIntent);
    }

    private void sendNotification(Map<String, String> pushNotificationData) {

        Intent pushNotificationDataIntent = new Intent(this, MainActivity.class);
        pushNotificationDataIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Marks the intent as a message to show; the same intent is broadcast locally at the end.
        pushNotificationDataIntent.setAction("choshowmessage");

        for (String key : pushNotificationData.keySet()) {
            // Copies every data value under its own key, so the extras mirror the message's data
            // map.
            pushNotificationDataIntent.putExtra(key, pushNotificationData.get(key).toString());
        }

        storeReceivedNotification(pushNotificationDataIntent);

        // Count plus one serves as both the PendingIntent request code and the notification ID, so
        // a count of 4 gives 5. Intents that differ only in extras would share one PendingIntent
        // under a single request code, and FLAG_UPDATE_CURRENT would overwrite the earlier extras.
        Integer notificationID = AppManager.getNotificationCount() + 1;
        PendingIntent contentIntent = PendingIntent.getActivity(this, notificationID, pushNotificationDataIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        String notificationTitle = new Notification(pushNotificationDataIntent).getTitle();
        String notificationText  = new Notification(pushNotificationDataIntent).getText();

        Uri notificationSound =RingtoneManager.getActualDefaultRingtoneUri(this,RingtoneManager.TYPE_NOTIFICATION);
        NotificationManager _notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // Channels exist only from Android O. Creating a channel that already exists does not
        // change its importance, lights or vibration, so edits here do not reach an existing
        // channel.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel channel =new NotificationChannel("app_notification_channel_01","Club Updates", importance);
            channel.enableLights(true);
            channel.setLightColor(Color.RED);
            channel.enableVibration(true);
            // Alternating off and on durations in milliseconds, starting with a 100 ms wait.
            channel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            channel.setShowBadge(true);

            _notificationManager.createNotificationChannel(channel);
        }

        // The channel ID must match the channel created above; below Android O it is ignored.
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this,"app_notification_channel_01")
                .setSmallIcon (R.mipmap.notificationicon)
                .setLargeIcon (BitmapFactory.decodeResource(getApplicationContext().getResources(),R.drawable.largenotificationicon))
                .setAutoCancel   (true)
                .setContentTitle (notificationTitle)
                .setContentText  (notificationText)
                .setContentIntent(contentIntent)
                .setSound        (notificationSound)
                .setTicker       ("CHO.Mobile");

        android.app.Notification resultNotification = notificationBuilder.build();
        final Resources resources = getApplicationContext().getResources();
        // hide the small icon shown on the right side of the notification
        int rightIconId = resources.getIdentifier("right_icon", "id", android.R.class.getPackage().getName());
        if (rightIconId != 0) {
            if (resultNotification.contentView != null) {
                resultNotification.contentView.setViewVisibility(rightIconId, View.INVISIBLE);
            }
            if (resultNotification.headsUpContentView != null) {
                resultNotification.headsUpContentView.setViewVisibility(rightIconId, View.INVISIBLE);
            }
            if (resultNotification.bigContentView != null) {
                resultNotification.bigContentView.setViewVisibility(rightIconId, View.INVISIBLE);
            }
        }


        // Reusing an ID replaces the earlier notification instead of adding a new one.
        _notificationManager.notify(notificationID, resultNotification);

        // Sends the same intent locally, so receivers registered for its action get the message
        // data as well.
        LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotificationDataIntent);
    }

    private void setApplicationContext() {

        // Sometimes closing app after using, when its reopening, getAppContext() returns null.
        if (AppManager.getAppContext() == null)
        {
            // Set app context (used to access from android notification)
            AppManager.setAppContext(getApplicationContext());
        }

    }

    private void storeReceivedNotification(Intent pushNotificationDataIntent) {

        if (pushNotificationDataIntent == null) {

            return;
        }

        // A message with no data entries gives no extras, so nothing is stored.
        if (pushNotificationDataIntent.getExtras() != null) {

            Notification receivedNotificationObject = new Notification(pushNotificationDataIntent);
            Integer currentUserID                = AppManager.getUserID();
            // Stored only when the IDs match and the current ID is positive: current user 42 with
            // a message for 42 is stored, while a current ID of 0 never is.
            boolean isNotificationForCurrentUser = (currentUserID.equals(receivedNotificationObject.getUserID()) && (currentUserID > 0));

            // check that the current notification is for the current user
            if (isNotificationForCurrentUser == true) {

                // singleton instance of AppManager
                AppManager appManager = AppManager.getSharedInstance();

                // retrieve existing notification list for the saved user in appmanager
                ArrayList<Notification> notificationArrayList = appManager.getNotificationList();

                // add notification in notification list 
                notificationArrayList.add(0, receivedNotificationObject);

                // replace saved notification list with new(updated) notification list
                appManager.setNotificationList (notificationArrayList);

                // save updated notification list in shared preferences for the user
                appManager.updateUserNotificationList();
            }
        }
    }
}
