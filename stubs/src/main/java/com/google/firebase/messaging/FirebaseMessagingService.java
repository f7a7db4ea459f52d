// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging.FirebaseMessagingService), which no registry here serves.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * An Android Service that turns the intents FCM would deliver into callbacks: the MESSAGING_EVENT
 * action (its string extras are the message data) goes to onMessageReceived, the NEW_TOKEN action
 * (extra "token") to onNewToken.
 */
public class FirebaseMessagingService extends Service {

    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // Callbacks run here on the thread calling onStartCommand, the main thread, while the
            // real service calls onMessageReceived on a background thread.
            if (ACTION_MESSAGING_EVENT.equals(intent.getAction()))
                onMessageReceived(new RemoteMessage(intent.getExtras()));
            else if (ACTION_NEW_TOKEN.equals(intent.getAction()))
                onNewToken(intent.getStringExtra("token"));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
