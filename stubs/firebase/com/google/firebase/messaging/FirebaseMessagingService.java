/*
 * Stands in for Firebase Cloud Messaging's com.google.firebase.messaging.FirebaseMessagingService
 * (firebase-messaging), which Google's messaging service starts with each message; that service can't be had
 * here. The app compiles against the real one; the tests' class path puts this file first. A message is handed
 * to the app's service as the messaging service does: an Intent with action com.google.firebase.MESSAGING_EVENT
 * whose extras are the message (the tests start the manifest's service with one).
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base of the app's messaging service: each message intent it is started with becomes a RemoteMessage handed to
 * onMessageReceived (here on the thread that starts the service, where the real one uses a worker thread).
 */
public abstract class FirebaseMessagingService extends Service {

    static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_MESSAGING_EVENT.equals(intent.getAction())) {
            onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** A message for this device arrived. */
    public void onMessageReceived(RemoteMessage message) {
    }

    /** The device's token changed; the app registers the new one with its server. */
    public void onNewToken(String token) {
    }
}
