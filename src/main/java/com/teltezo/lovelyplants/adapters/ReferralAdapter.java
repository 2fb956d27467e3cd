/*
 * Feeds a RecyclerView with referral entries: one row per UserReferral showing name, formatted
 * member date and profile photo, followed by a load-more footer. getItemCount adds the footer slot
 * and getItemViewType puts it at index list size; onCreateViewHolder and onBindViewHolder use this
 * to build and fill each holder. Photos are loaded through Picasso with an avatar fallback. The
 * footer's button hands control to the LoadMoreClickListener.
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
import com.teltezo.lovelyplants.models.UserReferral;
import com.teltezo.lovelyplants.utilities.DateCalendar;
import com.squareup.picasso.Picasso;

import java.util.List;

public class ReferralAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{



    /**
     * These ids are the reverse of those in the other history adapters. That has no effect,
     * because they are only compared within this class and just need to differ.
     */
    private static final int TYPE_ITEM = 2;
    private static final int TYPE_FOOTER = 1;

    private List<UserReferral> userReferralList;
    private LoadMoreClickListener loadMoreClickListener;
    /**
     * Total referrals available; the load-more button stays visible until the footer's position,
     * which is the loaded count, equals this value.
     */
    private int totalItems;
    private Context mContext;

    public ReferralAdapter(Context mContext, LoadMoreClickListener loadMoreClickListener, List<UserReferral> userReferralList, int totalItems) {
        this.mContext = mContext;
        this.loadMoreClickListener = loadMoreClickListener;
        this.userReferralList = userReferralList;
        this.totalItems = totalItems;
    }

    /**
     * Caches the referral row's name, date and photo views once per inflated layout.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {


        TextView textViewName;
        TextView textViewDateMember;
        ImageView imageViewProfilePic;

        ItemViewHolder(View itemView) {
            super(itemView);

            textViewName = itemView.findViewById(R.id.viewgroup_referral_name);
            textViewDateMember = itemView.findViewById(R.id.viewgroup_referral_date_member);
            imageViewProfilePic = itemView.findViewById(R.id.viewgroup_referral_profile_pic);

        }
    }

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

        if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewgroup_referral, parent, false);

            return new ItemViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer_load_more, parent, false);

            return new FooterViewHolder(view);
        }

    }
    @Override
    public int getItemViewType(int position) {
        // Entries fill positions 0 to size-1 and the footer takes position size; with an empty
        // list the footer is at 0 and is the only row.
        if (position == userReferralList.size()) {
            return TYPE_FOOTER;
        } else {
            return TYPE_ITEM;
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

            newHolder.textViewName.setText(userReferralList.get(position).getName());
            newHolder.textViewDateMember.setText(DateCalendar.convertMillisToDateFormat(userReferralList.get(position).getDateMember(),
                    "MMM dd, yyyy hh:mm aa"));
            // Picasso shows the avatar while the photo loads and again if the load fails. The
            // catch handles exceptions thrown by the request call itself by setting the avatar
            // directly, so binding continues.
            try {
                Picasso.get().load(userReferralList.get(position).getPhotoUri())
                        .placeholder(R.mipmap.avatar)
                        .error(R.mipmap.avatar)
                        .into(newHolder.imageViewProfilePic);
            } catch (Exception e) {
                newHolder.imageViewProfilePic.setImageResource(R.mipmap.avatar);
            }

        } else if (holder instanceof FooterViewHolder) {
            final FooterViewHolder footerViewHolder = (FooterViewHolder) holder;

            // Position is the loaded count. The button hides when nothing is loaded or when the
            // count equals totalItems; for 15 loaded of 40 it shows, and at 40 of 40 it hides.
            // Unlike the other adapters the check is for equality only, so a count above
            // totalItems still shows the button.
            if(position == 0 || position == totalItems){
                footerViewHolder.buttonLoadMore.setVisibility(View.GONE);
            } else {
                footerViewHolder.buttonLoadMore.setVisibility(View.VISIBLE);
            }

            // Reset on each bind, so a recycled footer never keeps a spinner from an earlier
            // click.
            footerViewHolder.progressBar.setVisibility(View.GONE);

            // Hides the button and shows the spinner before notifying the listener, so one footer
            // cannot fire repeated requests until it is rebound.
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

        // A null list yields no rows, not even a footer; any non-null list, including an empty
        // one, gets the extra footer slot.
        if(userReferralList == null){
            return 0;
        }

        if(userReferralList.size() == 0){
            return 1;
        } else {
            return userReferralList.size()+1;
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }
}
