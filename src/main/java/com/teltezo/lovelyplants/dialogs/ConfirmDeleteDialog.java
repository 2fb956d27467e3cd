/*
 * Asks the user to confirm a deletion by typing a fixed word, and reports the outcome through a
 * DialogDismissListener. The Delete button checks the typed text and, on a match, closes the
 * dialog and reports true. Cancel and the close icon close it and report false. Each report
 * happens after dismiss, and a null listener just skips the report.
 */
package com.teltezo.lovelyplants.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.teltezo.lovelyplants.R;
import com.teltezo.lovelyplants.listeners.DialogDismissListener;

import java.util.Objects;

public class ConfirmDeleteDialog extends Dialog {

    /**
     * The match is exact and case-sensitive: "Delete", or "delete " with a trailing space, fails
     * and leaves the dialog open.
     */
    private final static String DELETE = "delete";

    public ConfirmDeleteDialog(final Context mContext, final DialogDismissListener dialogDismissListener) {
        super(mContext);
        // Window features must be requested before setContentView, so this order is required. The
        // transparent background lets the layout draw its own shape instead of the default dialog
        // frame.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Objects.requireNonNull(getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dialog_confirm_delete);

        final ImageView close = findViewById(R.id.dialog_confirm_delete_button_close);
        final TextView delete = findViewById(R.id.dialog_confirm_delete_button_delete);
        final TextView cancel = findViewById(R.id.dialog_confirm_delete_button_cancel);
        final EditText editTextAnswer = findViewById(R.id.dialog_confirm_delete_edittext_answer);

        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (editTextAnswer.getText().toString().equals(DELETE)) {
                    ConfirmDeleteDialog.this.dismiss();
                    if (dialogDismissListener != null)
                        dialogDismissListener.onDismiss(true);
                } else {
                    // On a mismatch nothing is reported to the listener, so the caller hears
                    // nothing until a later tap closes the dialog.
                    Toast.makeText(mContext, "Type 'delete' to proceed.", Toast.LENGTH_LONG).show();
                }
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfirmDeleteDialog.this.dismiss();
                if (dialogDismissListener != null)
                    dialogDismissListener.onDismiss(false);
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ConfirmDeleteDialog.this.dismiss();
                if (dialogDismissListener != null)
                    dialogDismissListener.onDismiss(false);
            }
        });
    }
}
