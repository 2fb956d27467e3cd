/*
 * Feeds a RecyclerView with payout requests: one row per PaymentHistory entry plus a trailing
 * load-more footer. getItemCount adds the footer slot, and getItemViewType places it at index list
 * size. Each row shows the remarks, the requested amount with a currency prefix, the payment
 * details and the date. It also shows a three-stage tracker (reviewing, processing, success) whose
 * icons, connector colours and labels are chosen from the entry's status and isAudited values. The
 * payment-mode images come from the entry's mode-of-payment code, and the footer asks the
 * LoadMoreClickListener for more entries while fewer than totalItems are loaded.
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
import com.teltezo.lovelyplants.models.PaymentHistory;
import com.teltezo.lovelyplants.utilities.DateCalendar;
import com.teltezo.lovelyplants.utilities.StringUtils;

import java.util.List;

public class PaymentHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{



    /**
     * View-type ids used by getItemViewType and onCreateViewHolder; anything other than TYPE_ITEM
     * is built as a footer.
     */
    private static final int TYPE_ITEM = 1;
    private static final int TYPE_FOOTER = 2;

    private String userId;
    private List<PaymentHistory> paymentHistoryList;
    private Context mContext;
    private LoadMoreClickListener loadMoreClickListener;
    /**
     * Total number of payment entries available; onBindViewHolder compares it with the footer's
     * position, which equals the loaded count, to decide whether the load-more button is shown.
     */
    private int totalItems;
    public PaymentHistoryAdapter(LoadMoreClickListener loadMoreClickListener, Context mContext, String userId, List<PaymentHistory> paymentHistoryList, int totalItems) {
        this.paymentHistoryList = paymentHistoryList;
        this.userId = userId;
        this.totalItems = totalItems;
        this.mContext = mContext;
        this.loadMoreClickListener = loadMoreClickListener;
    }


    /**
     * Caches every view of a payment row once per inflated layout. The tracker views come in three
     * groups, one per stage, each with a status icon, a text label and the connector line segments
     * that join it to its neighbours.
     */
    public static class ItemViewHolder extends RecyclerView.ViewHolder {


        TextView textViewRemarks;
        TextView textViewAmount;
        TextView textViewDate;
        TextView textViewPaymentDetails;
        ImageView imageViewMode;
        ImageView imageViewMopBg;
        ImageView imageViewModeOutline;

        /**
         * Reviewing stage: its icon, its label and the line segment leading towards processing.
         */
        TextView textViewReviewing;
        ImageView imageViewReviewing;
        ImageView imageViewReviewingLineEnd;

        /**
         * The processing stage has connector segments on both sides, one towards reviewing and one
         * towards success.
         */
        TextView textViewProcessing;
        ImageView imageViewProcessing;
        ImageView imageViewProcessingLineStart;
        ImageView imageViewProcessingLineEnd;

        /**
         * Success stage: its label text is set to "Success" or "Failed" in onBindViewHolder, and
         * it has only a leading connector segment.
         */
        TextView textViewSuccess;
        ImageView imageViewSuccess;
        ImageView imageViewSuccessLineStart;

        ItemViewHolder(View itemView) {
            super(itemView);

            textViewRemarks = itemView.findViewById(R.id.viewgroup_payment_history_remarks);
            textViewAmount = itemView.findViewById(R.id.viewgroup_payment_history_amount);
            textViewDate = itemView.findViewById(R.id.viewgroup_payment_history_date);
            textViewPaymentDetails = itemView.findViewById(R.id.viewgroup_payment_history_account);
            imageViewMode = itemView.findViewById(R.id.viewgroup_payment_history_imageview_mode);
            imageViewMopBg = itemView.findViewById(R.id.viewgroup_payment_history_imageview_mop_bg);
            imageViewModeOutline = itemView.findViewById(R.id.viewgroup_payment_history_imageview_mode_outline);

            textViewReviewing = itemView.findViewById(R.id.viewgroup_payment_history_textview_reviewing_label);
            imageViewReviewing = itemView.findViewById(R.id.viewgroup_payment_history_imageview_reviewing);
            imageViewReviewingLineEnd = itemView.findViewById(R.id.viewgroup_payment_history_imageview_reviewing_line_end);

            textViewProcessing = itemView.findViewById(R.id.viewgroup_payment_history_textview_processing_label);
            imageViewProcessing = itemView.findViewById(R.id.viewgroup_payment_history_imageview_processing);
            imageViewProcessingLineStart = itemView.findViewById(R.id.viewgroup_payment_history_imageview_processing_line_start);
            imageViewProcessingLineEnd = itemView.findViewById(R.id.viewgroup_payment_history_imageview_processing_line_end);

            textViewSuccess = itemView.findViewById(R.id.viewgroup_payment_history_textview_success_label);
            imageViewSuccess = itemView.findViewById(R.id.viewgroup_payment_history_imageview_success);
            imageViewSuccessLineStart = itemView.findViewById(R.id.viewgroup_payment_history_imageview_success_line_start);

        }
    }

    /**
     * Holds the shared load-more footer's button and progress bar.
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

        // Only TYPE_ITEM inflates a payment row; every other type gets the footer layout. It is
        // inflated without attaching, so the RecyclerView adds it itself.
        if (viewType == TYPE_ITEM) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewgroup_payment_history, parent, false);

            return new ItemViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.footer_load_more, parent, false);

            return new FooterViewHolder(view);
        }

    }
    @Override
    public int getItemViewType(int position) {
        // Entries occupy positions 0 to size-1 and the footer takes position size, the extra slot
        // counted by getItemCount. For 5 entries the footer is at 5; for an empty list it is at 0.
        if (position == paymentHistoryList.size()) {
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

            // Both values steer the tracker below. Each branch sets every icon, connector colour
            // and label visibility of all three stages, because holders are recycled and any view
            // left unset would keep the look of the entry bound before.
            int status = paymentHistoryList.get(position).getStatus();
            int isAudited = paymentHistoryList.get(position).getIsAudited();

            newHolder.textViewRemarks.setText(paymentHistoryList.get(position).getRemarks());

            // status: -1 pending, 1 success, 0 failed; isAudited: 1 reviewed, 0 not yet
            if(status == -1 && isAudited == 0) {

                // Awaiting review: the reviewing icon shows as ongoing with its label visible.
                // Processing and success stay pending, with hidden labels and pending-coloured
                // connectors.
                newHolder.imageViewReviewing.setImageResource(R.drawable.review_ongoing);
                newHolder.imageViewReviewingLineEnd.setImageResource(R.color.line_pending);
                newHolder.textViewReviewing.setVisibility(View.VISIBLE);

                newHolder.imageViewProcessing.setImageResource(R.drawable.process_pending);
                newHolder.imageViewProcessingLineStart.setImageResource(R.color.line_pending);
                newHolder.imageViewProcessingLineEnd.setImageResource(R.color.line_pending);
                newHolder.textViewProcessing.setVisibility(View.GONE);

                newHolder.imageViewSuccess.setImageResource(R.drawable.success_pending);
                newHolder.imageViewSuccessLineStart.setImageResource(R.color.line_pending);
                newHolder.textViewSuccess.setVisibility(View.GONE);
            } else if(status == -1 && isAudited == 1){
                // Reviewed but still pending: reviewing keeps its ongoing icon with the label
                // hidden, and the line from reviewing into processing turns ongoing. Processing
                // becomes the active stage with its label shown, while the line from processing to
                // success stays pending.
                newHolder.imageViewReviewing.setImageResource(R.drawable.review_ongoing);
                newHolder.imageViewReviewingLineEnd.setImageResource(R.color.line_ongoing);
                newHolder.textViewReviewing.setVisibility(View.GONE);

                newHolder.imageViewProcessing.setImageResource(R.drawable.process_ongoing);
                newHolder.imageViewProcessingLineStart.setImageResource(R.color.line_ongoing);
                newHolder.imageViewProcessingLineEnd.setImageResource(R.color.line_pending);
                newHolder.textViewProcessing.setVisibility(View.VISIBLE);

                newHolder.imageViewSuccess.setImageResource(R.drawable.success_pending);
                newHolder.imageViewSuccessLineStart.setImageResource(R.color.line_pending);
                newHolder.textViewSuccess.setVisibility(View.GONE);
            } else if(status == 1){

                // Status 1 marks every stage done and labels the success stage. Its text is set
                // only here and in the failure branch; the other branches hide the label, so stale
                // text from a recycled row never shows.
                newHolder.imageViewReviewing.setImageResource(R.drawable.review_done);
                newHolder.imageViewReviewingLineEnd.setImageResource(R.color.line_done);
                newHolder.textViewReviewing.setVisibility(View.GONE);

                newHolder.imageViewProcessing.setImageResource(R.drawable.process_done);
                newHolder.imageViewProcessingLineStart.setImageResource(R.color.line_done);
                newHolder.imageViewProcessingLineEnd.setImageResource(R.color.line_done);
                newHolder.textViewProcessing.setVisibility(View.GONE);

                newHolder.imageViewSuccess.setImageResource(R.drawable.success_done);
                newHolder.imageViewSuccessLineStart.setImageResource(R.color.line_done);
                newHolder.textViewSuccess.setText("Success");
                newHolder.textViewSuccess.setVisibility(View.VISIBLE);

            } else if(status == 0){

                // Status 0 paints every stage and connector with the failed resources and shows
                // "Failed" in the success label slot.
                newHolder.imageViewReviewing.setImageResource(R.drawable.review_failed);
                newHolder.imageViewReviewingLineEnd.setImageResource(R.color.line_failed);
                newHolder.textViewReviewing.setVisibility(View.GONE);

                newHolder.imageViewProcessing.setImageResource(R.drawable.process_failed);
                newHolder.imageViewProcessingLineStart.setImageResource(R.color.line_failed);
                newHolder.imageViewProcessingLineEnd.setImageResource(R.color.line_failed);
                newHolder.textViewProcessing.setVisibility(View.GONE);

                newHolder.imageViewSuccess.setImageResource(R.drawable.success_failed);
                newHolder.imageViewSuccessLineStart.setImageResource(R.color.line_failed);
                newHolder.textViewSuccess.setText("Failed");
                newHolder.textViewSuccess.setVisibility(View.VISIBLE);
            } else {

                // Any other combination is drawn the same as awaiting review. Examples are status
                // -1 with an isAudited value other than 0 or 1, or a status outside -1, 0 and 1.
                newHolder.imageViewReviewing.setImageResource(R.drawable.review_ongoing);
                newHolder.imageViewReviewingLineEnd.setImageResource(R.color.line_pending);
                newHolder.textViewReviewing.setVisibility(View.VISIBLE);

                newHolder.imageViewProcessing.setImageResource(R.drawable.process_pending);
                newHolder.imageViewProcessingLineStart.setImageResource(R.color.line_pending);
                newHolder.imageViewProcessingLineEnd.setImageResource(R.color.line_pending);
                newHolder.textViewProcessing.setVisibility(View.GONE);

                newHolder.imageViewSuccess.setImageResource(R.drawable.success_pending);
                newHolder.imageViewSuccessLineStart.setImageResource(R.color.line_pending);
                newHolder.textViewSuccess.setVisibility(View.GONE);
            }

            // The mode-of-payment code picks the currency prefix, the detail text and the three
            // mode images, with exact, case-sensitive matching. The first two codes show
            // name/mobile number with the "P" prefix; the third shows an email address with "$".
            // Any other code falls to the last branch. Each branch sets all five views, so
            // recycled rows never mix modes.
            if(paymentHistoryList.get(position).getModeOfPayment().equals("gcash")){
                newHolder.textViewPaymentDetails.setText(paymentHistoryList.get(position).getName() + "/" + paymentHistoryList.get(position).getMobileNumber());
                newHolder.textViewAmount.setText("P" + StringUtils.convertAmountToString(paymentHistoryList.get(position).getAmountRequested()));
                newHolder.imageViewMode.setImageResource(R.mipmap.gcash);
                newHolder.imageViewModeOutline.setImageResource(R.drawable.gcash_outline);
                newHolder.imageViewMopBg.setImageResource(R.drawable.white_circle);
            } else if (paymentHistoryList.get(position).getModeOfPayment().equals("maya")){
                newHolder.textViewPaymentDetails.setText(paymentHistoryList.get(position).getName() + "/" + paymentHistoryList.get(position).getMobileNumber());
                newHolder.textViewAmount.setText("P" + StringUtils.convertAmountToString(paymentHistoryList.get(position).getAmountRequested()));
                newHolder.imageViewMode.setImageResource(R.mipmap.maya);
                newHolder.imageViewModeOutline.setImageResource(R.drawable.maya_outline);
                // This mode is the only one drawn on the black background circle; every other
                // branch uses the white one.
                newHolder.imageViewMopBg.setImageResource(R.drawable.black_circle);
            } else if (paymentHistoryList.get(position).getModeOfPayment().equals("paypal")){
                newHolder.textViewAmount.setText("$" + StringUtils.convertAmountToString(paymentHistoryList.get(position).getAmountRequested()));
                newHolder.textViewPaymentDetails.setText(paymentHistoryList.get(position).getPaypalEmailAddress());
                newHolder.imageViewMode.setImageResource(R.mipmap.paypal);
                newHolder.imageViewModeOutline.setImageResource(R.drawable.paypal_outline);
                newHolder.imageViewMopBg.setImageResource(R.drawable.white_circle);
            } else {
                // Unrecognised codes show only the mobile number, with the "P" prefix and the load
                // images.
                newHolder.textViewAmount.setText("P" + StringUtils.convertAmountToString(paymentHistoryList.get(position).getAmountRequested()));
                newHolder.textViewPaymentDetails.setText(paymentHistoryList.get(position).getMobileNumber());
                newHolder.imageViewMode.setImageResource(R.mipmap.load);
                newHolder.imageViewModeOutline.setImageResource(R.drawable.load_outline);
                newHolder.imageViewMopBg.setImageResource(R.drawable.white_circle);
            }


            // The creation time, read as milliseconds, is formatted as abbreviated month, day,
            // year and 12-hour time. Unlike the earning history rows, every payment row gets a
            // date.
            String str = DateCalendar.convertMillisToDateFormat(paymentHistoryList.get(position).getCreateDate(), "MMM dd, yyyy hh:mm aa");

            newHolder.textViewDate.setText(str);
        } else if (holder instanceof FooterViewHolder) {
            final FooterViewHolder footerViewHolder = (FooterViewHolder) holder;

            // Position here equals the number of loaded entries. The button is hidden with no
            // entries, or once at least totalItems are loaded; for instance 10 loaded of 30 shows
            // it and 30 of 30 hides it. A single loaded entry still shows it, unlike the earning
            // history footer.
            if(position == 0 || position >= totalItems){
                footerViewHolder.buttonLoadMore.setVisibility(View.GONE);
            } else {
                footerViewHolder.buttonLoadMore.setVisibility(View.VISIBLE);
            }

            // Cleared on each bind, so a recycled footer does not keep a spinner from an earlier
            // click.
            footerViewHolder.progressBar.setVisibility(View.GONE);

            // Swaps the button for the spinner before calling the listener, so the request cannot
            // be triggered twice from the same footer until it is rebound.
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

        // A null list gives no rows at all, while any non-null list gets one extra slot for the
        // footer. Both non-null branches compute size plus one, so an empty list shows only the
        // footer.
        if(paymentHistoryList == null){
            return 0;
        }

        if(paymentHistoryList.size() == 0){
            return 1;
        } else {
            return paymentHistoryList.size()+1;
        }
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
    }
}
