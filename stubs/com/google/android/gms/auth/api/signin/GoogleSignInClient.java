// Stand-in for Google Sign-In's GoogleSignInClient: gives the intent that asks Google Play services
// (the host, outside this app) to choose an account, and signs out.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class GoogleSignInClient {
    private static final String ACTION_SIGN_IN = "com.google.android.gms.auth.GOOGLE_SIGN_IN";

    GoogleSignInClient() {
    }

    /** No activity of the app handles it; its result carries the account (see GoogleSignIn). */
    public Intent getSignInIntent() {
        return new Intent(ACTION_SIGN_IN);
    }

    /** Nothing is kept on this side between sign-ins, so this completes at once. */
    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}
