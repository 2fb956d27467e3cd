package com.teltezo.lovelyplants.utilities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.WindowManager;

public class DialogUtils {

    /**
     * Sets the dialog to 90% of the screen width.
     */
    public void resizeDialog(Context context, Dialog dialog) {
        int width = (int) (context.getResources().getDisplayMetrics().widthPixels * 0.90);
        dialog.getWindow().setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Dismisses the dialog only while its activity is neither finishing nor destroyed, because
     * dismissing a dialog whose window is going away can throw.
     */
    public void dismissDialog(Dialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            Context context = ((ContextWrapper) dialog.getContext()).getBaseContext();
            if (!(context instanceof Activity)
                    || (!((Activity) context).isFinishing() && !((Activity) context).isDestroyed())) {
                try {
                    dialog.dismiss();
                } catch (final Exception ignored) {
                }
            }
        }
    }
}
