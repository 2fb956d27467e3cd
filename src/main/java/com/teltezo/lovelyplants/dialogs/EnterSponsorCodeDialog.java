/*
 * Lets the user redeem an invitation code for points through a server-side callable function.
 * Proceed validates the typed code locally, then checkReferralCode shows a wait dialog and calls
 * the function. In its continuation it hides the wait dialog and then either closes this dialog
 * and shows an InfoDialog with the points, or shows the server's message as a toast. The close
 * icon reports false to the listener, while a successful redemption does not call the listener at
 * all.
 */
package com.teltezo.lovelyplants.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.teltezo.lovelyplants.R;
import com.teltezo.lovelyplants.listeners.DialogDismissListener;
import com.teltezo.lovelyplants.utilities.DialogUtils;
import com.teltezo.lovelyplants.utilities.StringUtils;
import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.functions.FirebaseFunctions;
import com.google.firebase.functions.HttpsCallableResult;

import java.util.HashMap;
import java.util.Map;

public class EnterSponsorCodeDialog extends Dialog {

    private FirebaseDatabase mFirebaseInstance;
    private DatabaseReference mDatabaseReference;
    private Context context;
    /**
     * Holds the most recent wait dialog, created by showProgressBar and closed by hideProgressBar;
     * each call to showProgressBar replaces it.
     */
    private PleaseWaitDialog pleaseWaitDialog;

    public EnterSponsorCodeDialog(Context context,
                                  final DialogDismissListener dialogDismissListener,
                                  final int sponsorCodePoints,
                                  final String referralCode) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dialog_enter_sponsor_code);

        this.context = context;
        mFirebaseInstance = FirebaseDatabase.getInstance();
        mDatabaseReference = mFirebaseInstance.getReference();

        final EditText editTextSponsorCode = findViewById(R.id.dialog_enter_sponsor_code_edittext_code);
        final TextView proceed = findViewById(R.id.dialog_enter_sponsor_code_button_proceed);
        final ImageView close = findViewById(R.id.dialog_enter_sponsor_code_button_close);
        final TextView message = findViewById(R.id.dialog_enter_sponsor_code_message);

        editTextSponsorCode.requestFocus();
        // Focusing the field and forcing the soft input state to always visible opens the keyboard
        // as soon as the dialog shows.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        message.setText("Enter invitation code to get " + StringUtils.formatStr(sponsorCodePoints, "#,###") + " points.");
        proceed.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Uppercasing happens before both checks, so "abc123" is checked and sent as
                // "ABC123".
                String sponsorCode = editTextSponsorCode.getText().toString().toUpperCase();
                // Only lengths below six are rejected here; the error shows on the field and no
                // request is made.
                if (sponsorCode.length() < 6) {
                    editTextSponsorCode.setError("Code must be 6 characters.");
                } else if (sponsorCode.equals(referralCode)) {
                    editTextSponsorCode.setError("This is your referral code.");
                } else {
                    checkReferralCode(sponsorCode, sponsorCodePoints);
                }
            }
        });
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is called here without a null check, so callers must pass one. It
                // is notified before the dialog is dismissed.
                dialogDismissListener.onDismiss(false);
                EnterSponsorCodeDialog.this.dismiss();
            }
        });
    }

    /**
     * Sends the code under the key "referralCode" to the "createUpline" callable. The server's
     * string reply decides the outcome, and only exactly "Ok" counts as success.
     */
    private void checkReferralCode(String sponsorCode, int sponsorCodePoints) {
        showProgressBar();
        FirebaseFunctions mFunctions = FirebaseFunctions.getInstance();
        Map<String, Object> data = new HashMap<>();
        data.put("referralCode", sponsorCode);
        mFunctions.getHttpsCallable("createUpline")
                .call(data)
                .continueWith(new Continuation<HttpsCallableResult, String>() {
                    @Override
                    public String then(@NonNull Task<HttpsCallableResult> task) throws Exception {
                        // A failed call (no network, a server error) is shown like a refusal.
                        String result = task.isSuccessful() ? (String) task.getResult().getData()
                                : task.getException().getMessage();
                        // continueWith without an executor runs on the main thread, which is why
                        // dialogs and toasts can be touched here.
                        hideProgressBar();
                        if ("Ok".equals(result)) {
                            EnterSponsorCodeDialog.this.dismiss();
                            // The text is built from the points passed to the constructor, not
                            // from the server reply.
                            String message = "You received " + StringUtils.formatStr(sponsorCodePoints, "#,###") + " points!";
                            InfoDialog infoDialog = new InfoDialog(context,
                                    message,
                                    true,
                                    null);
                            // The InfoDialog is cancelable and has no listener, so closing it
                            // triggers nothing further.
                            new DialogUtils().resizeDialog(context, infoDialog);
                            infoDialog.show();
                        } else {
                            Toast.makeText(context, result, Toast.LENGTH_SHORT).show();
                        }
                        return result;
                    }
                });
    }

    private void showProgressBar() {
        pleaseWaitDialog = new PleaseWaitDialog(context);
        pleaseWaitDialog.show();
    }

    private void hideProgressBar() {
        // The null check covers a hide before any show, and isShowing avoids dismissing a dialog
        // that is already closed.
        if (pleaseWaitDialog != null && pleaseWaitDialog.isShowing()) {
            pleaseWaitDialog.dismiss();
        }
    }
}
