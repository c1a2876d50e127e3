// Stand-in for Firebase's instance ID, which can't be had here: one random token made for the
// install (the process) and kept.
package com.google.firebase.iid;

import java.util.UUID;

public final class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private final String token = UUID.randomUUID().toString();

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public String getToken() {
        // Never null here, whereas Firebase returns null while no token has been made yet.
        return token;
    }
}
