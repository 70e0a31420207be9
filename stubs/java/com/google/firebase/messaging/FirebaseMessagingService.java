/*
 * Stand-in for Firebase's FirebaseMessagingService: the served firebase-messaging needs the
 * Google Play services app and Google's servers, which Robolectric doesn't have. Whoever delivers
 * a message (a test, here) calls onMessageReceived() on the app's subclass.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    /** Called for each message delivered to this app. */
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
