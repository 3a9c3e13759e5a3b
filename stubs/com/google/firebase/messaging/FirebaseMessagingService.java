// Stand-in for Firebase messaging's FirebaseMessagingService (com.google.firebase:firebase-messaging):
// the base of the app's service for the MESSAGING_EVENT action. The push service delivers a message
// by starting that service with an Intent whose extras carry the message; each one is handed to
// onMessageReceived as a RemoteMessage. The real library needs Firebase's own firebase-iid, whose
// FirebaseInstanceId the stand-in in com.google.firebase.iid holds, and Google's servers.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            Bundle extras = intent.getExtras();
            onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
