// Stand-in for Firebase Auth's FirebaseUser: the signed-in user, made from a Google account.
package com.google.firebase.auth;

public class FirebaseUser {
    private final String uid;
    private final String displayName;
    private final String email;

    FirebaseUser(String uid, String displayName, String email) {
        this.uid = uid;
        this.displayName = displayName;
        this.email = email;
    }

    public String getUid() {
        return uid;
    }

    /** Null when the Google account has no display name. */
    public String getDisplayName() {
        return displayName;
    }

    public String getEmail() {
        return email;
    }
}
