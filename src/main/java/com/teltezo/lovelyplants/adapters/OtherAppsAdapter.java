/*
 * Shows one row per OtherApps entry. Each row is inflated from viewgroup_other_apps and shows the
 * entry's name. The list is kept by reference, so the row count follows its current size. A tap
 * fires an ACTION_VIEW intent for the entry's appUrl through the context given to the constructor.
 */
package com.teltezo.lovelyplants.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltezo.lovelyplants.R;
import com.teltezo.lovelyplants.models.OtherApps;

import java.util.List;

/**
 * Lists other apps by name. A tap opens the app's store link.
 */
public class OtherAppsAdapter extends RecyclerView.Adapter<OtherAppsAdapter.ItemViewHolder> {

    private Context mContext;
    private List<OtherApps> otherAppsList;

    public OtherAppsAdapter(Context mContext, List<OtherApps> otherAppsList) {
        this.mContext = mContext;
        this.otherAppsList = otherAppsList;
    }

    public static class ItemViewHolder extends RecyclerView.ViewHolder {

        TextView textViewName;

        ItemViewHolder(View itemView) {
            super(itemView);
            textViewName = itemView.findViewById(R.id.viewgroup_other_apps_name);
        }
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row to the list itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewgroup_other_apps, parent, false);
        return new ItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, final int position) {
        holder.textViewName.setText(otherAppsList.get(position).getName());
        // The listener is set again on every bind, so a recycled row opens the link for the
        // position it now shows, not the one it first showed.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The entry is looked up again at tap time, using the position captured at bind.
                mContext.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(otherAppsList.get(position).getAppUrl())));
            }
        });
    }

    @Override
    public int getItemCount() {
        return otherAppsList.size();
    }
}
