/*
 * Tests, under Robolectric, the three history and referral adapters through a MainActivity host
 * launched without extras. One test lays out earning rows and checks icon, colour, text, date and
 * the load-more footer. Another rebinds a used holder to a different code. The last builds only
 * the footer of each adapter, to check when its load-more button shows for given loaded and total
 * counts.
 */
package com.teltezo.lovelyplants;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltezo.lovelyplants.adapters.EarningHistoryAdapter;
import com.teltezo.lovelyplants.adapters.PaymentHistoryAdapter;
import com.teltezo.lovelyplants.adapters.ReferralAdapter;
import com.teltezo.lovelyplants.models.EarningHistory;
import com.teltezo.lovelyplants.models.PaymentHistory;
import com.teltezo.lovelyplants.models.UserReferral;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

public class AdaptersTest extends AppHarness {

    /**
     * JUnit makes a new instance for each test, so each test gets its own host. The host only
     * supplies a context and a content area.
     */
    private final MainActivity host = Robolectric.buildActivity(MainActivity.class).setup().get();
    /**
     * An array, so the lambda can raise a count that the test reads afterwards.
     */
    private final int[] loadMoreClicks = {0};

    static EarningHistory entry(String code, String log, int points, long createDate) {
        EarningHistory entry = new EarningHistory();
        entry.setCode(code);
        entry.setLog(log);
        entry.setPoints(points);
        entry.setCreateDate(createDate);
        return entry;
    }

    /** The adapter shown in a RecyclerView that fills the host activity. */
    RecyclerView show(RecyclerView.Adapter<?> adapter) {
        RecyclerView list = new RecyclerView(host);
        list.setLayoutManager(new LinearLayoutManager(host));
        list.setAdapter(adapter);
        // The list is attached and the looper idled so layout runs. Before that,
        // findViewHolderForAdapterPosition has no holders to return.
        host.setContentView(list);
        idle();
        return list;
    }

