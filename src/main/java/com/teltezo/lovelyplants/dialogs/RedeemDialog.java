/*
 * Builds the payout dialog from a mode string, a point count and an amount. The mode decides the
 * currency sign, which fields show, and which fields proceed checks. Fields are filled from the
 * app_name preferences. Proceed checks the visible fields in a fixed order. It closes the dialog
 * only when all are filled, then passes the trimmed values to the listener. Close always reports
 * false. A mode other than gcash, maya, load or paypal hides every field, and proceed then
 * confirms with four empty strings.
 */
package com.teltezo.lovelyplants.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltezo.lovelyplants.R;
import com.teltezo.lovelyplants.listeners.RedeemDialogListener;
import com.teltezo.lovelyplants.utilities.StringUtils;

/**
 * Shows the amount chosen and asks the payout details its mode needs: gcash and maya an account
 * name and number, load a mobile number, paypal an email address. The fields start from the last
 * details that PaymentActivity stored in the app_name preferences.
 */
public class RedeemDialog extends Dialog {

    public RedeemDialog(Context context,
                        final String modeOfPayment,
                        int pointsEquivalent,
                        int amount,
                        final RedeemDialogListener redeemDialogListener) {
        super(context);
        // Called before setContentView, which is the order Android requires.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // The transparent window background lets the layout's own background be the only one
        // drawn.
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dialog_redeem);

        final ImageView close = findViewById(R.id.dialog_redeem_button_close);
        final TextView proceed = findViewById(R.id.dialog_redeem_button_proceed);
        final TextView textViewAmount = findViewById(R.id.dialog_redeem_textview_amount);
        final TextView textViewPoints = findViewById(R.id.dialog_redeem_textview_points);
        final EditText editTextAccountName = findViewById(R.id.dialog_redeem_edittext_account_name);
        final EditText editTextAccountNumber = findViewById(R.id.dialog_redeem_edittext_account_number);
        final EditText editTextMobileNumber = findViewById(R.id.dialog_redeem_edittext_mobile_number);
        final EditText editTextEmail = findViewById(R.id.dialog_redeem_edittext_email);

        // modeOfPayment must not be null, because equals is called on it. The comparison is
        // case-sensitive, so "GCash" matches none of the modes.
        final boolean isAccount = modeOfPayment.equals("gcash") || modeOfPayment.equals("maya");
        final boolean isLoad = modeOfPayment.equals("load");
        final boolean isPaypal = modeOfPayment.equals("paypal");

        // Paypal amounts get "$" and every other mode "P". For example, 1500 shows as "$1,500" for
        // paypal and "P1,500" for gcash.
        textViewAmount.setText((isPaypal ? "$" : "P") + StringUtils.formatStr(amount, "#,###"));
        // For example, 25000 points shows as "25,000 points".
        textViewPoints.setText(StringUtils.formatStr(pointsEquivalent, "#,###") + " points");

        editTextAccountName.setVisibility(isAccount ? View.VISIBLE : View.GONE);
        editTextAccountNumber.setVisibility(isAccount ? View.VISIBLE : View.GONE);
        editTextMobileNumber.setVisibility(isLoad ? View.VISIBLE : View.GONE);
        editTextEmail.setVisibility(isPaypal ? View.VISIBLE : View.GONE);

        // The same keys that PaymentActivity's send methods write.
        SharedPreferences prefs = context.getSharedPreferences(context.getString(R.string.app_name), Context.MODE_PRIVATE);
        // The key includes the mode, so gcash and maya each keep their own saved account, under
        // "gcashAccountName" and "mayaAccountName".
        editTextAccountName.setText(prefs.getString(modeOfPayment + "AccountName", ""));
        editTextAccountNumber.setText(prefs.getString(modeOfPayment + "AccountNumber", ""));
        // The mobile number and email keys do not depend on the mode. Hidden fields are filled
        // too, but proceed never reads them.
        editTextMobileNumber.setText(prefs.getString("mobileNumber", ""));
        editTextEmail.setText(prefs.getString("payPalEmailAddress", ""));

        proceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A field the mode hides always yields "", whatever it holds, so the listener gets
                // empty strings for those fields.
                String accountName = isAccount ? editTextAccountName.getText().toString().trim() : "";
                String accountNumber = isAccount ? editTextAccountNumber.getText().toString().trim() : "";
                String mobileNumber = isLoad ? editTextMobileNumber.getText().toString().trim() : "";
                String email = isPaypal ? editTextEmail.getText().toString().trim() : "";

                // A required field left empty gets an error and the dialog stays open.
                if (isAccount && accountName.isEmpty()) {
                    // Only the first missing field gets an error on each tap. For gcash with both
                    // fields empty, the name is flagged first and the number on the next tap.
                    editTextAccountName.setError("Enter the account name.");
                } else if (isAccount && accountNumber.isEmpty()) {
                    editTextAccountNumber.setError("Enter the account number.");
                } else if (isLoad && mobileNumber.isEmpty()) {
                    editTextMobileNumber.setError("Enter the mobile number.");
                } else if (isPaypal && email.isEmpty()) {
                    editTextEmail.setError("Enter the PayPal email address.");
                } else {
                    // The dialog is already dismissed when the listener runs.
                    RedeemDialog.this.dismiss();
                    redeemDialogListener.onDismiss(true, accountName, accountNumber, mobileNumber, email);
                }
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RedeemDialog.this.dismiss();
                // Anything typed is dropped: a close always reports four empty strings.
                redeemDialogListener.onDismiss(false, "", "", "", "");
            }
        });
    }
}
