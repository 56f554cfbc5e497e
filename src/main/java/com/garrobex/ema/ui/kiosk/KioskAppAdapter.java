/*
 * Shows kiosk app entries as grid cells, each with an icon and a label, and passes a tap on a cell
 * to the listener given at construction. The adapter keeps its own list. The constructor fills it,
 * and setApps replaces it wholly and redraws every cell. onCreateViewHolder inflates one cell
 * layout per holder. onBindViewHolder fills that cell from the entry at its position and rebinds
 * the click handler, so a recycled holder always reports the entry it now shows.
 */
package com.garrobex.ema.ui.kiosk;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garrobex.ema.uiservicecontract.kioskdata.KioskAppDetails;
import com.brarovia.mobilefusion.client.R;

import java.util.ArrayList;
import java.util.List;

public class KioskAppAdapter extends RecyclerView.Adapter<KioskAppAdapter.AppViewHolder> {

    /**
     * Entries are added into this list, so the caller's list object is never kept and later
     * changes to it do not reach the grid until setApps is called.
     */
    private final List<KioskAppDetails> apps = new ArrayList<>();
    private final OnAppClickListener listener;

    KioskAppAdapter(@NonNull List<KioskAppDetails> apps, @NonNull OnAppClickListener listener) {
        this.apps.addAll(apps);
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return apps.size();
    }


    /**
     * The whole list may differ after a call, so every cell is redrawn and no per-item diff is
     * computed.
     */
    @SuppressLint("NotifyDataSetChanged")
    void setApps(List<KioskAppDetails> apps) {
        this.apps.clear();
        this.apps.addAll(apps);
        this.notifyDataSetChanged();
    }

    @NonNull
    @Override
    public AppViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.app_grid_item, parent, false);
        return new AppViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull AppViewHolder viewHolder, int position) {
        final KioskAppDetails app = apps.get(position);
        viewHolder.iconView.setImageBitmap(app.getIcon());
        viewHolder.nameView.setText(app.getLabel());
        viewHolder.setClickListener(app, listener);
    }


    static class AppViewHolder extends RecyclerView.ViewHolder {
        final ImageView iconView;
        final TextView nameView;


        AppViewHolder(@NonNull View view) {
            super(view);
            iconView = view.findViewById(R.id.app_icon);
            // The name view id comes from this app's R.
            nameView = view.findViewById(R.id.app_name);
        }

        private static void dispatchClick(OnAppClickListener listener, KioskAppDetails app, View v) {
            listener.onAppClicked(app);
        }


        void setClickListener(KioskAppDetails app, OnAppClickListener listener) {
            // The lambda captures this entry, and each bind replaces the handler set for the entry
            // the holder showed before.
            itemView.setOnClickListener(v -> dispatchClick(listener, app, v));
        }
    }

    public interface OnAppClickListener {
        void onAppClicked(@NonNull KioskAppDetails app);


    }


}
