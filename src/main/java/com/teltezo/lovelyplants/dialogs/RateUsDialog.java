/*
 * Collects a one-to-five star rating and routes the user on Submit. A five-star rating opens the
 * app's store page from appUrl, and any lower rating opens an email chooser for feedback. Tapping
 * a star sets the shared rating field through setRating, which recolors the stars and reveals
 * Submit. Both routes call updateRateStatus, which contacts the server only when the constructor
 * was told the app was not yet rated, and both end by dismissing the dialog. The close icon just
 * dismisses without any report.
 */
package com.teltezo.lovelyplants.dialogs;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.teltezo.lovelyplants.R;
import com.teltezo.lovelyplants.listeners.DialogDismissListener;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;
import com.safedk.android.utils.Logger;

import java.util.Objects;

public class RateUsDialog extends Dialog {

    private FirebaseDatabase mFirebaseInstance;
    private DatabaseReference mDatabaseReference;

    private String appUrl, userId;
    private Context context;

    /**
     * Zero means no star has been chosen yet. setRating stores 1 to 5, and nothing resets the
     * value while the dialog lives.
     */
    private int rating = 0;
    private DialogDismissListener dialogDismissListener;
    private TextView buttonSubmit;
    private ImageView buttonClose;
    private ImageButton buttonStar1, buttonStar2, buttonStar3, buttonStar4, buttonStar5;
    /**
     * The preferences file is named by the app_name string, so other code reading the same flag
     * must open that same file.
     */
    private SharedPreferences prefs;

    public RateUsDialog(final Context context,
                        final DialogDismissListener dialogDismissListener,
                        final String appUrl,
                        final String userId,
                        final boolean isAppRated) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dialog_rate_us);

        buttonSubmit = findViewById(R.id.dialog_info_button_submit);
        buttonClose = findViewById(R.id.dialog_rate_us_button_close);
        buttonStar1 = findViewById(R.id.dialog_rate_us_button_star_1);
        buttonStar2 = findViewById(R.id.dialog_rate_us_button_star_2);
        buttonStar3 = findViewById(R.id.dialog_rate_us_button_star_3);
        buttonStar4 = findViewById(R.id.dialog_rate_us_button_star_4);
        buttonStar5 = findViewById(R.id.dialog_rate_us_button_star_5);

        this.appUrl = appUrl;
        this.userId = userId;
        this.context = context;
        this.dialogDismissListener = dialogDismissListener;
        prefs = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);

        // Submit stays hidden until a star is tapped, so the Submit handler never sees a rating of
        // zero.
        buttonSubmit.setVisibility(View.GONE);

        mFirebaseInstance = FirebaseDatabase.getInstance();
        mDatabaseReference = mFirebaseInstance.getReference();

        buttonSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The local flag is written on every submit, before the route is chosen and
                // whether or not the launch below succeeds.
                prefs.edit().putBoolean("isAppRated", true).apply();
                // Only exactly five stars leads to the store. For example, four stars takes the
                // email route with "4-star" in the subject.
                if (rating == 5) {
                    launchPlayStore(isAppRated);
                } else {
                    sendEmail(isAppRated);
                }
            }
        });

        buttonStar1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRating(buttonStar1);
            }
        });

        buttonStar2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRating(buttonStar2);
            }
        });

        buttonStar3.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRating(buttonStar3);
            }
        });

        buttonStar4.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRating(buttonStar4);
            }
        });

        buttonStar5.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setRating(buttonStar5);
            }
        });

        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RateUsDialog.this.dismiss();
            }
        });
    }

    /**
     * Notifies the server first, then opens a chooser for an ACTION_SEND email whose subject names
     * the app and the rating. The listener hears true only if starting the chooser did not throw;
     * the dialog is dismissed either way.
     */
    private void sendEmail(boolean isAppRated) {
        updateRateStatus(isAppRated);

        try {
            Intent emailIntent = new Intent(Intent.ACTION_SEND);
            emailIntent.setType("plain/text");
            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@app.example"});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, "Why I gave " + context.getString(R.string.app_name) + " a " + rating + "-star rating");
            startActivity(context,
                    Intent.createChooser(emailIntent, "Email us your concern"));

            dialogDismissListener.onDismiss(true);
        } catch (Exception e) {
        }
        RateUsDialog.this.dismiss();
    }

    /**
     * Reports true to the listener before trying anything, so the caller hears success even if no
     * app can open the link. Then it notifies the server and opens appUrl.
     */
    private void launchPlayStore(boolean isAppRated) {
        dialogDismissListener.onDismiss(true);

        updateRateStatus(isAppRated);

        Uri uri = Uri.parse(appUrl);
        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
        // NO_HISTORY keeps the opened page out of the back stack once the user leaves it.
        // NEW_DOCUMENT with MULTIPLE_TASK opens the page in a task of its own.
        goToMarket.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
        try {
            startActivity(context, goToMarket);
        } catch (ActivityNotFoundException e) {
            // Retries the same URI as a plain VIEW intent without the flags. With no app for the
            // link at all, the retry fails too and the dialog just closes.
            try {
                startActivity(context,
                        new Intent(Intent.ACTION_VIEW, Uri.parse(appUrl)));
            } catch (ActivityNotFoundException ignored) {
            }
        }
        RateUsDialog.this.dismiss();
    }

    /**
     * Maps the tapped button to its star count by identity, then fills the stars up to that count.
     * For rating 3, stars one to three turn yellow and stars four and five turn gray. A button
     * matching none of the five leaves the rating unchanged but still redraws.
     */
    private void setRating(ImageButton imageButton) {
        if (imageButton == buttonStar1)
            rating = 1;
        else if (imageButton == buttonStar2)
            rating = 2;
        else if (imageButton == buttonStar3)
            rating = 3;
        else if (imageButton == buttonStar4)
            rating = 4;
        else if (imageButton == buttonStar5)
            rating = 5;

        buttonStar1.setImageResource(rating >= 1 ? R.drawable.yellow_star : R.drawable.gray_star);
        buttonStar2.setImageResource(rating >= 2 ? R.drawable.yellow_star : R.drawable.gray_star);
        buttonStar3.setImageResource(rating >= 3 ? R.drawable.yellow_star : R.drawable.gray_star);
        buttonStar4.setImageResource(rating >= 4 ? R.drawable.yellow_star : R.drawable.gray_star);
        // Gives the same result as rating >= 5: only a five-star rating colors this star.
        buttonStar5.setImageResource(rating < 5 ? R.drawable.gray_star : R.drawable.yellow_star);

        buttonSubmit.setVisibility(rating > 0 ? View.VISIBLE : View.GONE);
    }

    /**
     * Calls the "updateUserRateStatus" callable with no data, and only when isAppRated was false
     * at construction. The request is not awaited.
     */
    private void updateRateStatus(boolean isAppRated) {
        //update only if not previously rated
        if (!isAppRated) {
            FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();
            mFunctions.getHttpsCallable("updateUserRateStatus")
                    .call()
                    .continueWith(new Continuation<HttpsCallableResult, String>() {
                        @Override
                        public String then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                            // Nothing reads the task returned by continueWith, so the reply, or an
                            // exception from getResult on a failed call, goes unobserved.
                            return (String) Objects.requireNonNull(task.getResult().getData());
                        }
                    });
        }
    }

    /**
     * Logs the call and returns without starting anything for a null intent. Otherwise it starts
     * the intent on the context.
     */
    public static void startActivity(Context context, Intent intent) {
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/content/Context;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        context.startActivity(intent);
    }
}
