/*
 * Offers two ways to earn gems and reports the choice to a PurchaseGemsDialogListener as a number:
 * 2 for watching an ad and 1 for doing tasks. Watching an ad is gated by a cooldown in
 * milliseconds. While the cooldown runs, a CountDownTimer shows the seconds left; when it
 * finishes, it sets isAdAvailable so the next tap goes through.
 */
package com.teltezo.lovelyplants.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.CountDownTimer;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltezo.lovelyplants.R;
import com.teltezo.lovelyplants.listeners.PurchaseGemsDialogListener;

public class PurchaseGemsDialog extends Dialog {

    /**
     * Starts true only when the cooldown is zero or negative; otherwise the timer's onFinish sets
     * it.
     */
    boolean isAdAvailable;

    public PurchaseGemsDialog(final Context mContext,
                              long adCooldown,
                              final PurchaseGemsDialogListener purchaseGemsDialogListener) {
        super(mContext);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dialog_purchase_gems);

        final ImageView close = findViewById(R.id.dialog_purchase_gems_button_close);
        final RelativeLayout watchAdLayout = findViewById(R.id.dialog_purchase_gems_relativelayout_watch_ad);
        RelativeLayout doTasksLayout = findViewById(R.id.dialog_purchase_gems_relativelayout_do_tasks);
        final TextView timer = findViewById(R.id.dialog_purchase_gems_textview_timer);

        isAdAvailable = adCooldown <= 0;

        timer.setVisibility(isAdAvailable ? View.INVISIBLE : View.VISIBLE);

        watchAdLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //watch ad
                if (isAdAvailable) {
                    // The listener is called before dismiss, and there is no null check, so it
                    // must be non-null.
                    purchaseGemsDialogListener.onDismiss(2);

                    //dismiss dialog
                    PurchaseGemsDialog.this.dismiss();
                } else {
                    Toast.makeText(mContext, "Ad not yet available", Toast.LENGTH_SHORT).show();
                }
            }
        });

        // Doing tasks reports 1 but leaves this dialog open, so closing it is left to the listener
        // or the user.
        doTasksLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //do tasks
                purchaseGemsDialogListener.onDismiss(1);
            }
        });

        //close dialog
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PurchaseGemsDialog.this.dismiss();
            }
        });


        if (adCooldown > 0) {
            new CountDownTimer(adCooldown, 1000) {
                @Override
                public void onTick(long millisUntilFinished) {
                    // Integer division truncates, so 12500 ms left shows "Ad available in 12s";
                    // ticks arrive about once every 1000 ms.
                    timer.setText("Ad available in " + millisUntilFinished / 1000 + "s");
                }

                @Override
                public void onFinish() {
                    isAdAvailable = true;
                    timer.setVisibility(View.INVISIBLE);
                }
            }.start();
        }
    }
}
