/*
 * Feeds a RecyclerView with a points-earning history: one row per EarningHistory entry, followed
 * by a single load-more footer. getItemCount reserves the extra slot, and getItemViewType marks
 * the slot at index list size as the footer. onCreateViewHolder and onBindViewHolder then inflate
 * and fill the matching holder. Each row shows a formatted date, the point amount, and an icon and
 * colour chosen from the entry's code. The footer's button calls back into the
 * LoadMoreClickListener, and whether it shows depends on how many entries are loaded compared with
 * totalItems.
 */
package com.teltezo.lovelyplants.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltezo.lovelyplants.R;
import com.teltezo.lovelyplants.listeners.LoadMoreClickListener;
import com.teltezo.lovelyplants.models.EarningHistory;
import com.teltezo.lovelyplants.utilities.DateCalendar;
import com.teltezo.lovelyplants.utilities.StringUtils;

import java.util.List;

public class EarningHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{


    /**
     * View-type ids returned by getItemViewType and matched in onCreateViewHolder; any value other
     * than TYPE_ITEM gets a footer holder.
     */
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_FOOTER = 2;

    /**
     * Stored by reference, not copied, so the adapter reads the caller's current contents; the
     * footer's position is derived from this list's size.
     */
    private List<EarningHistory> earningHistoryList;
    private Context mContext;
    private LoadMoreClickListener loadMoreClickListener;
    /**
     * Total number of entries available, set only in the constructor; onBindViewHolder compares it
     * with the footer's position to decide whether more can be loaded.
     */
    private int totalItems;

    public EarningHistoryAdapter(LoadMoreClickListener loadMoreClickListener, Context mContext, List<EarningHistory> earningHistoryList,
                                 int totalItems) {
        this.loadMoreClickListener = loadMoreClickListener;
        this.earningHistoryList = earningHistoryList;
        this.totalItems = totalItems;
        this.mContext = mContext;
    }

    /**
     * Positions 0 to size-1 are entries and position size is the footer, matching the extra slot
     * added by getItemCount. For 3 entries, positions 0, 1 and 2 are items and 3 is the footer;
     * with an empty list the only position, 0, is the footer.
     */
    public int getItemViewType(int position) {
        if (position == earningHistoryList.size()) {
            return TYPE_FOOTER;
        } else {
            return TYPE_ITEM;
        }
    }


    /**
     * Caches the row's views once per inflated layout, so binding a recycled holder does not
     * repeat findViewById.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {
        TextView textViewLog;
        TextView textViewCreateDate;
        TextView textViewPoints;
        ImageView imageViewIcon;
        ImageView imageViewPoints;

        ItemViewHolder(View itemView) {
            super(itemView);

            textViewCreateDate = itemView.findViewById(R.id.viewgroup_earning_history_date);
            textViewLog = itemView.findViewById(R.id.viewgroup_earning_history_log);
            imageViewPoints = itemView.findViewById(R.id.viewgroup_earning_history_imageview_points);
            textViewPoints = itemView.findViewById(R.id.viewgroup_earning_history_textview_points);
            imageViewIcon = itemView.findViewById(R.id.viewgroup_earning_history_icon);

        }
    }

    /**
     * Holds the load-more footer's button and progress bar, from the same footer layout the other
     * history adapters inflate.
     */
    public static class FooterViewHolder extends RecyclerView.ViewHolder {

        TextView buttonLoadMore;
        ProgressBar progressBar;
        FooterViewHolder(View itemView) {
            super(itemView);
            buttonLoadMore = itemView.findViewById(R.id.footer_load_more_button_load_more);
            progressBar = itemView.findViewById(R.id.footer_load_more_progressbar);

        }
    }


    public View view;

