// Stand-in for Firebase Auth's FirebaseAuth: signs in with the Google account that the sign-in
// stand-in gave out for an id token. The user's uid is derived from the account's email, so the
// same account always gets the same uid.
package com.google.firebase.auth;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class FirebaseAuth {
    private static FirebaseAuth instance;

    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /** Null when signed out. */
    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    /** Already complete; fails for an id token the sign-in stand-in never gave out. */
    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        GoogleSignInAccount account = GoogleSignIn.findAccountByIdToken(credential.idToken);
        if (account == null) {
            return Tasks.forException(new Exception("The sign-in credential is invalid."));
        }
        String uid = UUID.nameUUIDFromBytes(account.getEmail().getBytes(StandardCharsets.UTF_8)).toString();
        currentUser = new FirebaseUser(uid, account.getDisplayName(), account.getEmail());
        return Tasks.forResult(new AuthResult() {
        });
    }

    public void signOut() {
        currentUser = null;
    }
}
