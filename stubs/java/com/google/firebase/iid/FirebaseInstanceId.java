/*
 * Stand-in for Firebase's FirebaseInstanceId: the served firebase-iid needs the Google Play
 * services app, Google's servers and the maker's Firebase project keys. The token is made here
 * once, the first time it is asked for.
 */
package com.google.firebase.iid;

import java.util.UUID;

public class FirebaseInstanceId {

    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private String token = null;

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public synchronized String getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString() + ":" + UUID.randomUUID().toString();
        }
        return token;
    }
}
