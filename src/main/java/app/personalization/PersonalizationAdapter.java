/*
 * Lists BaseSection entries from an ItemSource as rows of icon and label, and launches the tapped
 * entry in the host activity. The constructor takes an initial snapshot so the item count is valid
 * before the adapter is attached. Once attached, the adapter listens to the repository, and each
 * change swaps in a fresh copy of the items and refreshes every row on the UI thread. Detaching
 * removes the listener.
 */
package app.personalization;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.solmetro.gd.widget.GDAppCompatTextView;
import com.solmetro.launcher.controller.ItemSource;

import repository.ItemRepository;

import resourceids.LayoutIds;
import resourceids.ViewIds;

import launcherutil.GdLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import app.launcher.sections.BaseSection;

/**
 * Lists the BaseSection items from the repository. Every repository change replaces the whole list
 * and rebinds all rows.
 */
public class PersonalizationAdapter extends RecyclerView.Adapter<PersonalizationAdapter.AppViewHolder>
        implements ItemSource.Listener<BaseSection> {
    /**
     * This list is replaced, never edited in place, because updateItems assigns a new copy; binds
     * therefore always read a complete snapshot.
     */
    private List<BaseSection> items;

    private Activity hostActivity;
    private ItemSource<BaseSection> repository;

    public PersonalizationAdapter(Activity hostActivity, ItemSource<BaseSection> repository) {
        this.hostActivity = hostActivity;
        this.repository = repository;
        this.items = new ArrayList<>(repository.getItems());
    }

    @SuppressLint("NotifyDataSetChanged")
    private void updateItems(Collection<BaseSection> items) {
        // Copied on the calling thread, so later changes to the caller's collection can't reach
        // the list that the UI thread installs.
        final List<BaseSection> copy = new ArrayList<>(items);
        // runOnUiThread runs at once on the UI thread and posts otherwise, so the swap and the
        // notification always happen together on that thread.
        hostActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                PersonalizationAdapter.this.items = copy;
                GdLogger.logWarningTagged(PersonalizationAdapter.class, "Personalization Service", "notifyDataSetChanged");
                notifyDataSetChanged();
            }
        });
    }

    private BaseSection getItem(int position) {
        return items.get(position);
    }

    @Override
    public void onBindViewHolder(@NonNull AppViewHolder holder, int position) {
        final BaseSection appEntry = items.get(position);
        holder.icon.setImageDrawable(appEntry.getIcon());
        holder.label.setText(appEntry.getLabel());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        // The id is the item's hashCode widened to long, so items with equal hash codes get equal
        // ids.
        return getItem(position).hashCode();
    }

    @Override
    public void onChanged(Collection<BaseSection> value) {
        updateItems(value);
    }

    @NonNull
    @Override
    public AppViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final View v = LayoutInflater.from(hostActivity).inflate(LayoutIds.PERSONALIZATION_ITEM, parent, false);
        final AppViewHolder holder = new AppViewHolder(v);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int position = holder.getAdapterPosition();
                // A holder that is being removed or awaits layout reports NO_POSITION, and the tap
                // is ignored rather than indexing with -1.
                if (position == RecyclerView.NO_POSITION) {
                    return;
                }
                BaseSection item = getItem(position);
                item.launch(hostActivity);
            }
        });
        return holder;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        repository.addListener(this);
        // Reloads after registering because the constructor's snapshot may be stale by the time
        // the view is attached.
        updateItems(repository.getItems());
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        repository.removeListener(this);
    }

    static class AppViewHolder extends RecyclerView.ViewHolder {
        private ImageView icon;
        private GDAppCompatTextView label;

        AppViewHolder(@NonNull View itemView) {
            super(itemView);
            icon = itemView.findViewById(ViewIds.APP_ICON);
            label = itemView.findViewById(ViewIds.APP_LABEL);
        }
    }
}
