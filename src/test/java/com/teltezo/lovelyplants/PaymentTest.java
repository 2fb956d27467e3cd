/*
 * Exercises PaymentActivity end to end. payIntent signs a user in and captures the intent that the
 * main screen's Redeem button starts, entry() seeds stored requests, and open() builds the
 * activity from the captured intent. The redeem helper taps an amount button, fills fields, taps
 * Proceed and returns whichever dialog is newest: the confirmation, the same redeem dialog after a
 * field error, or an info dialog after a refusal. Tests then check balances and stored payments,
 * history paging and tracker images, and which payout sections are visible. payIntent must run
 * before balance or entry, because it sets uid.
 */
package com.teltezo.lovelyplants;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.teltezo.lovelyplants.dialogs.ConfirmationDialog;
import com.teltezo.lovelyplants.dialogs.PleaseWaitDialog;
import com.teltezo.lovelyplants.dialogs.RedeemDialog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class PaymentTest extends AppHarness {

    /**
     * View ids reused by many tests, so the redeem and history helpers can be called with short
     * arguments.
     */
    private static final int NAME = R.id.dialog_redeem_edittext_account_name;
    private static final int NUMBER = R.id.dialog_redeem_edittext_account_number;
    private static final int MOBILE = R.id.dialog_redeem_edittext_mobile_number;
    private static final int EMAIL = R.id.dialog_redeem_edittext_email;
    private static final int PROCEED = R.id.dialog_redeem_button_proceed;
    private static final int YES = R.id.dialog_confirmation_button_yes;
    private static final int NO = R.id.dialog_confirmation_button_no;
    private static final int OK = R.id.dialog_info_button_ok;
    private static final int REMARKS = R.id.viewgroup_payment_history_remarks;
    private static final int LOAD_MORE = R.id.footer_load_more_button_load_more;
    private static final String SUCCESS = "Success! You should receive your payment within 3 business days.";
    /**
     * Base timestamp in milliseconds. Seeded entries are offset from it so their newest-first
     * order is fixed.
     */
    private static final long T = 1_700_000_000_000L;   // Nov 14, 2023

    /**
     * Set by payIntent. balance() and entry() build database paths from it, so they only work
     * after payIntent has run.
     */
    private String uid;

    /** Signs in and taps Redeem on the main screen; returns the intent it starts PaymentActivity with. */
    private Intent payIntent() {
        Intent main = signIn("pat@example.com", "Pat");
        uid = main.getStringExtra("userId");
        MainActivity m = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        m.findViewById(R.id.activity_main_button_redeem).performClick();
        // Robolectric does not launch the captured intent. open() builds PaymentActivity from it,
        // which lets tests add extras or seed data first.
        return shadowOf(m).getNextStartedActivity();
    }

    private static PaymentActivity open(Intent pay) {
        PaymentActivity p = Robolectric.buildActivity(PaymentActivity.class, pay).setup().get();
        // Lets the history query and the flag reads complete before tests inspect the list or the
        // sections.
        idle();
        return p;
    }

    private void balance(int points) {
        // Writes the balance straight into the database, so a test can put it just above or just
        // below an amount's price.
        db("userMembership/" + uid + "/balance").setValue(points);
    }

    /** A stored request of 100 with the given mode and state; its key is also its remarks. */
    private void entry(String key, String mode, int status, int isAudited, long createDate) {
        // Flat key/value pairs: reversedCreateDate is the negated createDate, and remarks repeats
        // the key so rows can be identified by their text.
        Object[] kv = {"modeOfPayment", mode, "amount", 100, "name", "Ana", "mobileNumber", "0917", "payPalEmailAddress",
                "ana@pp.com", "status", status, "isAudited", isAudited, "remarks", key, "createDate", createDate,
                "reversedCreateDate", -createDate};
        Map<String, Object> e = new HashMap<>();
        // Steps by two, taking each key with the value that follows it.
        for (int i = 0; i < kv.length; i += 2) e.put((String) kv[i], kv[i + 1]);
        db("userPayments/" + uid + "/" + key).setValue(e);
    }

    private static int id(Context c, String name) {
        // getIdentifier looks the id up by name at runtime. It returns 0 for an unknown name, and
        // findViewById then gives null.
        return c.getResources().getIdentifier(name, "id", c.getPackageName());
    }

    /** A section or amount button, by the end of its id: "gcash", "paypal_2usd". */
    private static View section(PaymentActivity p, String name) {
        return p.findViewById(id(p, "activity_payment_linearlayout_" + name));
    }

    /** Taps the amount, types the fields (id, text, ...), taps Proceed and returns the dialog shown then. */
    private static Dialog redeem(PaymentActivity p, String button, Object... fields) {
        // Fields alternate an Integer id and a String text. everyAmountButton sets all four fields
        // for every mode, so each redeem dialog must contain all four edit texts.
        section(p, button).performClick();
        Dialog d = latestDialog();
        for (int i = 0; i < fields.length; i += 2) {
            ((EditText) d.findViewById((Integer) fields[i])).setText((String) fields[i + 1]);
        }
        click(d, PROCEED);
        // Proceed has been idled by click(), so the newest dialog is the outcome of validation.
        return latestDialog();
    }

    private static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
        idle();
    }

    private static String text(Dialog d, int id) {
        // Looks the id up through the dialog window's decor view, then reuses the View overload
        // below.
        return text(d.getWindow().getDecorView(), id);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Scans every dialog shown so far. It returns true only if some PleaseWaitDialog is still
     * showing, which lets tests assert that the wait was dismissed.
     */
    private static boolean waiting() {
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof PleaseWaitDialog && d.isShowing()) return true;
        }
        return false;
    }

    private static RecyclerView list(PaymentActivity p) {
        return p.findViewById(R.id.activity_payment_recyclerview);
    }

    private static int count(PaymentActivity p) {
        // The adapter count includes the footer row, so 20 listed requests give 21 items.
        return list(p).getAdapter().getItemCount();
    }

    private static View row(PaymentActivity p, int position) {
        // findViewHolderForAdapterPosition returns null for positions that are not laid out, so
        // this helper only works on rows that are currently bound.
        return list(p).findViewHolderForAdapterPosition(position).itemView;
    }

    /** The resources a row's images were set from, by the ends of their ids. */
    private static int[] images(View row, String... names) {
        int[] res = new int[names.length];
        for (int i = 0; i < names.length; i++) {
            ImageView image = row.findViewById(id(row.getContext(), "viewgroup_payment_history_imageview_" + names[i]));
            // Each entry is the resource the drawable was created from, so colour resources can be
            // compared as well as images.
            res[i] = shadowOf(image.getDrawable()).getCreatedFromResId();
        }
        return res;
    }

    /** The tracker labels a row shows. */
    private static String labels(View row) {
        // Labels are collected in a fixed order, each followed by a semicolon. A row whose only
        // visible label reads Failed gives "Failed;".
        StringBuilder s = new StringBuilder();
        for (String step : new String[]{"reviewing", "processing", "success"}) {
            int label = id(row.getContext(), "viewgroup_payment_history_textview_" + step + "_label");
            if (row.findViewById(label).getVisibility() == View.VISIBLE) s.append(text(row, label)).append(";");
        }
        return s.toString();
    }

    @Test
    public void redeemingGCashSendsThePayoutLowersTheBalanceAndListsIt() {
        Intent pay = payIntent();
        // The old PayPal entry is seeded before open(), so it appears in the initial history. The
        // balance is set only after the activity is running.
        entry("old", "paypal", 1, 1, T);
        PaymentActivity p = open(pay);
        balance(30000);

        section(p, "gcash_100php").performClick();
        Dialog redeem = latestDialog();
        // P100 costs 25,000 points. From 30000 this leaves 5000, which is asserted below.
        assertEquals("P100 25,000 points", text(redeem, R.id.dialog_redeem_textview_amount) + " "
                + text(redeem, R.id.dialog_redeem_textview_points));
        ((EditText) redeem.findViewById(NAME)).setText("Ana Cruz");
        ((EditText) redeem.findViewById(NUMBER)).setText("09171234567");
        click(redeem, PROCEED);
        Dialog confirm = latestDialog();
        assertEquals("You are requesting to redeem Php100 GCash (Ana Cruz/09171234567). Continue?",
                text(confirm, R.id.dialog_confirmation_message));
        click(confirm, YES);

        // Two requests, the old one and the new one, plus the footer.
        assertListed(p, 2);
        assertEquals(5000L, value("userMembership/" + uid + "/balance"));
        View row = row(p, 0);
        // The new request is row 0, above the seeded one, and its remarks read Request received.
        assertEquals("P100 Ana Cruz/09171234567 Request received", text(row, R.id.viewgroup_payment_history_amount)
                + " " + text(row, R.id.viewgroup_payment_history_account) + " " + text(row, REMARKS));
        assertEquals("old", text(row(p, 1), REMARKS));
    }

    @Test
    public void historyShowsPagesOf20NewestFirstAndLoadsTheRest() {
        Intent pay = payIntent();
        // k1 to k25 are one minute apart, so k25 is newest and leads the list.
        for (int i = 1; i <= 25; i++) entry("k" + i, "gcash", -1, 0, T + i * 60_000L);
        PaymentActivity p = open(pay);

        assertEquals(View.GONE, p.findViewById(R.id.activity_payment_progressbar).getVisibility());
        // The first page holds k25 down to k6 plus the footer, 21 items. Load more adds k5 to k1,
        // for 26.
        assertEquals(21, count(p));
        assertEquals("k25", text(row(p, 0), REMARKS));
        assertTrue(text(row(p, 0), R.id.viewgroup_payment_history_date).matches("Nov 1[45], 2023 \\d\\d:\\d\\d [AP]M"));
        assertEquals("k6", text(row(p, 19), REMARKS));
        View footer = row(p, 20);
        assertEquals(View.VISIBLE, footer.findViewById(LOAD_MORE).getVisibility());

        footer.findViewById(LOAD_MORE).performClick();
        idle();
        assertEquals(26, count(p));
        assertEquals("k5", text(row(p, 20), REMARKS));
        assertEquals("k1", text(row(p, 24), REMARKS));
        footer = row(p, 25);
        // Once every entry is loaded, the footer hides both the button and its spinner.
        assertEquals(View.GONE, footer.findViewById(LOAD_MORE).getVisibility());
        assertEquals(View.GONE, footer.findViewById(R.id.footer_load_more_progressbar).getVisibility());
    }

    @Test
    public void emptyHistoryShowsOnlyTheFooterWithoutLoadMore() {
        PaymentActivity p = open(payIntent());

        assertEquals(View.VISIBLE, list(p).getVisibility());
        assertEquals(View.GONE, p.findViewById(R.id.activity_payment_progressbar).getVisibility());
        // With no stored requests the list is still shown, holding only the footer with load more
        // hidden.
        assertEquals(1, count(p));
        assertEquals(View.GONE, row(p, 0).findViewById(LOAD_MORE).getVisibility());
    }

    @Test
    public void trackerShowsReviewingProcessingSuccessAndFailed() {
        Intent pay = payIntent();
        // status and isAudited pairs: -1/0 gives Reviewing, -1/1 gives Processing, 1/0 gives
        // Success and 0/1 gives Failed. Decreasing createDate puts a at row 0 through d at row 3.
        entry("a", "gcash", -1, 0, T + 4);
        entry("b", "gcash", -1, 1, T + 3);
        entry("c", "gcash", 1, 0, T + 2);
        entry("d", "gcash", 0, 1, T + 1);
        PaymentActivity p = open(pay);

        String[] labels = {"Reviewing;", "Processing;", "Success;", "Failed;"};
        int pending = R.color.line_pending, ongoing = R.color.line_ongoing, done = R.color.line_done, failed = R.color.line_failed;
        // One row per state. Each row lists the reviewing icon, two connecting lines, the
        // processing icon, two more lines and the success icon.
        int[][] steps = {
                {R.drawable.review_ongoing, pending, pending, R.drawable.process_pending, pending, pending, R.drawable.success_pending},
                {R.drawable.review_ongoing, ongoing, ongoing, R.drawable.process_ongoing, pending, pending, R.drawable.success_pending},
                {R.drawable.review_done, done, done, R.drawable.process_done, done, done, R.drawable.success_done},
                {R.drawable.review_failed, failed, failed, R.drawable.process_failed, failed, failed, R.drawable.success_failed}};
        for (int i = 0; i < 4; i++) {
            assertEquals(labels[i], labels(row(p, i)));
            assertArrayEquals(labels[i], steps[i], images(row(p, i), "reviewing", "reviewing_line_end",
                    "processing_line_start", "processing", "processing_line_end", "success_line_start", "success"));
        }
    }

    @Test
    public void eachPayoutModeShowsItsIconCurrencyAndDetails() {
        Intent pay = payIntent();
        String[] modes = {"gcash", "maya", "paypal", "load"};
        // T - i makes gcash newest, so row i holds modes[i].
        for (int i = 0; i < 4; i++) entry(modes[i], modes[i], 1, 1, T - i);
        PaymentActivity p = open(pay);

        // PayPal shows a dollar sign and the email. Load shows only the mobile number. GCash and
        // Maya show name/number.
        String[] shown = {"P100 Ana/0917", "P100 Ana/0917", "$100 ana@pp.com", "P100 0917"};
        // The columns are the mode icon, its outline and the background circle. Only Maya uses the
        // black circle.
        int[][] icons = {{R.mipmap.gcash, R.drawable.gcash_outline, R.drawable.white_circle},
                {R.mipmap.maya, R.drawable.maya_outline, R.drawable.black_circle},
                {R.mipmap.paypal, R.drawable.paypal_outline, R.drawable.white_circle},
                {R.mipmap.load, R.drawable.load_outline, R.drawable.white_circle}};
        for (int i = 0; i < 4; i++) {
            View row = row(p, i);
            assertEquals(shown[i], text(row, R.id.viewgroup_payment_history_amount) + " "
                    + text(row, R.id.viewgroup_payment_history_account));
            assertArrayEquals(modes[i], icons[i], images(row, "mode", "mode_outline", "mop_bg"));
        }
    }

    @Test
    public void sectionsFollowTheUsersFlagTheirOwnFlagsAndTheLowestAmountFlags() {
        // isMayaAvailable 0 hides Maya. The two disable extras hide load_20php and paypal_2usd
        // only, giving VGVGVGV across the seven views.
        PaymentActivity p = open(payIntent().putExtra("isMayaAvailable", 0).putExtra("disableLoad20", 1).putExtra("disablePaypal2", 1));

        assertEquals("1. Please wait up to 3 business days to process your request. Saturdays, Sundays, and holidays are not included.",
                ((TextView) p.findViewById(R.id.activity_payment_step_1_message)).getText().toString());
        assertEquals("Payouts are sent on business days.", ((TextView) p.findViewById(R.id.activity_payment_special_message)).getText().toString());
        assertEquals("VGVGVGV", visibilities(p, "gcash", "maya", "load", "load_20php", "load_50php", "paypal_2usd", "paypal_5usd"));

        // Setting the user's isGCashAvailable to 0 hides gcash, maya and load together once idled.
        // Setting it back to 1 restores gcash and load, while the extra keeps Maya hidden.
        db("userMembership/" + uid + "/isGCashAvailable").setValue(0);
        idle();
        assertEquals("GGG", visibilities(p, "gcash", "maya", "load"));
        db("userMembership/" + uid + "/isGCashAvailable").setValue(1);
        idle();
        assertEquals("VGV", visibilities(p, "gcash", "maya", "load"));
    }

    private static String visibilities(PaymentActivity p, String... names) {
        StringBuilder s = new StringBuilder();
        // Anything not VISIBLE, including INVISIBLE, counts as G.
        for (String name : names) s.append(section(p, name).getVisibility() == View.VISIBLE ? "V" : "G");
        return s.toString();
    }

    @Test
    public void everyAmountButtonConfirmsItsOwnAmountModeAndDetails() {
        PaymentActivity p = open(payIntent());
        // A balance of 1,000,000 covers every amount, so each button reaches its confirmation. No
        // closes it, and nothing is stored.
        balance(1_000_000);
        // Pairs of button suffix and expected text. PayPal names only the email, GCash and Maya
        // name/number, and load only the mobile number.
        String[] buttons = {"paypal_2usd", "$2 PayPal (e)", "paypal_5usd", "$5 PayPal (e)", "paypal_10usd", "$10 PayPal (e)",
                "paypal_20usd", "$20 PayPal (e)", "paypal_25usd", "$25 PayPal (e)", "gcash_100php", "Php100 GCash (N/1)",
                "gcash_250php", "Php250 GCash (N/1)", "gcash_500php", "Php500 GCash (N/1)", "maya_50php", "Php50 Maya (N/1)",
                "maya_100php", "Php100 Maya (N/1)", "maya_250php", "Php250 Maya (N/1)", "maya_500php", "Php500 Maya (N/1)",
                "load_20php", "Php20 prepaid load (2)", "load_50php", "Php50 prepaid load (2)", "load_100php",
                "Php100 prepaid load (2)", "load_250php", "Php250 prepaid load (2)", "load_500php", "Php500 prepaid load (2)"};
        for (int i = 0; i < buttons.length; i += 2) {
            Dialog d = redeem(p, buttons[i], NAME, "N", NUMBER, "1", MOBILE, "2", EMAIL, "e");
            assertEquals("You are requesting to redeem " + buttons[i + 1] + ". Continue?", text(d, R.id.dialog_confirmation_message));
            click(d, NO);
        }
        assertNull(value("userPayments/" + uid));
    }

    @Test
    public void paypalMayaAndLoadRecordTheirOwnDetailsAndPrefillTheNextRequest() {
        PaymentActivity p = open(payIntent());
        balance(100000);

        // The three requests cost 37500 points in total: 100000 becomes 62500.
        click(redeem(p, "paypal_2usd", EMAIL, "pat@pp.com"), YES);
        assertListed(p, 1);
        click(redeem(p, "maya_50php", NAME, "Pat M", NUMBER, "0918"), YES);
        assertListed(p, 2);
        click(redeem(p, "load_20php", MOBILE, "0919"), YES);
        assertListed(p, 3);

        assertEquals(62500L, value("userMembership/" + uid + "/balance"));
        Iterator<DataSnapshot> sent = read("userPayments/" + uid).getChildren().iterator();
        // Fields a mode does not use are stored as empty strings, not null, which shows up as
        // adjacent separators.
        assertEquals("paypal 2 ||pat@pp.com", summary(sent.next()));
        assertEquals("maya 50 Pat M|0918|", summary(sent.next()));
        assertEquals("load 20 |0919|", summary(sent.next()));
        assertFalse(sent.hasNext());

        // Each dialog starts from the details its mode last sent; GCash has none of Maya's.
        section(p, "paypal_5usd").performClick();
        assertEquals("pat@pp.com", text(latestDialog(), EMAIL));
        section(p, "maya_100php").performClick();
        assertEquals("Pat M/0918", text(latestDialog(), NAME) + "/" + text(latestDialog(), NUMBER));
        section(p, "load_50php").performClick();
        assertEquals("0919", text(latestDialog(), MOBILE));
        // Opening GCash after Maya leaves name and number empty, so saved details are kept per
        // mode.
        section(p, "gcash_100php").performClick();
        assertEquals("/", text(latestDialog(), NAME) + "/" + text(latestDialog(), NUMBER));
    }

    /**
     * After an accepted request: the success message shows, the wait dialog is gone, the list
     * holds the requests plus the footer, and OK is tapped to clear the dialog.
     */
    private static void assertListed(PaymentActivity p, int requests) {
        assertEquals(SUCCESS, text(latestDialog(), R.id.dialog_info_message));
        assertFalse(waiting());
        assertEquals(requests + 1, count(p));
        click(latestDialog(), OK);
    }

    /**
     * Joins the stored fields with pipes, so empty or missing values can be told apart in one
     * string.
     */
    private static String summary(DataSnapshot s) {
        return s.child("modeOfPayment").getValue() + " " + s.child("amount").getValue() + " " + s.child("name").getValue()
                + "|" + s.child("mobileNumber").getValue() + "|" + s.child("payPalEmailAddress").getValue();
    }

    @Test
    public void redeemDialogStaysUntilTheModesRequiredFieldsAreFilled() {
        PaymentActivity p = open(payIntent());
        balance(100000);

        // A missing name keeps the dialog open with an error. A number of only spaces is rejected
        // too, so whitespace does not count as filled.
        Dialog d = redeem(p, "gcash_100php", NUMBER, "0917");
        assertNotNull(((EditText) d.findViewById(NAME)).getError());
        ((EditText) d.findViewById(NAME)).setText("Pat");
        ((EditText) d.findViewById(NUMBER)).setText("  ");
        click(d, PROCEED);
        assertNotNull(((EditText) d.findViewById(NUMBER)).getError());
        click(d, R.id.dialog_redeem_button_close);
        d = redeem(p, "load_50php");
        assertNotNull(((EditText) d.findViewById(MOBILE)).getError());
        click(d, R.id.dialog_redeem_button_close);
        d = redeem(p, "paypal_5usd", EMAIL, "");
        assertNotNull(((EditText) d.findViewById(EMAIL)).getError());

        // After every refusal the redeem dialog is still open, no wait dialog was shown and
        // nothing was stored.
        assertTrue(d instanceof RedeemDialog && d.isShowing());
        assertFalse(waiting());
        assertNull(value("userPayments/" + uid));
    }

    @Test
    public void aShortBalanceIsRefusedByTheAppAndLaterByTheServerForEachMode() {
        PaymentActivity p = open(payIntent());
        // 24999 is one point short of the 25,000 that P100 costs, so the app refuses before any
        // confirmation.
        balance(24999);

        Dialog d = redeem(p, "gcash_100php", NAME, "Pat", NUMBER, "0917");
        assertEquals("You need at least 25,000 points to redeem.", text(d, R.id.dialog_info_message));
        click(d, OK);

        for (String button : new String[]{"gcash_100php", "paypal_2usd", "maya_50php", "load_20php"}) {
            // 25000 passes the app's check for each mode's smallest amount. Lowering the balance
            // to 1000 before Yes then makes the check at confirmation fail.
            balance(25000);
            d = redeem(p, button, NAME, "Pat", NUMBER, "0917", MOBILE, "0917", EMAIL, "e");
            assertTrue(button, d instanceof ConfirmationDialog);
            balance(1000);
            click(d, YES);
            assertEquals(button, "Insufficient balance.", text(latestDialog(), R.id.dialog_info_message));
            // The refusal appears both in an info dialog and as a toast, and the wait dialog is
            // dismissed.
            assertEquals("Insufficient balance.", ShadowToast.getTextOfLatestToast());
            assertFalse(waiting());
            click(latestDialog(), OK);
        }
        assertNull(value("userPayments/" + uid));
        // No request was stored, and the balance stays at the 1000 set last.
        assertEquals(1000L, value("userMembership/" + uid + "/balance"));
    }
}
