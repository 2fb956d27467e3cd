/*
 * Shows a yes/no question with a caller-supplied message and reports the choice to an optional
 * DialogDismissListener. Yes reports true, while No and the close icon report false; each button
 * dismisses first and then reports.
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

public class ConfirmationDialog extends Dialog {

    public ConfirmationDialog(Context context,
                              String message,
                              final boolean cancelable,
                              final DialogDismissListener dialogDismissListener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dialog_confirmation);
        // One flag drives both the back key and taps outside the window. A cancel made that way
        // closes the dialog without calling the listener, since only the three buttons report.
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);

        final ImageView close = findViewById(R.id.dialog_confirmation_button_close);
        final TextView yes = findViewById(R.id.dialog_confirmation_button_yes);
        final TextView no = findViewById(R.id.dialog_confirmation_button_no);
        final TextView messageTextView = findViewById(R.id.dialog_confirmation_message);

        // The message is set once here; the dialog offers no way to change it after construction.
        messageTextView.setText(message);

        yes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfirmationDialog.this.dismiss();
                if (dialogDismissListener != null)
                    dialogDismissListener.onDismiss(true);
            }
        });

        no.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfirmationDialog.this.dismiss();
                if (dialogDismissListener != null)
                    dialogDismissListener.onDismiss(false);
            }
        });

        // The close icon is handled the same as No, so a caller cannot tell the two apart.
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfirmationDialog.this.dismiss();
                if (dialogDismissListener != null)
                    dialogDismissListener.onDismiss(false);
            }
        });
    }
}
