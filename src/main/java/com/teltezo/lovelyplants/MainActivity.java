/*
 * Shows the app's main screen full-screen, with no title bar. The values sign-in passed are read
 * once, in onCreate, into fields. The redeem and invite buttons open their screens with every
 * extra passed on. The enter-code and rate-us buttons each build their dialog on every tap, size
 * it, then show it. When the intent has no extras, the string fields stay null and the points stay
 * 0, and the dialogs get those values.
 */
package com.teltezo.lovelyplants;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.teltezo.lovelyplants.dialogs.EnterSponsorCodeDialog;
import com.teltezo.lovelyplants.dialogs.RateUsDialog;
import com.teltezo.lovelyplants.listeners.DialogDismissListener;
import com.teltezo.lovelyplants.utilities.DialogUtils;

/**
 * Main screen that sign-in opens. It hands the values that sign-in read to the redeem and share
 * screens and to the invitation code and rating dialogs.
 */
public class MainActivity extends AppCompatActivity {

    /**
     * Set only from the launch extras in onCreate. Each dialog reads these fields when its button
     * is tapped.
     */
    private String userId;
    private String referralCode;
    private String appUrl;
    private int rewardUplinePoints;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android throws once content has been added to
        // the window.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);

        // The keys are the ones LoginActivity puts in its bundle.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // The default also applies when the key holds null, so a bundle from sign-in never
            // leaves these fields null.
            userId = extras.getString("userId", "");
            referralCode = extras.getString("referralCode", "");
            appUrl = extras.getString("appUrl", "");
            rewardUplinePoints = extras.getInt("rewardUplinePoints", 0);
        }

        findViewById(R.id.activity_main_button_redeem).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // PaymentActivity and ShareActivity read the same keys, so all extras are passed on.
                startActivity(new Intent(MainActivity.this, PaymentActivity.class).putExtras(getIntent()));
            }
        });

        findViewById(R.id.activity_main_button_invite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The extras are copied from the launch intent at each tap, so ShareActivity gets
                // the same keys PaymentActivity gets.
                startActivity(new Intent(MainActivity.this, ShareActivity.class).putExtras(getIntent()));
            }
        });

        findViewById(R.id.activity_main_button_enter_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dismiss result is ignored, so nothing on this screen changes after the
                // dialog closes.
                EnterSponsorCodeDialog dialog = new EnterSponsorCodeDialog(MainActivity.this, new DialogDismissListener() {
                    @Override
                    public void onDismiss(boolean isConfirmed) {
                    }
                }, rewardUplinePoints, referralCode);
                // DialogUtils sets the window to 90% of the screen width before it shows, for
                // example 972 of 1080 pixels.
                new DialogUtils().resizeDialog(MainActivity.this, dialog);
                dialog.show();
            }
        });

        findViewById(R.id.activity_main_button_rate_us).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // LoginActivity and RateUsDialog keep the rated flag in the app_name preferences.
                boolean isAppRated = getSharedPreferences(getString(R.string.app_name), MODE_PRIVATE)
                        .getBoolean("isAppRated", false);
                RateUsDialog dialog = new RateUsDialog(MainActivity.this, new DialogDismissListener() {
                    @Override
                    public void onDismiss(boolean isConfirmed) {
                    }
                }, appUrl, userId, isAppRated);
                new DialogUtils().resizeDialog(MainActivity.this, dialog);
                dialog.show();
            }
        });
    }
}