    static View row(RecyclerView list, int position, int id) {
        // Only positions that were laid out have a holder. Any other position makes this throw a
        // NullPointerException.
        return list.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    static String text(RecyclerView list, int position, int id) {
        return ((TextView) row(list, position, id)).getText().toString();
    }

    static int icon(RecyclerView list, int position) {
        ImageView icon = (ImageView) row(list, position, R.id.viewgroup_earning_history_icon);
        // Robolectric records which resource the drawable came from, so icons can be compared with
        // R.drawable ids.
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    int pointsColor(RecyclerView list, int position) {
        return ((TextView) row(list, position, R.id.viewgroup_earning_history_textview_points)).getCurrentTextColor();
    }

    @Test
    public void earningRowsShowIconColourDateAndLoadMore() {
        // The expected date is built from the same millis, pattern and default locale, so the
        // check holds in any time zone.
        long when = 1_700_000_000_000L;
        // Four rows against a total of 10, so the footer at position 4 should offer load-more.
        EarningHistoryAdapter adapter = new EarningHistoryAdapter(() -> loadMoreClicks[0]++, host, Arrays.asList(
                entry("harvested_fruits", "Harvested fruits", 1500, when),
                entry("payment", "PayPal payout", 10000, when),
                entry("mystery", "Bonus", 5, when),
                entry("archived points", "Archived Points", 200, when)), 10);
        RecyclerView list = show(adapter);

        int increase = host.getColor(R.color.earning_increase_points);
        assertEquals(R.drawable.fruit, icon(list, 0));
        assertEquals(increase, pointsColor(list, 0));
        assertEquals("Harvested fruits", text(list, 0, R.id.viewgroup_earning_history_log));
        assertEquals("1,500", text(list, 0, R.id.viewgroup_earning_history_textview_points));
        assertEquals(new SimpleDateFormat("MMM dd, yyyy hh:mm aa", Locale.getDefault()).format(new Date(when)),
                text(list, 0, R.id.viewgroup_earning_history_date));
        assertEquals(R.drawable.payment, icon(list, 1));
        assertEquals(host.getColor(R.color.earning_decrease_points), pointsColor(list, 1));
        assertEquals(R.drawable.others, icon(list, 2));
        assertEquals(increase, pointsColor(list, 2));
        // The "archived points" code gets its own icon and, as the next check shows, an empty
        // date.
        assertEquals(R.drawable.archive, icon(list, 3));
        assertEquals("", text(list, 3, R.id.viewgroup_earning_history_date));

        // The footer follows the four entries, so it sits at adapter position 4.
        View loadMore = row(list, 4, R.id.footer_load_more_button_load_more);
        assertEquals(View.VISIBLE, loadMore.getVisibility());
        // One click runs the callback once, then swaps the button for the progress bar.
        loadMore.performClick();
        assertEquals(1, loadMoreClicks[0]);
        assertEquals(View.GONE, loadMore.getVisibility());
        assertEquals(View.VISIBLE, row(list, 4, R.id.footer_load_more_progressbar).getVisibility());
    }

    @Test
    public void recycledEarningRowTakesTheLookOfItsNewCode() {
        EarningHistoryAdapter adapter = new EarningHistoryAdapter(() -> { }, host, Arrays.asList(
                entry("payment", "PayPal payout", 10000, 0), entry("referral_reward", "Referral", 1000, 0)), 10);
        RecyclerView list = show(adapter);
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);

        // Rebinding position 1 into the holder of position 0 checks that binding sets the icon and
        // colour each time, rather than keeping the payment look.
        adapter.onBindViewHolder(holder, 1);

        assertEquals(R.drawable.referral_reward,
                shadowOf(((ImageView) holder.itemView.findViewById(R.id.viewgroup_earning_history_icon)).getDrawable()).getCreatedFromResId());
        assertEquals(host.getColor(R.color.earning_increase_points),
                ((TextView) holder.itemView.findViewById(R.id.viewgroup_earning_history_textview_points)).getCurrentTextColor());
    }

    /** The load-more button's visibility in the footer of a list holding loaded rows. */
    int loadMore(RecyclerView.Adapter<RecyclerView.ViewHolder> adapter, int loaded) {
        RecyclerView parent = new RecyclerView(host);
        parent.setLayoutManager(new LinearLayoutManager(host));
        // Only the footer is built and bound, at the position just past the loaded rows. The
        // parent is used only so the footer's layout can be inflated.
        RecyclerView.ViewHolder footer = adapter.onCreateViewHolder(parent, adapter.getItemViewType(loaded));
        adapter.onBindViewHolder(footer, loaded);
        return footer.itemView.findViewById(R.id.footer_load_more_button_load_more).getVisibility();
    }

    int earning(int loaded, int total) {
        // Every row is the same blank entry. The rows are never bound, only the footer.
        return loadMore(new EarningHistoryAdapter(() -> { }, host, Collections.nCopies(loaded, new EarningHistory()), total), loaded);
    }

    int payment(int loaded, int total) {
        return loadMore(new PaymentHistoryAdapter(() -> { }, host, "uid", Collections.nCopies(loaded, new PaymentHistory()), total), loaded);
    }

    int referral(int loaded, int total) {
        return loadMore(new ReferralAdapter(host, () -> { }, Collections.nCopies(loaded, new UserReferral()), total), loaded);
    }

    @Test
    public void eachListHidesLoadMoreByItsOwnRule() {
        // Earning history: hidden with at most one row loaded or all rows loaded.
        assertEquals(View.GONE, earning(0, 30));
        // One row loaded of 30 still hides the button, while two rows show it.
        assertEquals(View.GONE, earning(1, 30));
        assertEquals(View.VISIBLE, earning(2, 30));
        assertEquals(View.GONE, earning(30, 30));
        // More rows loaded than the total also hides the earning footer.
        assertEquals(View.GONE, earning(31, 30));

        // Payment history: hidden when empty or all rows loaded.
        assertEquals(View.GONE, payment(0, 30));
        assertEquals(View.VISIBLE, payment(1, 30));
        assertEquals(View.GONE, payment(30, 30));
        assertEquals(View.GONE, payment(31, 30));

        // Referrals: hidden when empty or when exactly all rows are loaded.
        assertEquals(View.GONE, referral(0, 30));
        assertEquals(View.VISIBLE, referral(1, 30));
        assertEquals(View.GONE, referral(30, 30));
        // Unlike the other two lists, 31 loaded of 30 still shows the button here.
        assertEquals(View.VISIBLE, referral(31, 30));
    }
}
