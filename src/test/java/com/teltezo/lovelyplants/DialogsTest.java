/*
 * Drives the app's dialogs under Robolectric, either by tapping buttons on a real MainActivity or
 * by building each dialog directly with a callback that appends to a list. It then checks what
 * each dialog shows, which values reach the callback and in what order, which activities start,
 * and what lands in the database and shared preferences. The invitation and rating tests use small
 * helpers that open the dialog from the main screen, act on it and then run pending work with
 * idle(). That way database callbacks, toasts and dismissals have all happened before the
 * assertions read them.
 */
package com.teltezo.lovelyplants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltezo.lovelyplants.dialogs.ConfirmDeleteDialog;
import com.teltezo.lovelyplants.dialogs.ConfirmationDialog;
import com.teltezo.lovelyplants.dialogs.EnterSponsorCodeDialog;
import com.teltezo.lovelyplants.dialogs.InfoDialog;
import com.teltezo.lovelyplants.dialogs.OtherAppsDialog;
import com.teltezo.lovelyplants.dialogs.PleaseWaitDialog;
import com.teltezo.lovelyplants.dialogs.PurchaseGemsDialog;
import com.teltezo.lovelyplants.dialogs.RateUsDialog;
import com.teltezo.lovelyplants.models.OtherApps;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DialogsTest extends AppHarness {

    /**
     * Runs MainActivity through its full lifecycle with the given launch intent. Tests that build
     * dialogs by hand pass null, since they only need a host activity.
     */
    static MainActivity main(Intent fromSignIn) {
        return Robolectric.buildActivity(MainActivity.class, fromSignIn).setup().get();
    }

    /**
     * Reads the current text of a view by id. The cast throws ClassCastException if the id is
     * bound to something other than a TextView.
     */
    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** Opens the invitation code dialog from the main screen, types the code and taps proceed. */
    static Dialog enterCode(MainActivity main, String code) {
        // The assertion below needs latestDialog() to return the code dialog straight after this
        // click, so the tap must show it without any posting or idling.
        main.findViewById(R.id.activity_main_button_enter_code).performClick();
        Dialog dialog = latestDialog();
        assertTrue(dialog instanceof EnterSponsorCodeDialog);
        ((EditText) dialog.findViewById(R.id.dialog_enter_sponsor_code_edittext_code)).setText(code);
        dialog.findViewById(R.id.dialog_enter_sponsor_code_button_proceed).performClick();
        // Lets the code lookup and its database writes finish before callers inspect the result
        // dialog, the toast or the balances.
        idle();
        return dialog;
    }

    /**
     * Checks that the dialog stayed open before reading the inline error. String.valueOf turns a
     * missing error into "null", so a wrong outcome fails as a readable mismatch instead of a
     * NullPointerException.
     */
    static String error(Dialog dialog) {
        assertTrue(dialog.isShowing());
        return String.valueOf(((EditText) dialog.findViewById(R.id.dialog_enter_sponsor_code_edittext_code)).getError());
    }

    @Test
    public void invitationCodeOfAnotherAccountRewardsBoth() {
        // Two separate accounts are needed, because the first one's referralCode is redeemed from
        // the second one's main screen.
        Intent first = signIn("ana@example.com", "Ana");
        String upline = first.getStringExtra("userId");
        Intent second = signIn("ben@example.com", "Ben");
        String downline = second.getStringExtra("userId");

        enterCode(main(second), first.getStringExtra("referralCode"));

        Dialog info = latestDialog();
        assertTrue(info instanceof InfoDialog);
        assertTrue(info.isShowing());
        // The invitee's balance reads 500 and the code owner's reads 1000. A record keyed by the
        // invitee's id is also stored under the owner's downlines.
        assertEquals("You received 500 points!", text(info, R.id.dialog_info_message));
        assertEquals(500L, ((Number) value("userMembership/" + downline + "/balance")).longValue());
        assertEquals(1000L, ((Number) value("userMembership/" + upline + "/balance")).longValue());
        assertTrue(read("userDownlines/" + upline + "/" + downline).exists());
    }

    @Test
    public void shortOwnAndRefusedCodesKeepTheDialogOpen() {
        Intent signedIn = signIn("cy@example.com", "Cy");
        MainActivity main = main(signedIn);

        // Five characters are rejected inline. The own code is lowercased, and it still gets the
        // own-code error, so that check does not depend on case. Neither rejection raises a toast.
        assertEquals("Code must be 6 characters.", error(enterCode(main, "AB12C")));
        String ownCode = signedIn.getStringExtra("referralCode").toLowerCase();
        assertEquals("This is your referral code.", error(enterCode(main, ownCode)));
        assertNull(ShadowToast.getTextOfLatestToast());

        // A code that matches no account gives a toast, but the dialog stays open for another try.
        Dialog dialog = enterCode(main, "ZZZZZZ");
        assertEquals("Invalid invitation code.", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());

        // A call that fails on the server ends the wait and shows its error.
        dialog = enterCode(main, "AB.CDEF");
        // The dot in AB.CDEF is not allowed in a database path, so the lookup throws. The wait
        // dialog is still the latest dialog shown, so the error path hides it rather than opening
        // a new dialog.
        assertTrue(latestDialog() instanceof PleaseWaitDialog);
        assertFalse(latestDialog().isShowing());
        assertEquals("Invalid Firebase Database path: AB.CDEF", ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        // After all four attempts the balance is still 0, so none of the failed codes credited
        // points.
        assertEquals(0L, ((Number) value("userMembership/" + signedIn.getStringExtra("userId") + "/balance")).longValue());
    }

    /** Opens the rating dialog from the main screen, taps the star and submit. */
    static Dialog rate(MainActivity main, int starId) {
        main.findViewById(R.id.activity_main_button_rate_us).performClick();
        Dialog dialog = latestDialog();
        assertTrue(dialog instanceof RateUsDialog);
        View submit = dialog.findViewById(R.id.dialog_info_button_submit);
        // Submit stays hidden until a star is chosen. The same check runs again after the click,
        // to show that choosing a star is what reveals it.
        assertEquals(View.GONE, submit.getVisibility());
        dialog.findViewById(starId).performClick();
        assertEquals(View.VISIBLE, submit.getVisibility());
        submit.performClick();
        idle();
        // Both the five-star branch and the lower-star branch close the dialog on submit.
        assertFalse(dialog.isShowing());
        return dialog;
    }

    /**
     * The shadow records the resource a drawable was created from. Comparing that id with the
     * R.drawable values tells which star image a button currently shows.
     */
    static int star(Dialog dialog, int id) {
        return shadowOf(((ImageButton) dialog.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void fiveStarsOpenTheStoreAndRecordTheRating() {
        Intent signedIn = signIn("dee@example.com", "Dee");
        MainActivity main = main(signedIn);

        Dialog dialog = rate(main, R.id.dialog_rate_us_button_star_5);

        // Choosing star 5 colours every star from 1 up to 5.
        assertEquals(R.drawable.yellow_star, star(dialog, R.id.dialog_rate_us_button_star_1));
        assertEquals(R.drawable.yellow_star, star(dialog, R.id.dialog_rate_us_button_star_5));
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The store link equals both the stored app URL variable and the appUrl extra from
        // sign-in, so those two sources must agree.
        assertEquals(value("variables/appUrl"), store.getDataString());
        assertEquals(signedIn.getStringExtra("appUrl"), store.getDataString());
        // The rating is recorded in two places: locally, in the "Lovely Plants" preferences, and
        // remotely, as 1 under the user's membership.
        assertTrue(main.getSharedPreferences("Lovely Plants", Context.MODE_PRIVATE).getBoolean("isAppRated", false));
        assertEquals(1L, ((Number) value("userMembership/" + signedIn.getStringExtra("userId") + "/isAppRated")).longValue());

        // With no app on the device for the store link, the dialog just closes.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        rate(main, R.id.dialog_rate_us_button_star_5);
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void fewerStarsEmailSupportAndOnlyTheFirstRatingIsReported() {
        Intent signedIn = signIn("eve@example.com", "Eve");
        String rated = "userMembership/" + signedIn.getStringExtra("userId") + "/isAppRated";
        MainActivity main = main(signedIn);

        Dialog dialog = rate(main, R.id.dialog_rate_us_button_star_3);

        // Three stars leave star 3 yellow and star 4 gray, so the fill stops at the chosen star.
        assertEquals(R.drawable.yellow_star, star(dialog, R.id.dialog_rate_us_button_star_3));
        assertEquals(R.drawable.gray_star, star(dialog, R.id.dialog_rate_us_button_star_4));
        // Fewer than five stars open a chooser wrapping an ACTION_SEND email. Its subject carries
        // the chosen star count.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("Why I gave Lovely Plants a 3-star rating", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(main.getSharedPreferences("Lovely Plants", Context.MODE_PRIVATE).getBoolean("isAppRated", false));
        assertEquals(1L, ((Number) value(rated)).longValue());

        // The main screen now reads the rated flag, so a second rating writes no status.
        db(rated).setValue(0);
        rate(main, R.id.dialog_rate_us_button_star_5);
        // The second rating uses five stars, and the store still opens. The remote flag, reset to
        // 0 by hand, stays at 0.
        assertEquals(Intent.ACTION_VIEW, shadowOf(main).getNextStartedActivity().getAction());
        assertEquals(0L, ((Number) value(rated)).longValue());
    }

    @Test
    public void adWaitsForTheCooldownWhileTasksLeaveTheDialogOpen() {
        // The cooldown is 5000 ms. The callback receives 1 for the tasks option and 2 for the ad,
        // as the recorded lists below show.
        MainActivity host = main(null);
        List<Integer> choices = new ArrayList<>();
        PurchaseGemsDialog dialog = new PurchaseGemsDialog(host, 5000, choices::add);
        dialog.show();
        TextView timer = dialog.findViewById(R.id.dialog_purchase_gems_textview_timer);
        View watchAd = dialog.findViewById(R.id.dialog_purchase_gems_relativelayout_watch_ad);

        // After 1.5 s about 3.5 s of cooldown remain. Depending on rounding the timer shows 3 or
        // 4, hence the pattern.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals(View.VISIBLE, timer.getVisibility());
        assertTrue(timer.getText().toString(), timer.getText().toString().matches("Ad available in [34]s"));
        // While the cooldown runs, tapping the ad shows a toast and skips the callback.
        watchAd.performClick();
        assertEquals("Ad not yet available", ShadowToast.getTextOfLatestToast());
        assertTrue(choices.isEmpty());

        // The tasks option reports 1 but leaves the dialog open. The ad, by contrast, closes the
        // dialog once it is accepted.
        dialog.findViewById(R.id.dialog_purchase_gems_relativelayout_do_tasks).performClick();
        assertEquals(Arrays.asList(1), choices);
        assertTrue(dialog.isShowing());

        // Another 4 s brings the total to 5.5 s, past the 5000 ms cooldown, so the timer is hidden
        // and the ad is accepted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(View.INVISIBLE, timer.getVisibility());
        watchAd.performClick();
        assertEquals(Arrays.asList(1, 2), choices);
        assertFalse(dialog.isShowing());

        // Without a cooldown the ad is offered at once.
        PurchaseGemsDialog ready = new PurchaseGemsDialog(host, 0, choices::add);
        ready.show();
        // With a zero cooldown the timer is hidden from the first frame, and the ad reports 2
        // straight away.
        assertEquals(View.INVISIBLE, ready.findViewById(R.id.dialog_purchase_gems_textview_timer).getVisibility());
        ready.findViewById(R.id.dialog_purchase_gems_relativelayout_watch_ad).performClick();
        assertEquals(Arrays.asList(1, 2, 2), choices);
    }

    @Test
    public void otherAppsListsNamesAndOpensTheTappedLink() {
        MainActivity host = main(null);
        OtherApps garden = new OtherApps();
        garden.setName("Garden Quiz");
        garden.setAppUrl("https://play.google.com/store/apps/details?id=example.garden");
        OtherApps fish = new OtherApps();
        fish.setName("Fish Farm");
        fish.setAppUrl("https://play.google.com/store/apps/details?id=example.fish");
        OtherAppsDialog dialog = new OtherAppsDialog(host, Arrays.asList(garden, fish));
        dialog.show();
        // Idling lets the RecyclerView lay out its rows, so getChildAt can reach them.
        idle();

        RecyclerView list = dialog.findViewById(R.id.dialog_other_apps_recyclerview);
        assertEquals(2, list.getChildCount());
        // Each row is a single TextView holding the app name, in the order the list was given.
        assertEquals("Garden Quiz", ((TextView) list.getChildAt(0)).getText().toString());
        assertEquals("Fish Farm", ((TextView) list.getChildAt(1)).getText().toString());
        // Tapping the second row opens that entry's own URL, not the first one's.
        list.getChildAt(1).performClick();
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(fish.getAppUrl(), opened.getDataString());
    }

    @Test
    public void deleteIsConfirmedOnlyByTypingDeleteExactly() {
        MainActivity host = main(null);
        List<Boolean> answers = new ArrayList<>();
        ConfirmDeleteDialog dialog = new ConfirmDeleteDialog(host, answers::add);
        dialog.show();
        EditText answer = dialog.findViewById(R.id.dialog_confirm_delete_edittext_answer);
        View delete = dialog.findViewById(R.id.dialog_confirm_delete_button_delete);

        // Only the exact text delete is accepted. Empty, capitalised and trailing-space variants
        // each give the same toast, keep the dialog open and skip the callback.
        for (String wrong : new String[]{"", "Delete", "delete "}) {
            answer.setText(wrong);
            delete.performClick();
            assertEquals("Type 'delete' to proceed.", ShadowToast.getTextOfLatestToast());
            assertTrue(dialog.isShowing());
        }
        assertTrue(answers.isEmpty());

        answer.setText("delete");
        delete.performClick();
        assertFalse(dialog.isShowing());
        assertEquals(Arrays.asList(true), answers);

        ConfirmDeleteDialog cancelled = new ConfirmDeleteDialog(host, answers::add);
        cancelled.show();
        // Cancel closes the dialog and reports false. Answers keep accumulating across both dialog
        // instances.
        cancelled.findViewById(R.id.dialog_confirm_delete_button_cancel).performClick();
        assertFalse(cancelled.isShowing());
        assertEquals(Arrays.asList(true, false), answers);
    }

    @Test
    public void confirmationTellsYesFromNoAndCloseAndInfoAcknowledges() {
        MainActivity host = main(null);
        List<Boolean> answers = new ArrayList<>();
        int[] buttons = {R.id.dialog_confirmation_button_yes, R.id.dialog_confirmation_button_no,
                R.id.dialog_confirmation_button_close};
        // A fresh dialog is built for each button because every tap closes its dialog. Yes reports
        // true; No and Close both report false.
        for (int button : buttons) {
            ConfirmationDialog dialog = new ConfirmationDialog(host, "Sell this plant?", true, answers::add);
            dialog.show();
            assertEquals("Sell this plant?", text(dialog, R.id.dialog_confirmation_message));
            dialog.findViewById(button).performClick();
            assertFalse(dialog.isShowing());
        }
        assertEquals(Arrays.asList(true, false, false), answers);

        InfoDialog info = new InfoDialog(host, "Payout sent.", false, answers::add);
        info.show();
        assertEquals("Payout sent.", text(info, R.id.dialog_info_message));
        // OK reports true and closes the info dialog, even though it was built with false as its
        // third argument.
        info.findViewById(R.id.dialog_info_button_ok).performClick();
        assertFalse(info.isShowing());
        assertEquals(Arrays.asList(true, false, false, true), answers);
    }
}
