// Stand-in for Google Sign-In's GoogleSignIn: makes the client and reads the account from the
// sign-in result. The result intent carries the chosen account as plain string extras
// "email", "displayName" and "photoUrl" (the last two optional). Each account read gets a fresh
// id token, remembered here so the Firebase Auth stand-in can find the account again.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public final class GoogleSignIn {
    private static final String EXTRA_EMAIL = "email";
    private static final String EXTRA_DISPLAY_NAME = "displayName";
    private static final String EXTRA_PHOTO_URL = "photoUrl";

    private static final Map<String, GoogleSignInAccount> accountsByIdToken = new HashMap<>();

    private GoogleSignIn() {
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    /** Already complete: the account, or ApiException(CANCELED) when no account was chosen. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(EXTRA_EMAIL);
        if (email == null) {
            return Tasks.forException(new ApiException(new Status(CommonStatusCodes.CANCELED)));
        }
        String photoUrl = data.getStringExtra(EXTRA_PHOTO_URL);
        GoogleSignInAccount account = new GoogleSignInAccount(UUID.randomUUID().toString(), email,
                data.getStringExtra(EXTRA_DISPLAY_NAME), photoUrl == null ? null : Uri.parse(photoUrl));
        accountsByIdToken.put(account.getIdToken(), account);
        return Tasks.forResult(account);
    }

    /** Stand-in only: the account that was given this id token, or null. */
    public static GoogleSignInAccount findAccountByIdToken(String idToken) {
        return accountsByIdToken.get(idToken);
    }
}
