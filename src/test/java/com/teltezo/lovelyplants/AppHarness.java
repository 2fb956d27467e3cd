package com.teltezo.lovelyplants;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import androidx.annotation.NonNull;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.teltezo.lovelyplants.utilities.GlobalVariables;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;

/**
 * What the tests share: a fresh database and signed-out auth for each test (the stand-ins are
 * process-wide singletons), and the host's part of sign-in.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppHarness {

    @Before
    public void freshServices() throws Exception {
        for (Class<?> service : new Class<?>[]{FirebaseDatabase.class, FirebaseAuth.class}) {
            Field instance = service.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        GlobalVariables.isGCashAvailable = 0;
        GlobalVariables.adCounterList.clear();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static DatabaseReference db(String path) {
        return FirebaseDatabase.getInstance().getReference().child(path);
    }

    /** The data at path, read through a one-shot listener as the app reads it. */
    static DataSnapshot read(String path) {
        final DataSnapshot[] answer = new DataSnapshot[1];
        db(path).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                answer[0] = dataSnapshot;
            }

            @Override
            public void onCancelled(@NonNull DatabaseError databaseError) {
            }
        });
        idle();
        return answer[0];
    }

    static Object value(String path) {
        return read(path).getValue();
    }

    static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Starts the launcher activity, ticks both consent boxes and taps sign-in. */
    static LoginActivity startLogin() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        ((CheckBox) login.findViewById(R.id.activity_login_checkbox_agree_to_terms_and_privacy_policy)).setChecked(true);
        ((CheckBox) login.findViewById(R.id.activity_login_checkbox_agree_to_playtime)).setChecked(true);
        login.findViewById(R.id.activity_login_button_signin_with_google).performClick();
        return login;
    }

    /** The host's part: Google Play services answers the sign-in intent with the chosen account. */
    static void chooseAccount(Activity login, String email, String displayName) {
        Intent signIn = shadowOf(login).getNextStartedActivityForResult().intent;
        shadowOf(login).getNextStartedActivity();   // the same sign-in intent, in the queue of all starts
        Intent account = new Intent().putExtra("email", email).putExtra("displayName", displayName);
        shadowOf(login).receiveResult(signIn, Activity.RESULT_OK, account);
        idle();
    }

    /** Signs in with the account through LoginActivity and returns the intent it opened MainActivity with. */
    static Intent signIn(String email, String displayName) {
        FirebaseAuth.getInstance().signOut();
        LoginActivity login = startLogin();
        chooseAccount(login, email, displayName);
        return shadowOf(login).getNextStartedActivity();
    }
}
