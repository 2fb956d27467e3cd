/*
 * Checks the invite flow: a signed-in user's main screen opens the share screen, whose code, terms
 * text, clipboard copy, share chooser and referrals button are checked, and the referral list is
 * built from downline records written under userDownlines/<userId>. openShare chains two
 * activities by building the share screen from the intent the main screen started, so the share
 * screen sees exactly the extras the main screen passed on. The list helper forces a measure and
 * layout because RecyclerView binds view holders only for rows that have been laid out.
 */
package com.teltezo.lovelyplants;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.HashMap;
import java.util.Map;

public class ShareAndReferralTest extends AppHarness {

    /** The share screen as the main screen's Invite friends button opens it. */
    private static ShareActivity openShare(Intent fromSignIn) {
        // setup() takes the activity through create, start and resume, so the Invite button exists
        // and has its click handler before it is clicked.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, fromSignIn).setup().get();
        main.findViewById(R.id.activity_main_button_invite).performClick();
        return Robolectric.buildActivity(ShareActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static String text(View root, int id) {
        // Takes any root, so it serves both a window's decor view and a list row's item view; it
        // throws ClassCastException if the id is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Lays the list out tall enough for every row, then returns it. */
    private static RecyclerView list(ReferralActivity activity) {
        idle();
        RecyclerView list = activity.findViewById(R.id.activity_referral_recyclerview);
        // Width is exact, while height is capped very high, so the list has room for every row and
        // all of them get bound.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.AT_MOST));
        // Layout must follow measure; before it no view holder is bound, and
        // findViewHolderForAdapterPosition returns null.
        list.layout(0, 0, list.getMeasuredWidth(), list.getMeasuredHeight());
        return list;
    }

    @Test
    public void shareScreenShowsTheTermsAndSharesTheInvitation() {
        Intent fromSignIn = signIn("fay@example.com", "Fay");
        // The code generated at sign-in, which the share screen must both show and share.
        String code = fromSignIn.getStringExtra("referralCode");
        ShareActivity share = openShare(fromSignIn);

        assertEquals(code, text(share.getWindow().getDecorView(), R.id.activity_share_textview_code));
        assertTrue(text(share.getWindow().getDecorView(), R.id.activity_share_textview_message)
                .startsWith("Refer your friends and get 1,000 points immediately and additional 1,000 points when your friends earn their first 5,000 points"));
        // The full invitation is built from the code and the appUrl extra; copy and invite must
        // both send exactly this string.
        String invitation = "I'm earning real cash from Lovely Plants, the HIGH PAYING Reward App! You can also earn money by entering my invitation code "
                + code + " to get free 500 points.\n\nDownload Lovely Plants now to earn big rewards! " + fromSignIn.getStringExtra("appUrl");

        share.findViewById(R.id.activity_share_button_copy).performClick();
        ClipboardManager clipboard = (ClipboardManager) share.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(invitation, clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        share.findViewById(R.id.activity_share_button_invite).performClick();
        // The invite button starts a chooser that wraps the send intent, so the shared text is
        // read from the inner intent in EXTRA_INTENT.
        Intent chooser = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("My Referral Code: " + code, chooser.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals(invitation, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        share.findViewById(R.id.activity_share_button_view_referrals).performClick();
        Intent referrals = shadowOf(share).getNextStartedActivity();
        assertEquals(ReferralActivity.class.getName(), referrals.getComponent().getClassName());
        // The user id is passed on so the referral screen reads this user's downlines.
        assertEquals(fromSignIn.getStringExtra("userId"), referrals.getStringExtra("userId"));
    }

    @Test
    public void withoutReferAndEarnOrAnAppLinkOnlyTheCommissionShowsAndNothingIsShared() {
        // putExtra replaces the sign-in values under the same keys, turning refer-and-earn off and
        // emptying the app link.
        Intent fromSignIn = signIn("gus@example.com", "Gus").putExtra("isReferAndEarnAvailable", 0).putExtra("appUrl", "");
        ShareActivity share = openShare(fromSignIn);

        // The message is then only the commission line, without the points terms.
        assertEquals("You will get 20% commission for every task completed by your referral.",
                text(share.getWindow().getDecorView(), R.id.activity_share_textview_message));
        share.findViewById(R.id.activity_share_button_invite).performClick();
        // Null means the invite click started nothing at all, not even a chooser.
        assertNull(shadowOf(share).getNextStartedActivity());
    }

    @Test
    public void referralListShowsTheCountAndPagesOf20() {
        String userId = signIn("hal@example.com", "Hal").getStringExtra("userId");
        // 25 downlines are one more page than fits, since a page holds 20.
        for (int i = 1; i <= 25; i++) {
            Map<String, Object> downline = new HashMap<>();
            // Friend i joins i minutes after a base time; reversedCreateDate is its negative, so
            // friend 25 gets the most negative value and an ascending sort puts the newest first.
            downline.put("memberDate", 1700000000000L + i * 60000L);
            downline.put("reversedCreateDate", -(1700000000000L + i * 60000L));
            db("userDownlines/" + userId + "/friend" + i).setValue(downline);
            // The name shown in a row comes from the member's own membership record, not from the
            // downline entry.
            db("userMembership/friend" + i + "/displayName").setValue("Friend " + i);
        }
        ReferralActivity referrals = Robolectric.buildActivity(ReferralActivity.class,
                new Intent().putExtra("userId", userId)).setup().get();

        RecyclerView list = list(referrals);
        // The count shows all 25 even though only the first 20 rows are loaded.
        assertEquals("25", text(referrals.getWindow().getDecorView(), R.id.activity_referral_textview_referral_count));
        assertEquals(View.VISIBLE, referrals.findViewById(R.id.activity_referral_textview_referral_count).getVisibility());
        // 21 is a page of 20 rows plus the footer row holding the load-more button.
        assertEquals(21, list.getAdapter().getItemCount());
        // Newest first, with the photo placeholder where the member has no photo.
        View first = list.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Friend 25", text(first, R.id.viewgroup_referral_name));
        // No photo URL was written, so the row must show the avatar mipmap, checked by the
        // resource the drawable came from.
        assertEquals(R.mipmap.avatar, shadowOf(((ImageView) first.findViewById(R.id.viewgroup_referral_profile_pic))
                .getDrawable()).getCreatedFromResId());

        // Position 20 is the footer, right after rows 0 to 19.
        View loadMore = list.findViewHolderForAdapterPosition(20).itemView.findViewById(R.id.footer_load_more_button_load_more);
        assertEquals(View.VISIBLE, loadMore.getVisibility());
        loadMore.performClick();
        // Lay the list out again so the five new rows are bound.
        list = list(referrals);
        // 26 is all 25 rows plus the footer, which stays but hides its button once nothing is left
        // to load.
        assertEquals(26, list.getAdapter().getItemCount());
        // Position 24 is the last row, Friend 1, the oldest member.
        assertEquals("Friend 1", text(list.findViewHolderForAdapterPosition(24).itemView, R.id.viewgroup_referral_name));
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(25).itemView
                .findViewById(R.id.footer_load_more_button_load_more).getVisibility());
    }

    @Test
    public void emptyReferralListSaysSo() {
        // "nobody" has no downlines written, so the list is empty.
        ReferralActivity referrals = Robolectric.buildActivity(ReferralActivity.class,
                new Intent().putExtra("userId", "nobody")).setup().get();
        idle();

        assertEquals(View.VISIBLE, referrals.findViewById(R.id.activity_referral_textview_no_referrals).getVisibility());
        assertEquals(View.GONE, referrals.findViewById(R.id.activity_referral_progressbar).getVisibility());
        // The count is hidden rather than shown as zero.
        assertEquals(View.GONE, referrals.findViewById(R.id.activity_referral_textview_referral_count).getVisibility());
    }
}