    /**
     * Is executed when the adapter needs to create a ViewHolder
     * @param parent The parent ViewGroup
     * @param viewType The type of the View
     * @return ItemViewHolder or FooterViewHolder
     */
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        // Only TYPE_ITEM inflates an entry row; every other view type falls through to the footer
        // layout. Inflating with attachToRoot false lets the RecyclerView attach the view itself
        // while the parent's layout params still apply.
        if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewgroup_earning_history, parent, false);

            return new ItemViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer_load_more, parent, false);

            return new FooterViewHolder(view);
        }

    }

    /**
     * Is executed when data is bound to a ViewHolder
     * @param holder ViewHolder which should be updated to represent the contents of the
     * * item at the given position in the data set.
     * @param position The position of the item within the adapter's data set.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof ItemViewHolder) {
            ItemViewHolder newHolder = (ItemViewHolder) holder;


            int points = earningHistoryList.get(position).getPoints();
            String log = earningHistoryList.get(position).getLog();
            String code = earningHistoryList.get(position).getCode();

            // Entries whose log text is exactly "Archived Points" keep an empty date; every other
            // entry gets its creation time, read as milliseconds, formatted as abbreviated month,
            // day, year and 12-hour time.
            String str = "";
            if(!log.equals("Archived Points")){
                str = DateCalendar.convertMillisToDateFormat(earningHistoryList.get(position).getCreateDate(), "MMM dd, yyyy hh:mm aa");
            }

            newHolder.textViewCreateDate.setText(str);
            newHolder.textViewPoints.setText(StringUtils.formatStr(points, "#,###"));
            newHolder.textViewLog.setText(log);



            // The entry's code picks the icon and the point colour, with exact, case-sensitive
            // matching. Every branch sets both, because holders are recycled and a row last bound
            // as a payment would otherwise keep the decrease colour. Note that the code "archived
            // points" here is a different string from the "Archived Points" log text checked
            // above. Any unknown code gets the generic icon.
            if(code.equals("harvested_fruits")){
                newHolder.imageViewIcon.setImageResource(R.drawable.fruit);
                newHolder.textViewPoints.setTextColor(mContext.getResources().getColor(R.color.earning_increase_points));
            } else if(code.equals("ads")){
                newHolder.imageViewIcon.setImageResource(R.drawable.do_tasks);
                newHolder.textViewPoints.setTextColor(mContext.getResources().getColor(R.color.earning_increase_points));
            } else if(code.equals("share reward")){
                newHolder.imageViewIcon.setImageResource(R.drawable.commission);
                newHolder.textViewPoints.setTextColor(mContext.getResources().getColor(R.color.earning_increase_points));
            } else if(code.equals("sold_plant")){
                newHolder.imageViewIcon.setImageResource(R.drawable.sold_plant);
                newHolder.textViewPoints.setTextColor(mContext.getResources().getColor(R.color.earning_increase_points));
            } else if(code.equals("archived points")){
                newHolder.imageViewIcon.setImageResource(R.drawable.archive);
                newHolder.textViewPoints.setTextColor(mContext.getResources().getColor(R.color.earning_increase_points));
            } else if(code.equals("referral_reward")){
                newHolder.imageViewIcon.setImageResource(R.drawable.referral_reward);
                newHolder.textViewPoints.setTextColor(mContext.getResources().getColor(R.color.earning_increase_points));
            } else if(code.equals("enter_code")){
                newHolder.imageViewIcon.setImageResource(R.drawable.invitation);
                newHolder.textViewPoints.setTextColor(mContext.getResources().getColor(R.color.earning_increase_points));
            } else if(code.equals("payment")){
                // Payment is the only code shown with the decrease colour; all other codes,
                // including unknown ones, use the increase colour.
                newHolder.imageViewIcon.setImageResource(R.drawable.payment);
                newHolder.textViewPoints.setTextColor(mContext.getResources().getColor(R.color.earning_decrease_points));
            } else {
                newHolder.imageViewIcon.setImageResource(R.drawable.others);
                newHolder.textViewPoints.setTextColor(mContext.getResources().getColor(R.color.earning_increase_points));
            }
        } else if (holder instanceof FooterViewHolder) {
            final FooterViewHolder footerViewHolder = (FooterViewHolder) holder;

            // The footer sits at index list size, so position equals the number of loaded entries.
            // The button is hidden when one or no entries are loaded, or when all totalItems are
            // already loaded. For example, 20 loaded of 45 shows it and 45 of 45 hides it.
            if(position <= 1 || position >= totalItems){
                footerViewHolder.buttonLoadMore.setVisibility(View.GONE);
            } else {
                footerViewHolder.buttonLoadMore.setVisibility(View.VISIBLE);
            }

            // Resets the spinner on every bind, so a recycled footer does not keep showing one
            // from an earlier click.
            footerViewHolder.progressBar.setVisibility(View.GONE);

            // On click the button is swapped for the spinner before the listener is notified, so
            // it cannot be tapped again until the footer is rebound.
            footerViewHolder.buttonLoadMore.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    footerViewHolder.progressBar.setVisibility(View.VISIBLE);
                    footerViewHolder.buttonLoadMore.setVisibility(View.GONE);
                    loadMoreClickListener.onLoadMoreClick();
                }
            });

        }
    }

    /**
     * Is executed to know how many items the RecyclerView have
     * @return int
     */
    @Override
    public int getItemCount() {

        // A null list yields zero rows, so there is no footer either. A non-null list always gets
        // one extra slot for the footer, and for an empty list that footer is the only row.
        if(earningHistoryList == null){
            return 0;
        }

        if(earningHistoryList.size() == 0){
            return 1;
        } else {
            return earningHistoryList.size()+1;
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }
}
