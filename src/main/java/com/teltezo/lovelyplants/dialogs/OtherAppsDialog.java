/*
 * Lists the given OtherApps entries in a RecyclerView and offers OK and close buttons that both
 * just dismiss the dialog. No listener is involved, so the caller is not told how the dialog was
 * closed. What happens when an entry is used is left to OtherAppsAdapter.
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

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.teltezo.lovelyplants.R;
import com.teltezo.lovelyplants.adapters.OtherAppsAdapter;
import com.teltezo.lovelyplants.models.OtherApps;

import java.util.List;

public class OtherAppsDialog extends Dialog {

    public OtherAppsDialog(Context context, List<OtherApps> appsData) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setContentView(R.layout.dialog_other_apps);

        final TextView ok = findViewById(R.id.dialog_other_apps_button_ok);
        final ImageView close = findViewById(R.id.dialog_other_apps_button_close);
        RecyclerView recyclerView = findViewById(R.id.dialog_other_apps_recyclerview);
        // The adapter gets the context and the list as passed in. A LinearLayoutManager, vertical
        // by default, stacks the rows.
        OtherAppsAdapter otherAppsAdapter = new OtherAppsAdapter(context, appsData);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(otherAppsAdapter);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OtherAppsDialog.this.dismiss();
            }
        });

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OtherAppsDialog.this.dismiss();
            }
        });
    }
}
