/*
 * Builds a referral sharing screen from values passed in the launching intent. It shows the
 * referral code and a terms text, and composes one invitation message that the copy and invite
 * buttons both use. Data flows one way: from the extras into fields in initialize, and from there
 * into the texts and the click listeners, which capture the message once. The view-referrals
 * button forwards only the user id to ReferralActivity.
 */
package com.teltezo.lovelyplants;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.teltezo.lovelyplants.utilities.StringUtils;

public class ShareActivity extends AppCompatActivity {

    private String userId;
    private String referralCode;
    /**
     * These int values come from the extras, each defaulting to 0; isReferAndEarnAvailable acts as
     * a flag where only 1 enables the detailed terms.
     */
    private int rewardUplinePoints;
    private int isReferAndEarnAvailable;
    private int referAndEarnPoints;
    private int referAndEarnAddPoints;
    private int referAndEarnFirstMinReq;
    private String appUrl;
    private TextView buttonInvite, buttonCopy, buttonViewReferrals, textViewMessage, textViewCode;
    ClipboardManager clipboardManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_share);

        textViewMessage = findViewById(R.id.activity_share_textview_message);
        textViewCode = findViewById(R.id.activity_share_textview_code);
        buttonInvite = findViewById(R.id.activity_share_button_invite);
        buttonCopy = findViewById(R.id.activity_share_button_copy);
        buttonViewReferrals = findViewById(R.id.activity_share_button_view_referrals);

        // initialize writes to the views, so it must run after the findViewById lookups above.
        initialize();
    }

    private void initialize() {
        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);

        Bundle extras = getIntent().getExtras();
        // When there are no extras the string fields stay null and the ints stay 0.
        if (extras != null) {
            userId = extras.getString("userId", "");
            referralCode = extras.getString("referralCode", "");
            appUrl = extras.getString("appUrl", "");
            rewardUplinePoints = extras.getInt("rewardUplinePoints", 0);
            isReferAndEarnAvailable = extras.getInt("isReferAndEarnAvailable", 0);
            referAndEarnPoints = extras.getInt("referAndEarnPoints", 0);
            referAndEarnAddPoints = extras.getInt("referAndEarnAddPoints", 0);
            referAndEarnFirstMinReq = extras.getInt("referAndEarnFirstMinReq", 0);
        }

        textViewCode.setText(referralCode);
        // Any flag value other than 1 selects the short text; the 20% figure is fixed wording, not
        // read from the extras.
        String referralTerms = (isReferAndEarnAvailable == 1) ?
            "Refer your friends and get " + StringUtils.formatStr(referAndEarnPoints, "#,###") + " points immediately and additional " + StringUtils.formatStr(referAndEarnAddPoints, "#,###") + " points when your friends earn their first " + StringUtils.formatStr(referAndEarnFirstMinReq, "#,###") + " points from completing offers after entering your code. You will also get 20% commission for every task completed by your friends." :
            "You will get 20% commission for every task completed by your referral.";
        textViewMessage.setText(referralTerms);
        // Built once and marked final so the click listeners can capture it; it includes appUrl
        // even when that is empty.
        final String invitationMessage = "I'm earning real cash from "+ getString(R.string.app_name) +", the HIGH PAYING Reward App! You can also earn money by entering my invitation code " + referralCode + " to get free " + StringUtils.formatStr(rewardUplinePoints, "#,###") + " points.\n\nDownload "+ getString(R.string.app_name) +" now to earn big rewards! " + appUrl;

        buttonViewReferrals.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(ShareActivity.this, ReferralActivity.class);
                Bundle bundle = new Bundle();
                // Only userId is passed, under the same key ReferralActivity reads it from.
                bundle.putString("userId", userId);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        buttonCopy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The whole invitation message, not just the code, is placed on the clipboard.
                ClipData clipData = ClipData.newPlainText("text", invitationMessage);
                clipboardManager.setPrimaryClip(clipData);
                Toast.makeText(ShareActivity.this, "Invitation code copied to clipboard", Toast.LENGTH_SHORT).show();
            }
        });

        buttonInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an empty appUrl the invite button does nothing and shows no message.
                if (!appUrl.isEmpty()) {
                    Intent shareIntent = new Intent(Intent.ACTION_SEND);
                    shareIntent.setType("text/plain");
                    shareIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                    shareIntent.putExtra(Intent.EXTRA_TEXT, invitationMessage);
                    // The chooser title shows the referral code, while the shared text is the full
                    // invitation message.
                    startActivity(Intent.createChooser(shareIntent, "My Referral Code: " + referralCode));
                }
            }
        });
    }
}
