/*
 * Runs the sign-in screen. Google sign-in is allowed only after two consent boxes are ticked; the
 * Google account is then exchanged for a Firebase user, and an existing membership record is
 * loaded or a new one is created through a callable cloud function. Control runs onCreate, then
 * onStart, then checkUser; after the account chooser returns it runs onActivityResult, then
 * firebaseAuthWithGoogle, then checkUser again, which reaches launchMainActivity either directly
 * or through a referral-code check and createUser. For an active account, launchMainActivity
 * chains reads of the user's membership node and the shared variables node, packs the parsed
 * values into extras for MainActivity and finishes. Each asynchronous read keeps its query and
 * listener in fields so onStop can detach them, and showProgressDialog and hideProgressDialog
 * switch between the spinner and the sign-in buttons.
 */
package com.teltezo.lovelyplants;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.airbnb.lottie.LottieAnimationView;
import com.appsflyer.AppsFlyerLib;
import com.teltezo.lovelyplants.dialogs.PleaseWaitDialog;
import com.teltezo.lovelyplants.models.AdCounter;
import com.teltezo.lovelyplants.utilities.GlobalVariables;
import com.teltezo.lovelyplants.utilities.RandomString;
import com.teltezo.lovelyplants.utilities.StringUtils;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.Query;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class LoginActivity extends AppCompatActivity {
    /**
     * Log tag used by every Log call in this class.
     */
    private static final String TAG = "GoogleActivity";
    /**
     * Request code handed to startActivityForResult in signInWithGoogle; onActivityResult acts
     * only on a result carrying this same code, so the two uses must stay equal.
     */
    private static final int GOOGLE_SIGN_IN = 9001;

    /**
     * Built in onCreate with an ID-token request; it opens the account chooser and is signed out
     * again when an account turns out to be inactive.
     */
    private GoogleSignInClient mGoogleSignInClient;
    /**
     * Visible while a lookup is pending; it is always toggled together with the button row below,
     * never on its own.
     */
    private LottieAnimationView progressBarLoading;
    private LinearLayout linearLayoutLoginButton;
    /**
     * Created anew on each accepted button press, so it stays null when a user who is already
     * signed in is picked up by onStart without pressing the button.
     */
    private PleaseWaitDialog pleaseWaitDialog;

    /**
     * Private preferences file keyed by the app name string; it receives isDeviceRegistered and
     * the two flags copied in launchMainActivity.
     */
    private SharedPreferences prefs;

    /**
     * Loaded from preferences in onCreate; createUser stores the flag as true once the server
     * accepts a new account.
     */
    private boolean isDeviceRegistered;

    private FirebaseAuth mAuth;
    private FirebaseDatabase mFirebaseInstance;
    private DatabaseReference mFirebaseDatabase;
    /**
     * Source of 6-character referral codes, drawn with SecureRandom; the characters it uses are
     * whatever RandomString uses with this two-argument constructor.
     */
    private RandomString randomString;

    /**
     * Each query pairs with the listener of the same role on the next line; every query is
     * assigned just before its listener, so onStop can test the listener alone for null.
     */
    private Query userQuery, variablesQuery, userMembershipQuery, checkUserQuery, referralCodeQuery;

    /**
     * Kept as fields so onStop can detach them; each is overwritten whenever its method runs
     * again, so only the newest listener of each role stays reachable.
     */
    private ValueEventListener valueEventListener, userListener, variablesListener,userMembershipListener, checkUserListener, referralCodeListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The no-title feature has to be requested before setContentView adds content, or the
        // window rejects the request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_login);
        // Firebase is initialised here, before the FirebaseAuth and FirebaseDatabase instances are
        // fetched at the end of this method.
        FirebaseApp.initializeApp(this);

        final CheckBox checkBoxTermsAndPrivacyPolicy = findViewById(R.id.activity_login_checkbox_agree_to_terms_and_privacy_policy);
        final TextView termsTextView = findViewById(R.id.activity_login_textview_agree_to_terms_and_privacy_policy);
        final CheckBox checkboxPlaytimePolicy = findViewById(R.id.activity_login_checkbox_agree_to_playtime);
        final TextView playtimeTextView = findViewById(R.id.activity_login_textview_agree_to_playtime);

        progressBarLoading = findViewById(R.id.activity_login_progressbar_loading);
        linearLayoutLoginButton = findViewById(R.id.activity_login_signin_buttons);

        // The flag read here defaults to false on a fresh install, before createUser has ever
        // stored it.
        prefs = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE);
        isDeviceRegistered = prefs.getBoolean("isDeviceRegistered", false);

        // The screen starts with the spinner showing and the buttons hidden, so they stay hidden
        // until some path that does not open MainActivity calls hideProgressDialog.
        showProgressDialog();

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        SpannableString termsString = new SpannableString("I agree to the Terms and Conditions and Privacy Policy.");

        // Opens the terms page with an ACTION_VIEW intent, and updateDrawState forces an underline
        // on the linked text.
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-publisher.example/terms-and-conditions"));
                startActivity(i);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
            }
        };

        // Same pattern as the first span, pointed at the privacy-policy page.
        ClickableSpan clickableSpan2 = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-publisher.example/privacy-policy"));
                startActivity(i);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
            }
        };

        // SPAN_EXCLUSIVE_EXCLUSIVE keeps text inserted at either edge out of the span.
        termsString.setSpan(clickableSpan, 15, 35, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        termsString.setSpan(clickableSpan2, 40, 54, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        termsTextView.setText(termsString);
        // Without LinkMovementMethod the spans would be drawn but taps would never reach onClick;
        // the transparent highlight removes the coloured box shown while a link is pressed.
        termsTextView.setMovementMethod(LinkMovementMethod.getInstance());
        termsTextView.setHighlightColor(Color.TRANSPARENT);

        // Counting word by word, the text up to "Data usage here: " is 227 characters, so the
        // closing "Privacy Policy" link runs from 227 to 241, with the final parenthesis left
        // outside it.
        SpannableString playtimeString = new SpannableString("I agree that this app is uploading user's installed packages information (installed apps) including the use duration and use history to third party SDK to provide best offers. (Read the full Privacy Policy and Data usage here: Privacy Policy)");

        // Third link, opening the same privacy-policy page as the second one.
        ClickableSpan clickableSpan3 = new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://app-publisher.example/privacy-policy"));
                startActivity(i);
            }

            @Override
            public void updateDrawState(@NonNull TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(true);
            }
        };

        playtimeString.setSpan(clickableSpan3, 227, 241, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        playtimeTextView.setText(playtimeString);
        playtimeTextView.setMovementMethod(LinkMovementMethod.getInstance());
        playtimeTextView.setHighlightColor(Color.TRANSPARENT);

        findViewById(R.id.activity_login_button_signin_with_google).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both consent boxes must be ticked; the waiting dialog is shown before the
                // chooser opens, and onActivityResult dismisses it whatever the outcome.
                if(checkBoxTermsAndPrivacyPolicy.isChecked() && checkboxPlaytimePolicy.isChecked()) {
                    pleaseWaitDialog = new PleaseWaitDialog(LoginActivity.this);
                    pleaseWaitDialog.show();
                    signInWithGoogle();
                } else {
                    Toast.makeText(LoginActivity.this, "Agree to the Terms and Conditions and Privacy Policy first.", Toast.LENGTH_LONG).show();
                }
            }
        });

        // Requesting the ID token with the web client ID is what gives acct.getIdToken() a value
        // later, and firebaseAuthWithGoogle needs that token to build the Firebase credential.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.default_web_client_id))
                .requestEmail()
                .build();
        mGoogleSignInClient = GoogleSignIn.getClient(this, gso);
        // These instances are ready before onStart runs, which is the first place mAuth is used.
        mAuth = FirebaseAuth.getInstance();
        mFirebaseInstance = FirebaseDatabase.getInstance();
        mFirebaseDatabase = mFirebaseInstance.getReference();

        // Referral codes for new accounts come from this generator; checkUser tests each draw for
        // uniqueness before createUser uses it.
        randomString = new RandomString(6, new SecureRandom());
    }

    /**
     * Asks each query to drop its listener, for any listener already created, so reads started by
     * this screen are not left attached while it is stopped; onStart runs checkUser again when the
     * activity returns.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if(checkUserListener != null) {
            checkUserQuery.removeEventListener(checkUserListener);
        }
        if(referralCodeListener != null) {
            referralCodeQuery.removeEventListener(referralCodeListener);
        }
        if(userListener != null) {
            userQuery.removeEventListener(userListener);
        }
        if(variablesListener != null) {
            variablesQuery.removeEventListener(variablesListener);
        }
        if(userMembershipListener != null) {
            userMembershipQuery.removeEventListener(userMembershipListener);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result returned from launching the Intent from GoogleSignInClient.getSignInIntent(...);
        if (requestCode == GOOGLE_SIGN_IN) {
            // The chooser has returned, so the waiting dialog goes away here whether sign-in
            // worked or not; dismissDialog does nothing when it is null or not showing.
            dismissDialog(pleaseWaitDialog);
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // getResult throws ApiException when the chooser was cancelled or failed, which
                // sends control to the catch block instead of on to Firebase.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                firebaseAuthWithGoogle(account);
            } catch (ApiException e) {
                Log.w(TAG, "Google sign in failed: " + e.getMessage(), e);
                // A null user makes checkUser only hide the spinner, so the sign-in buttons come
                // back for another try.
                checkUser(null, "");
            }
        }
    }

    private boolean isEmulator() {
        return false;
    }

    /**
     * Shows the spinner again, turns the Google ID token into a Firebase credential (no access
     * token is passed), and signs in; because the listener is bound to this activity, the Tasks
     * API drops it if the activity stops before completion.
     */
    private void firebaseAuthWithGoogle(GoogleSignInAccount acct) {
        showProgressDialog();
        AuthCredential credential = GoogleAuthProvider.getCredential(acct.getIdToken(), null);
        mAuth.signInWithCredential(credential)
                .addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task) {
                        if (task.isSuccessful()) {
                            // Sign in success, update UI with the signed-in user's information
                            Log.d(TAG, "signInWithCredential:success");
                            FirebaseUser user = mAuth.getCurrentUser();
                            // String.valueOf turns a null photo URL into the text "null", so an
                            // account without a photo passes that text, not a null value, down to
                            // createUser.
                            checkUser(user, String.valueOf(acct.getPhotoUrl()));
                        } else {
                            // If sign in fails, display a message to the user.
                            Log.w(TAG, "signInWithCredential:failure", task.getException());
                            Toast.makeText(LoginActivity.this, "Authentication failed.",
                                    Toast.LENGTH_SHORT).show();
                            checkUser(null, "");
                        }
                    }
                });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // Check whether a Firebase user is already signed in.
        FirebaseUser currentUser = mAuth.getCurrentUser();
        // With someone already signed in, the membership lookup starts at once with an empty photo
        // string; with nobody signed in it just reveals the buttons. onStart runs again after
        // every onStop, so the lookup repeats each time the screen returns.
        checkUser(currentUser,"");
    }

    /**
     * The account chooser's answer arrives in onActivityResult under GOOGLE_SIGN_IN.
     */
    private void signInWithGoogle() {
        Intent signInIntent = mGoogleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, GOOGLE_SIGN_IN);
    }

    /**
     * Sorts returning users from new ones with one read of userMembership/{uid}. An existing node
     * leads, after a second read of the same node, to launchMainActivity. A missing node leads to
     * drawing a referral code, checking it against referralCodes, and then retrying or calling
     * createUser. A null user only hides the spinner, and photoUri is used only on the createUser
     * path.
     */
    private void checkUser(final FirebaseUser firebaseUser, final String photoUri) {
        if(firebaseUser != null) {
            checkUserQuery = mFirebaseDatabase.child("userMembership").child(firebaseUser.getUid());
            checkUserListener = new ValueEventListener() {
                @Override
                public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                    if(dataSnapshot.exists()){
                        // Second read of the same node with its own listener; its referralCode and
                        // isActive children feed launchMainActivity.
                        userQuery = mFirebaseDatabase.child("userMembership").child(firebaseUser.getUid());
                        userListener = new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                // An absent referralCode child becomes the text "null" through
                                // String.valueOf.
                                String referralCode = String.valueOf(dataSnapshot.child("referralCode").getValue());
                                int isActive;
                                try {
                                    // A missing or non-numeric isActive makes parseInt throw on
                                    // text such as "null", and the fallback treats the account as
                                    // active; only a stored number other than 1, for example 0,
                                    // blocks entry.
                                    isActive = Integer.parseInt(String.valueOf(dataSnapshot.child("isActive").getValue()));
                                } catch (NumberFormatException ex){
                                    isActive = 1;
                                }
                                // Returning-user path: isNewUser is false, so launchMainActivity
                                // logs a login event, and the display name comes from the
                                // FirebaseUser rather than from the stored record.
                                launchMainActivity(firebaseUser.getUid(), referralCode, isActive == 1, firebaseUser.getDisplayName(), false);
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                                hideProgressDialog();                            }
                        };
                        userQuery.addListenerForSingleValueEvent(userListener);
                    } else {
                        // New-user path: a candidate code is drawn, and the query below asks
                        // whether referralCodes already holds a key equal to it, returning at most
                        // one entry.
                        final String referralCode = randomString.nextString();
                        referralCodeQuery = mFirebaseDatabase.child("referralCodes").orderByKey().equalTo(referralCode).limitToFirst(1);
                        referralCodeListener = new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                // The code is taken: the outer listener is detached and checkUser
                                // starts over, finds no membership node again and draws a fresh
                                // code, repeating until an unused one comes up; this restart
                                // passes mAuth.getCurrentUser() rather than firebaseUser.
                                if(dataSnapshot.exists()) {
                                    checkUserQuery.removeEventListener(checkUserListener);
                                    checkUser(mAuth.getCurrentUser(), photoUri);
                                } else {
                                    // The code is free, so createUser writes it and asks the
                                    // server to create the account.
                                    createUser(firebaseUser.getUid(), firebaseUser.getEmail(), firebaseUser.getDisplayName(), referralCode, photoUri);
                                }
                            }
                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                                hideProgressDialog();
                            }
                        };
                        referralCodeQuery.addListenerForSingleValueEvent(referralCodeListener);
                    }
                }

                @Override
                public void onCancelled(@NonNull DatabaseError databaseError) {
                    hideProgressDialog();
                }
            };
            // Each read in this class is one-shot, so a listener fires at most once per
            // registration; a repeat needs a new call.
            checkUserQuery.addListenerForSingleValueEvent(checkUserListener);
        } else {
            hideProgressDialog();
        }
    }

    /**
     * Entry once an account is known. An active account logs an AppsFlyer event, then reads
     * userMembership/{userId} and, inside that callback, the variables node, so MainActivity
     * starts only after both reads succeed; a cancelled read hides the spinner instead. An
     * inactive account is signed out of Firebase and Google and shown a notice. isNewUser picks
     * the event and also travels in the extras.
     */
    private void launchMainActivity(final String userId, final String referralCode, boolean isActive, final String displayName, final boolean isNewUser) {
        if(isActive) {
            if(isEmulator()) {
                hideProgressDialog();
                Toast.makeText(this, "You may be using an emulator or your device is not capable to run this app.", Toast.LENGTH_LONG).show();
            } else {
                if(isNewUser) {
                    // Accounts just created through createUser log a registration with method
                    // "gmail"; returning users log "af_login" with no values.
                    Map<String, Object> eventValue = new HashMap<String, Object>();
                    eventValue.put("af_registration_method", "gmail");
                    AppsFlyerLib.getInstance().logEvent(getApplicationContext(), "af_complete_registration",eventValue);
                } else {
                    AppsFlyerLib.getInstance().logEvent(getApplicationContext(), "af_login",null);
                }
                // Attaches userId as the AppsFlyer customer ID and logs a session.
                AppsFlyerLib.getInstance().setCustomerIdAndLogSession(userId, this);
                userMembershipQuery = mFirebaseDatabase.child("userMembership").child(userId);
                userMembershipListener = new ValueEventListener() {
                    @Override
                    public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                        // Every numeric field below follows one pattern: getValue() goes through
                        // String.valueOf, is parsed, and a NumberFormatException gives the
                        // default. An absent child gives "null" and so 0; a stored 5 gives "5" and
                        // so 5; a decimal such as 2.5 gives "2.5", which parseInt rejects, so 0.
                        // photoUri is not parsed and becomes "null" when absent.
                        final String photoUri = String.valueOf(dataSnapshot.child("photoUri").getValue());
                        int gameFrequencyCount;
                        int answeredEUQuestion;
                        try {
                            gameFrequencyCount = Integer.parseInt(String.valueOf(dataSnapshot.child("gameFrequencyCount").getValue()));
                        } catch (NumberFormatException ex){
                            gameFrequencyCount = 0;
                        }
                        try {
                            answeredEUQuestion = Integer.parseInt(String.valueOf(dataSnapshot.child("answeredEUQuestion").getValue()));
                        } catch (NumberFormatException ex){
                            answeredEUQuestion = 0;
                        }
                        int isGCashAvailable;
                        try {
                            isGCashAvailable = Integer.parseInt(String.valueOf(dataSnapshot.child("isGCashAvailable").getValue()));
                        } catch (NumberFormatException ex){
                            isGCashAvailable = 0;
                        }
                        int balance;
                        try {
                            balance = Integer.parseInt(String.valueOf(dataSnapshot.child("balance").getValue()));
                        } catch (NumberFormatException ex){
                            balance = 0;
                        }
                        // Parsed as a long, so values beyond int range survive; a missing value
                        // falls back to 0L.
                        long dailyRewardsClaimDate;
                        try {
                            dailyRewardsClaimDate = Long.parseLong(String.valueOf(dataSnapshot.child("dailyRewardsClaimDate").getValue()));
                        } catch (NumberFormatException ex){
                            dailyRewardsClaimDate = 0L;
                        }
                        int isAppRated;
                        try {
                            isAppRated = Integer.parseInt(String.valueOf(dataSnapshot.child("isAppRated").getValue()));
                        } catch (NumberFormatException ex){
                            isAppRated = 0;
                        }
                        int isRedeemed;
                        try {
                            isRedeemed = Integer.parseInt(String.valueOf(dataSnapshot.child("isRedeemed").getValue()));
                        } catch (NumberFormatException ex){
                            isRedeemed = 0;
                        }
                        // Only these two membership flags go to preferences, each true only for
                        // the value 1; apply writes them asynchronously through two separate
                        // editors.
                        prefs.edit().putBoolean("isAppRated", isAppRated == 1).apply();
                        prefs.edit().putBoolean("answeredEUQuestion", answeredEUQuestion == 1).apply();
                        variablesQuery = mFirebaseDatabase.child("variables");
                        // These final copies exist because the values were assigned inside
                        // try/catch blocks and so are not effectively final, and the anonymous
                        // listener below can capture only final or effectively final locals.
                        final int finalBalance = balance;
                        final int finalIsRedeemed = isRedeemed;
                        final int finalIsGCashAvailable = isGCashAvailable;
                        final int finalGameFrequencyCount = gameFrequencyCount;
                        final long finalDailyRewardsClaimDate = dailyRewardsClaimDate;
                        // Nested read of the shared variables node, started only after the
                        // membership read has returned.
                        variablesListener = new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                                // Both opt-in form values travel as text; an absent child becomes
                                // "null".
                                String emailOptInForm = String.valueOf(dataSnapshot.child("emailOptInForm").getValue()), emailOptInFormWW = String.valueOf(dataSnapshot.child("emailOptInFormWW").getValue());
                                int referAndEarnAddPoints;
                                try {
                                    referAndEarnAddPoints = Integer.parseInt(String.valueOf(dataSnapshot.child("referAndEarnAddPoints").getValue()));
                                } catch (NumberFormatException ex){
                                    referAndEarnAddPoints = 0;
                                }
                                int referAndEarnFirstMinReq;
                                try {
                                    referAndEarnFirstMinReq = Integer.parseInt(String.valueOf(dataSnapshot.child("referAndEarnFirstMinReq").getValue()));
                                } catch (NumberFormatException ex){
                                    referAndEarnFirstMinReq = 0;
                                }
                                int isFyberAvailable;
                                try {
                                    isFyberAvailable = Integer.parseInt(String.valueOf(dataSnapshot.child("isFyberAvailable").getValue()));
                                } catch (NumberFormatException ex){
                                    isFyberAvailable = 0;
                                }
                                int askForEmailUpdates;
                                try {
                                    // The database child is askForEmailUpdates2 and it travels
                                    // under that same key, although the local variable drops the
                                    // 2.
                                    askForEmailUpdates = Integer.parseInt(String.valueOf(dataSnapshot.child("askForEmailUpdates2").getValue()));
                                } catch (NumberFormatException ex){
                                    askForEmailUpdates = 0;
                                }
                                int plantSellPrice;
                                try {
                                    plantSellPrice = Integer.parseInt(String.valueOf(dataSnapshot.child("plantSellPrice").getValue()));
                                } catch (NumberFormatException ex){
                                    plantSellPrice = 0;
                                }
                                int waterCost1;
                                try {
                                    waterCost1 = Integer.parseInt(String.valueOf(dataSnapshot.child("waterCost1").getValue()));
                                } catch (NumberFormatException ex){
                                    waterCost1 = 0;
                                }
                                int waterCost2;
                                try {
                                    waterCost2 = Integer.parseInt(String.valueOf(dataSnapshot.child("waterCost2").getValue()));
                                } catch (NumberFormatException ex){
                                    waterCost2 = 0;
                                }
                                int waterCost3;
                                try {
                                    waterCost3 = Integer.parseInt(String.valueOf(dataSnapshot.child("waterCost3").getValue()));
                                } catch (NumberFormatException ex){
                                    waterCost3 = 0;
                                }
                                int waterCost4;
                                try {
                                    waterCost4 = Integer.parseInt(String.valueOf(dataSnapshot.child("waterCost4").getValue()));
                                } catch (NumberFormatException ex){
                                    waterCost4 = 0;
                                }
                                int fertilizerCost1;
                                try {
                                    fertilizerCost1 = Integer.parseInt(String.valueOf(dataSnapshot.child("fertilizerCost1").getValue()));
                                } catch (NumberFormatException ex){
                                    fertilizerCost1 = 0;
                                }
                                int fertilizerCost2;
                                try {
                                    fertilizerCost2 = Integer.parseInt(String.valueOf(dataSnapshot.child("fertilizerCost2").getValue()));
                                } catch (NumberFormatException ex){
                                    fertilizerCost2 = 0;
                                }
                                int fertilizerCost3;
                                try {
                                    fertilizerCost3 = Integer.parseInt(String.valueOf(dataSnapshot.child("fertilizerCost3").getValue()));
                                } catch (NumberFormatException ex){
                                    fertilizerCost3 = 0;
                                }
                                int fertilizerCost4;
                                try {
                                    fertilizerCost4 = Integer.parseInt(String.valueOf(dataSnapshot.child("fertilizerCost4").getValue()));
                                } catch (NumberFormatException ex){
                                    fertilizerCost4 = 0;
                                }
                                int isGCashAvailable2;
                                try {
                                    isGCashAvailable2 = Integer.parseInt(String.valueOf(dataSnapshot.child("isGCashAvailable2").getValue()));
                                } catch (NumberFormatException ex){
                                    isGCashAvailable2 = 0;
                                }
                                int isMayaAvailable;
                                try {
                                    isMayaAvailable = Integer.parseInt(String.valueOf(dataSnapshot.child("isMayaAvailable").getValue()));
                                } catch (NumberFormatException ex){
                                    isMayaAvailable = 0;
                                }
                                int isLoadAvailable;
                                try {
                                    isLoadAvailable = Integer.parseInt(String.valueOf(dataSnapshot.child("isLoadAvailable").getValue()));
                                } catch (NumberFormatException ex){
                                    isLoadAvailable = 0;
                                }
                                int paymentProcess;
                                try {
                                    paymentProcess = Integer.parseInt(String.valueOf(dataSnapshot.child("paymentProcess").getValue()));
                                } catch (NumberFormatException ex){
                                    paymentProcess = 0;
                                }
                                int isReferAndEarnAvailable;
                                try {
                                    isReferAndEarnAvailable = Integer.parseInt(String.valueOf(dataSnapshot.child("isReferAndEarnAvailable").getValue()));
                                } catch (NumberFormatException ex){
                                    isReferAndEarnAvailable = 0;
                                }
                                int referAndEarnPoints;
                                try {
                                    referAndEarnPoints = Integer.parseInt(String.valueOf(dataSnapshot.child("referAndEarnPoints").getValue()));
                                } catch (NumberFormatException ex){
                                    referAndEarnPoints = 0;
                                }
                                int disableLoad20;
                                try {
                                    disableLoad20 = Integer.parseInt(String.valueOf(dataSnapshot.child("disableLoad20").getValue()));
                                } catch (NumberFormatException ex){
                                    disableLoad20 = 0;
                                }
                                int disablePaypal2;
                                try {
                                    disablePaypal2 = Integer.parseInt(String.valueOf(dataSnapshot.child("disablePaypal2").getValue()));
                                } catch (NumberFormatException ex){
                                    disablePaypal2 = 0;
                                }
                                int isDailyRewardsAvailable;
                                try {
                                    isDailyRewardsAvailable = Integer.parseInt(String.valueOf(dataSnapshot.child("isDailyRewardsAvailable").getValue()));
                                } catch (NumberFormatException ex){
                                    isDailyRewardsAvailable = 0;
                                }
                                int dailyRewardsPoints;
                                try {
                                    dailyRewardsPoints = Integer.parseInt(String.valueOf(dataSnapshot.child("dailyRewardsPoints").getValue()));
                                } catch (NumberFormatException ex){
                                    dailyRewardsPoints = 0;
                                }
                                int versionCode;
                                try {
                                    versionCode = Integer.parseInt(String.valueOf(dataSnapshot.child("versionCode").getValue()));
                                } catch (NumberFormatException ex){
                                    versionCode = 0;
                                }
                                int isShowAnnouncement;
                                try {
                                    isShowAnnouncement = Integer.parseInt(String.valueOf(dataSnapshot.child("isShowAnnouncement").getValue()));
                                } catch (NumberFormatException ex){
                                    isShowAnnouncement = 0;
                                }
                                int rewardUplinePoints;
                                try {
                                    rewardUplinePoints = Integer.parseInt(String.valueOf(dataSnapshot.child("rewardUplinePoints").getValue()));
                                } catch (NumberFormatException ex){
                                    rewardUplinePoints = 0;
                                }
                                int isTheoremReachAvailable;
                                try {
                                    isTheoremReachAvailable = Integer.parseInt(String.valueOf(dataSnapshot.child("isTheoremReachAvailable").getValue()));
                                } catch (NumberFormatException ex){
                                    isTheoremReachAvailable = 0;
                                }
                                int isAdgemAvailable;
                                try {
                                    isAdgemAvailable = Integer.parseInt(String.valueOf(dataSnapshot.child("isAdgemAvailable").getValue()));
                                } catch (NumberFormatException ex){
                                    isAdgemAvailable = 0;
                                }
                                int isAdflyAvailable;
                                try {
                                    isAdflyAvailable = Integer.parseInt(String.valueOf(dataSnapshot.child("isAdflyAvailable").getValue()));
                                } catch (NumberFormatException ex){
                                    isAdflyAvailable = 0;
                                }
                                int isAyetAvailable;
                                try {
                                    isAyetAvailable = Integer.parseInt(String.valueOf(dataSnapshot.child("isAyetAvailable").getValue()));
                                } catch (NumberFormatException ex){
                                    isAyetAvailable = 0;
                                }
                                int isAdGateAvailable;
                                try {
                                    isAdGateAvailable = Integer.parseInt(String.valueOf(dataSnapshot.child("isAdGateAvailable").getValue()));
                                } catch (NumberFormatException ex){
                                    isAdGateAvailable = 0;
                                }
                                // Passed on as text, so an absent child reaches MainActivity as
                                // "null".
                                String message = String.valueOf(dataSnapshot.child("message").getValue());
                                String paymentMessage = String.valueOf(dataSnapshot.child("paymentMessage").getValue());
                                // Three ad slots are always created; a slot gets its position and
                                // name only when its child exists, and otherwise keeps its
                                // constructor state. With only secondAd present, the list receives
                                // an untouched counter, then one at position 2 with that name,
                                // then another untouched counter.
                                AdCounter firstAdCounter = new AdCounter();
                                AdCounter secondAdCounter = new AdCounter();
                                AdCounter thirdAdCounter = new AdCounter();
                                if(dataSnapshot.child("firstAd").exists()) {
                                    firstAdCounter.setPosition(1);
                                    firstAdCounter.setAdName(String.valueOf(dataSnapshot.child("firstAd").getValue()));
                                }
                                if(dataSnapshot.child("secondAd").exists()) {
                                    secondAdCounter.setPosition(2);
                                    secondAdCounter.setAdName(String.valueOf(dataSnapshot.child("secondAd").getValue()));
                                }
                                if(dataSnapshot.child("thirdAd").exists()) {
                                    thirdAdCounter.setPosition(3);
                                    thirdAdCounter.setAdName(String.valueOf(dataSnapshot.child("thirdAd").getValue()));
                                }
                                // Appended in slot order to the shared static list, which is not
                                // emptied anywhere in this class.
                                GlobalVariables.adCounterList.add(firstAdCounter);
                                GlobalVariables.adCounterList.add(secondAdCounter);
                                GlobalVariables.adCounterList.add(thirdAdCounter);

                                // Values from the membership read (balance, isRedeemed, photoUri
                                // and the others) come from the final copies captured above, while
                                // configuration values come from this snapshot; whoever reads the
                                // extras must use these exact keys.
                                Intent i = new Intent(LoginActivity.this, MainActivity.class);
                                Bundle b = new Bundle();
                                b.putString("userId", userId);
                                b.putString("referralCode", referralCode);
                                // appUrl is read straight from the variables snapshot, so an
                                // absent child gives "null".
                                b.putString("appUrl", String.valueOf(dataSnapshot.child("appUrl").getValue()));
                                b.putString("displayName", displayName);
                                b.putString("photoUri", photoUri);
                                b.putInt("balance", finalBalance);
                                b.putInt("versionCode", versionCode);
                                b.putInt("isRedeemed", finalIsRedeemed);
                                b.putString("message", message);
                                b.putString("paymentMessage", paymentMessage);
                                b.putInt("isShowAnnouncement", isShowAnnouncement);
                                b.putInt("isDailyRewardsAvailable", isDailyRewardsAvailable);
                                b.putInt("dailyRewardsPoints", dailyRewardsPoints);
                                b.putLong("dailyRewardsClaimDate", finalDailyRewardsClaimDate);
                                b.putInt("rewardUplinePoints", rewardUplinePoints);
                                b.putInt("disableLoad20", disableLoad20);
                                b.putInt("disablePaypal2", disablePaypal2);
                                b.putInt("isReferAndEarnAvailable", isReferAndEarnAvailable);
                                b.putInt("referAndEarnPoints", referAndEarnPoints);
                                b.putInt("isGCashAvailable", finalIsGCashAvailable);
                                // True only when reached through createUser's "Ok" branch.
                                b.putBoolean("isNewUser", isNewUser);
                                b.putInt("paymentProcess", paymentProcess);
                                b.putInt("isTheoremReachAvailable", isTheoremReachAvailable);
                                b.putInt("isAdgemAvailable", isAdgemAvailable);
                                b.putInt("isAdflyAvailable", isAdflyAvailable);
                                b.putInt("isAyetAvailable", isAyetAvailable);
                                b.putInt("isAdGateAvailable", isAdGateAvailable);
                                b.putInt("isGCashAvailable2", isGCashAvailable2);
                                b.putInt("isMayaAvailable", isMayaAvailable);
                                b.putInt("isLoadAvailable", isLoadAvailable);
                                b.putInt("waterCost1", waterCost1);
                                b.putInt("waterCost2", waterCost2);
                                b.putInt("waterCost3", waterCost3);
                                b.putInt("waterCost4", waterCost4);
                                b.putInt("fertilizerCost1", fertilizerCost1);
                                b.putInt("fertilizerCost2", fertilizerCost2);
                                b.putInt("fertilizerCost3", fertilizerCost3);
                                b.putInt("fertilizerCost4", fertilizerCost4);
                                b.putInt("plantSellPrice", plantSellPrice);
                                b.putInt("gameFrequencyCount", finalGameFrequencyCount);
                                b.putInt("askForEmailUpdates2", askForEmailUpdates);
                                b.putInt("isFyberAvailable", isFyberAvailable);
                                b.putString("emailOptInForm", emailOptInForm);
                                b.putString("emailOptInFormWW", emailOptInFormWW);
                                b.putInt("referAndEarnAddPoints", referAndEarnAddPoints);
                                b.putInt("referAndEarnFirstMinReq", referAndEarnFirstMinReq);
                                i.putExtras(b);
                                startActivity(i);
                                // finish removes this screen from the back stack, so Back from
                                // MainActivity does not land on the login screen again.
                                finish();
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError databaseError) {
                                hideProgressDialog();
                            }
                        };
                        variablesQuery.addListenerForSingleValueEvent(variablesListener);
                    }

                    @Override
                    public void onCancelled(@NonNull DatabaseError databaseError) {
                        hideProgressDialog();
                    }
                };
                userMembershipQuery.addListenerForSingleValueEvent(userMembershipListener);
            }
        } else {
            // Inactive-account branch: the buttons return, the Firebase session ends, and the
            // Google client is signed out too so the next attempt goes back through the account
            // chooser.
            hideProgressDialog();
            mAuth.signOut();
            // The empty listener only binds the sign-out task to this activity; nothing waits for
            // its outcome.
            mGoogleSignInClient.signOut().addOnCompleteListener(
                    this,
                    new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(@NonNull Task<Void> task) {
                        }
                    });
            Toast.makeText(this, "Your account has been terminated. You cannot use this app at this time.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Called when a path stops without opening MainActivity, so the user can press the button
     * again.
     */
    private void hideProgressDialog() {
        progressBarLoading.setVisibility(View.GONE);
        linearLayoutLoginButton.setVisibility(View.VISIBLE);
    }

    /**
     * INVISIBLE, unlike GONE, keeps the button row's space in the layout, so the screen does not
     * shift while loading.
     */
    private void showProgressDialog() {
        progressBarLoading.setVisibility(View.VISIBLE);
        linearLayoutLoginButton.setVisibility(View.INVISIBLE);
    }

    /**
     * Registers a new account. The referral code is written first, then a callable function named
     * createUser receives the name, email, photo, code and a hashed device ID. An "Ok" reply marks
     * the device as registered and launches the main screen as a new, active user; any other
     * reply, or a failure's message, is shown in a toast and the buttons return.
     */
    private void createUser(final String userId, String emailAddress, String displayName, final String referralCode, String photoUri) {
        // The referral entry is written before the server call, so it exists even when the call
        // later fails.
        createReferralCode(userId, referralCode);
        if(displayName == null) {
            // When Google supplies no display name, a name of six digits is built instead: "User"
            // followed by "042917" gives "User042917".
            RandomString random = new RandomString(6, new SecureRandom(), "0123456789");
            String resultString = random.nextString();
            displayName = "User" + resultString;
        }

        // StringUtils.getHashedDid may return null; in that case the literal text "null" is sent,
        // since the map holds only strings.
        String appDeviceId = StringUtils.getHashedDid(this);

        if(appDeviceId == null) {
            appDeviceId = "null";
        }

        FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();

        Map<String, String> values = new HashMap<>();
        values.put("displayName", displayName);
        values.put("emailAddress", emailAddress);
        values.put("photoUri", photoUri);
        values.put("referralCode", referralCode);
        values.put("uuid", appDeviceId);

        final String finalDisplayName = displayName;
        // continueWith without an executor runs its continuation on the main thread, which is why
        // the dialog, the preferences and the toasts can be touched directly inside it.
        mFunctions.getHttpsCallable("createUser")
                .call(values)
                .continueWith(new Continuation<HttpsCallableResult, String>() {
                    @Override
                    public String then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                        // A failed call (no network, a server error) is shown like a refusal.
                        String result = task.isSuccessful() ? (String) Objects.requireNonNull(task.getResult().getData())
                                : String.valueOf(task.getException().getMessage());
                        // The dialog only exists when sign-in was started from the button
                        if(pleaseWaitDialog != null) {
                            pleaseWaitDialog.dismiss();
                        }
                        // Success is the exact reply "Ok"; the comparison is case-sensitive, so
                        // any other text, "OK" included, is shown to the user as the outcome.
                        if(result.equals("Ok")) {
                            // This stored flag is what onCreate reads back into isDeviceRegistered
                            // on a later launch.
                            prefs.edit().putBoolean("isDeviceRegistered", true).apply();
                            launchMainActivity(userId, referralCode, true, finalDisplayName, true);
                        } else {
                            hideProgressDialog();
                            Toast.makeText(LoginActivity.this, result, Toast.LENGTH_LONG).show();
                        }
                        // The returned string becomes the result of the continuation task, which
                        // nothing in this class reads.
                        return result;
                    }
                });
    }

    /**
     * Writes referralCodes/{code} = {userId: uid}, the key that checkUser's equalTo query tests;
     * setValue's task is not awaited, so the write completes in the background.
     */
    private void createReferralCode(String userId, String referralCode) {
        Map<String, Object> code = new HashMap<>();
        code.put("userId", userId);
        mFirebaseDatabase.child("referralCodes").child(referralCode).setValue(code);
    }

    /**
     * After the default back handling, System.exit(0) ends the whole app process rather than just
     * this activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        System.exit(0);
    }

    /**
     * Dismisses only a non-null dialog that is showing. If its base context is an Activity, that
     * activity must not be finishing and, from API 17 where isDestroyed exists, must not be
     * destroyed, because dismissing a dialog whose activity window is going away can throw. A base
     * context that is not an Activity is dismissed directly.
     */
    private void dismissDialog(Dialog dialog) {
        if (dialog != null) {
            if (dialog.isShowing()) {
                // The cast expects the dialog's context to be a ContextWrapper, as a Dialog's
                // themed context is; getBaseContext then unwraps it to the hosting context.
                Context context = ((ContextWrapper)dialog.getContext()).getBaseContext();
                if (context instanceof Activity) {
                    // isDestroyed is only available from JELLY_BEAN_MR1, so older versions check
                    // isFinishing alone.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        if (!((Activity) context).isFinishing() && !((Activity) context).isDestroyed()) {
                            dismissWithExceptionHandling(dialog);
                        }
                    } else {
                        if (!((Activity) context).isFinishing()) {
                            dismissWithExceptionHandling(dialog);
                        }
                    }
                } else {
                    dismissWithExceptionHandling(dialog);
                }
            }
        }
    }

    /**
     * Dismisses the dialog and discards any exception that dismiss throws, so a dialog being torn
     * down cannot crash the screen.
     */
    public void dismissWithExceptionHandling(Dialog dialog) {
        try {
            dialog.dismiss();
        } catch(final Exception ignored) {
        }
    }
}
