/*
 * Stand-in for Firebase's FirebaseInstanceIdService: the served firebase-iid needs the Google
 * Play services app, which Robolectric doesn't have. Whoever refreshes the token (a test, here)
 * calls onTokenRefresh() on the app's subclass.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    /** Called when this install's token was made or changed. */
    public void onTokenRefresh() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
