/*
 * Checks sign-in through LoginActivity against the in-memory Firebase auth and database: a new
 * account gets a six-character referral code recorded both under referralCodes/<code> and in its
 * membership, a returning account is found again with its stored code and balance, and a blocked
 * or failed sign-in leaves the login buttons showing. The Firebase uid is a name-based UUID of the
 * email, so signing in twice with one address reaches the same user. One test swaps
 * LoginActivity's private randomString for a seeded generator and draws the same sequence from a
 * twin seeded alike, so it knows in advance which code collides.
 */
package com.teltezo.lovelyplants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.teltezo.lovelyplants.dialogs.EnterSponsorCodeDialog;
import com.teltezo.lovelyplants.dialogs.RateUsDialog;
import com.teltezo.lovelyplants.utilities.RandomString;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class SignInTest extends AppHarness {

    @Test
    public void newUserIsCreatedWithAFreshReferralCodeAndOpensTheMainScreen() {
        // The returned intent is the one the login screen started, so its component and extras are
        // what the main screen receives.
        Intent main = signIn("ana@example.com", "Ana");

        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        Bundle extras = main.getExtras();
        String userId = extras.getString("userId");
        String code = extras.getString("referralCode");
        assertEquals(FirebaseAuth.getInstance().getCurrentUser().getUid(), userId);
        // Six upper-case letters or digits; the code is passed as the message so a failure shows
        // it.
        assertTrue(code, code.matches("[A-Z0-9]{6}"));
        // The code is recorded both ways: code to owner and owner to code.
        assertEquals(userId, value("referralCodes/" + code + "/userId"));
        assertEquals(code, value("userMembership/" + userId + "/referralCode"));
        assertEquals("Ana", value("userMembership/" + userId + "/displayName"));
        assertTrue(extras.getBoolean("isNewUser"));
        assertEquals(500, extras.getInt("rewardUplinePoints"));
        // The default is false, so the check fails if the flag was never written.
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("Lovely Plants", Context.MODE_PRIVATE)
                .getBoolean("isDeviceRegistered", false));
    }

    @Test
    public void returningUserIsFoundBySessionRestoreAndBySigningInAgain() {
        Bundle first = signIn("ben@example.com", "Ben").getExtras();
        // The balance changes after sign-in, so the restored session must read it fresh from the
        // database.
        db("userMembership/" + first.getString("userId") + "/balance").setValue(1234);

        // Session restore: the next start finds the signed-in user without the button.
        LoginActivity restored = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        Bundle again = shadowOf(restored).getNextStartedActivity().getExtras();
        assertFalse(again.getBoolean("isNewUser"));
        assertEquals(first.getString("referralCode"), again.getString("referralCode"));
        assertEquals(1234, again.getInt("balance"));

        // The same email yields the same uid, and the existing code must be reused, not drawn
        // again.
        Bundle second = signIn("ben@example.com", "Ben").getExtras();
        assertEquals(first.getString("userId"), second.getString("userId"));
        assertEquals(first.getString("referralCode"), second.getString("referralCode"));
        assertFalse(second.getBoolean("isNewUser"));
    }

    @Test
    public void blockedAccountIsSignedOut() {
        String userId = signIn("cy@example.com", "Cy").getStringExtra("userId");
        // An isActive of 0 marks the account as blocked.
        db("userMembership/" + userId + "/isActive").setValue(0);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();

        // A blocked account starts no main screen, is signed out, gets a toast and sees the
        // buttons again.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals("Your account has been terminated. You cannot use this app at this time.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, login.findViewById(R.id.activity_login_signin_buttons).getVisibility());
    }

    @Test
    public void failedSignInBringsTheButtonsBack() {
        LoginActivity login = startLogin();
        // A choice with no account must leave nobody signed in and bring the buttons back with the
        // progress bar hidden.
        chooseAccount(login, null, null);

        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertEquals(View.VISIBLE, login.findViewById(R.id.activity_login_signin_buttons).getVisibility());
        assertEquals(View.GONE, login.findViewById(R.id.activity_login_progressbar_loading).getVisibility());
    }

    @Test
    public void signInWaitsForBothConsentBoxes() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        idle();
        // Only this box is ticked, leaving the second consent unmet.
        login.findViewById(R.id.activity_login_checkbox_agree_to_terms_and_privacy_policy).performClick();
        login.findViewById(R.id.activity_login_button_signin_with_google).performClick();

        // The Google sign-in intent must not be launched.
        assertNull(shadowOf(login).getNextStartedActivityForResult());
        assertEquals("Agree to the Terms and Conditions and Privacy Policy first.", ShadowToast.getTextOfLatestToast());

        // The links open the terms and the privacy policy.
        TextView terms = login.findViewById(R.id.activity_login_textview_agree_to_terms_and_privacy_policy);
        // The consent text carries exactly two clickable links; the first opens the terms.
        android.text.style.ClickableSpan[] links = ((android.text.Spanned) terms.getText())
                .getSpans(0, terms.length(), android.text.style.ClickableSpan.class);
        assertEquals(2, links.length);
        links[0].onClick(terms);
        assertEquals("https://app-publisher.example/terms-and-conditions",
                shadowOf(login).getNextStartedActivity().getDataString());
    }

    @Test
    public void aReferralCodeAlreadyTakenIsDrawnAgain() throws Exception {
        LoginActivity login = startLogin();
        // The field is private, so it is set by reflection before any code is drawn.
        Field field = LoginActivity.class.getDeclaredField("randomString");
        field.setAccessible(true);
        field.set(login, new RandomString(6, new Random(42)));
        // A generator with the same length and seed draws the same sequence, so its first code is
        // the one the login will draw first and its second the one expected.
        RandomString twin = new RandomString(6, new Random(42));
        String taken = twin.nextString();
        String next = twin.nextString();
        Map<String, Object> owner = new HashMap<>();
        owner.put("userId", "someone-else");
        // The first code is already owned, forcing a second draw.
        db("referralCodes/" + taken).setValue(owner);

        chooseAccount(login, "dee@example.com", "Dee");

        assertEquals(next, shadowOf(login).getNextStartedActivity().getStringExtra("referralCode"));
        // The existing owner is kept; the taken code is not overwritten.
        assertEquals("someone-else", value("referralCodes/" + taken + "/userId"));
    }

    @Test
    public void mainScreenOpensEachJobWithTheSignInValues() {
        Intent fromSignIn = signIn("eve@example.com", "Eve");
        MainActivity main = Robolectric.buildActivity(MainActivity.class, fromSignIn).setup().get();

        main.findViewById(R.id.activity_main_button_redeem).performClick();
        Intent payment = shadowOf(main).getNextStartedActivity();
        assertEquals(PaymentActivity.class.getName(), payment.getComponent().getClassName());
        assertEquals(fromSignIn.getStringExtra("userId"), payment.getStringExtra("userId"));
        // The default of 0 makes the check fail if the extra is missing.
        assertEquals(3, payment.getIntExtra("paymentProcess", 0));

        main.findViewById(R.id.activity_main_button_invite).performClick();
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        assertEquals(fromSignIn.getStringExtra("referralCode"), share.getStringExtra("referralCode"));

        main.findViewById(R.id.activity_main_button_enter_code).performClick();
        // latestDialog is read after each click, so each check sees the dialog that click opened.
        assertTrue(latestDialog() instanceof EnterSponsorCodeDialog);
        assertEquals("Enter invitation code to get 500 points.",
                ((TextView) latestDialog().findViewById(R.id.dialog_enter_sponsor_code_message)).getText().toString());

        main.findViewById(R.id.activity_main_button_rate_us).performClick();
        assertTrue(latestDialog() instanceof RateUsDialog);
    }
}
