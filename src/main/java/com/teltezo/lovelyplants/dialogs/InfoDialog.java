/*
 * Shows a message with an OK button and a close icon; both dismiss the dialog and report true to
 * an optional DialogDismissListener. The cancelable flag controls closing by the back key or an
 * outside tap, which ends the dialog without any report.
 */
package com.teltezo.lovelyplants.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.teltezo.lovelyplants.R;
import com.teltezo.lovelyplants.listeners.DialogDismissListener;

public class InfoDialog extends Dialog {

    public InfoDialog(Context context,
                      String message,
                      boolean cancelable,
                      final DialogDismissListener dialogDismissListener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dialog_info);
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);

        final TextView ok = findViewById(R.id.dialog_info_button_ok);
        final ImageView close = findViewById(R.id.dialog_info_button_close);
        final TextView messageTextView = findViewById(R.id.dialog_info_message);

        // The message is shown exactly as passed, with no formatting applied here.
        messageTextView.setText(message);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InfoDialog.this.dismiss();
                if (dialogDismissListener != null)
                    dialogDismissListener.onDismiss(true);
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InfoDialog.this.dismiss();
                // Unlike ConfirmationDialog, the close icon also reports true. The listener
                // therefore learns only that a button closed the dialog, not which one.
                if (dialogDismissListener != null)
                    dialogDismissListener.onDismiss(true);
            }
        });
    }
}
