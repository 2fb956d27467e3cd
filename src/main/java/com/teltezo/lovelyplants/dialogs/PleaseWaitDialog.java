package com.teltezo.lovelyplants.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.Window;

import com.teltezo.lovelyplants.R;

/**
 * A wait spinner shown while a request runs. The user cannot cancel it; its owner dismisses it.
 */
public class PleaseWaitDialog extends Dialog {

    public PleaseWaitDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dialog_please_wait);
        setCancelable(false);
        setCanceledOnTouchOutside(false);
    }
}
