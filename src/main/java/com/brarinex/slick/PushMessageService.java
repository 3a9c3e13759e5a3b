/*
 * Handles each incoming push message: it raises the stored count first, posts a system
 * notification only when the message carries a notification payload, and always broadcasts
 * NOTIFICATION_ARRIVED so listening screens can refresh even for data-only messages.
 */
package com.brarinex.slick;

import android.app.PendingIntent;
import android.content.Intent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Receives push messages: counts each one for the badge, posts it on the "slick_default" channel
 * and announces it to the open screens.
 */
public class PushMessageService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // The count is raised before posting, so the notification id read below already includes
        // this message.
        SessionPrefs.incrementNotificationCount(this);

        RemoteMessage.Notification notification = remoteMessage.getNotification();
        if (notification != null) {
            // A tap opens the app at its launcher entry.
            Intent intent = new Intent(this, SplashActivity.class);
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "slick_default")
                    .setSmallIcon(R.drawable.menu_bookings)
                    .setContentTitle(notification.getTitle())
                    .setContentText(notification.getBody())
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);
            // The id is the running count, so each new message gets a fresh id and is added beside
            // earlier notifications instead of replacing them.
            NotificationManagerCompat.from(this).notify(SessionPrefs.getNotificationCount(this), builder.build());
        }

        sendBroadcast(new Intent("NOTIFICATION_ARRIVED"));
    }
}
