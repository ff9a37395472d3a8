// Stand-in for Firebase Authentication's FirebaseUser (not served): a local user whose id is made
// from the provider and the token it signed in with.
package com.google.firebase.auth;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseUser {
    private final String uid;

    FirebaseUser(String provider, String token) {
        uid = UUID.nameUUIDFromBytes((provider + ":" + token).getBytes(StandardCharsets.UTF_8)).toString();
    }

    public String getUid() {
        return uid;
    }
}
