/*
 * Shows a filtered list of SectionedItem entries from an ItemSource as a grid of icon cells, with
 * tap, long-press drag and empty-state callbacks. While the adapter is attached to a RecyclerView
 * it listens to the source, and every change or filter update rebuilds the apps list through
 * applyItems. applyItems reports emptiness at once and swaps the list on the main thread. Reorders
 * and removals go the other way: moveItem and removeItem only send notifications, and dataObserver
 * applies them to apps, so apps and the views stay in step without a full refresh. A long-press
 * starts a drag only in MOVE_OUTSIDE mode and records the dragged position.
 */
package app.personalization;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.solmetro.launcher.storage.LauncherStorage;
import com.solmetro.launcher.controller.ItemSource;
import com.solmetro.launcher.panel.PanelAction;
import com.solmetro.launcher.ui.view.AppsTitleTextView;

import views.AlphaStateDrawable;

import resourceids.DimenIds;
import resourceids.DrawableIds;
import resourceids.LayoutIds;
import resourceids.ViewIds;

import launcherutil.CollectionUtils;
import launcherutil.GdLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

import webapps.WebAppsResponse;

import filters.Filter2;

import dragdrop.DragMarker;

import app.launcher.sections.BaseSection;

import listitems.SectionedItem;

/**
 * Grid of SectionedItem entries from an ItemController, optionally filtered, with click, long-click drag
 * and empty-state callbacks.
 */
public class AppsAdapter extends RecyclerView.Adapter<AppsAdapter.ItemViewHolder> implements ItemSource.Listener<SectionedItem>, ReorderableAdapter {

    private static final Class<AppsAdapter> LOG_TAG = AppsAdapter.class;
    /**
     * When true, every bound cell hides its title and has its header's top margin set to zero.
     */
    private final boolean hideLabels;

    /**
     * Current backing list. applyItems replaces it wholesale, dataObserver edits it in place, and
     * getApps hands it out live.
     */
    private List<SectionedItem> apps = new ArrayList<>();
    private ItemSource<SectionedItem> repository;

    private @Nullable View.OnDragListener dragListener;
    private @Nullable ActionListener listener;
    private @Nullable EmptyStateListener emptyStateListener;
    private @Nullable Filter2<SectionedItem> filter;

    private Context context;
    /**
     * Adapter position captured at the last drag start. A long-press outside MOVE_OUTSIDE leaves
     * the old value, and it may be RecyclerView.NO_POSITION if the holder had no position at that
     * moment.
     */
    private int draggedPosition;
    /**
     * Cell width applied in onCreateViewHolder. The default -1 equals
     * ViewGroup.LayoutParams.MATCH_PARENT, so until setItemWidth runs each new cell fills the
     * parent's width.
     */
    private int itemWidth = -1;

    /**
     * Passed to the empty-state listener and checked on long-press; only MOVE_OUTSIDE starts a
     * drag.
     */
    private PanelAction dragMode = PanelAction.MOVE_OUTSIDE;

    // Keeps the local list in sync with structural changes reported to the adapter
    private RecyclerView.AdapterDataObserver dataObserver = new RecyclerView.AdapterDataObserver() {
        @Override
        public void onItemRangeRemoved(int positionStart, int itemCount) {
            // Drops the element at positionStart, matching the single-item notifications that
            // removeItem sends. Without this, getItemCount would keep counting the removed item.
            getApps().remove(positionStart);
        }

        @Override
        public void onItemRangeMoved(int fromPosition, int toPosition, int itemCount) {
            // Moves the element in apps to match the notified move, so later binds by position
            // read the reordered list.
            CollectionUtils.moveElement(getApps(), fromPosition, toPosition);
        }
    };

    /**
     * The repository listener and data observer are registered in onAttachedToRecyclerView, not
     * here.
     */
    public AppsAdapter(Context context, ItemSource<SectionedItem> repository, View.OnDragListener dragListener, boolean hideLabels) {
        this.context = context;
        this.repository = repository;
        this.dragListener = dragListener;
        this.hideLabels = hideLabels;
    }

    public void setActionListener(@Nullable ActionListener listener) {
        this.listener = listener;
    }

    public void setEmptyStateListener(@Nullable EmptyStateListener emptyStateListener) {
        this.emptyStateListener = emptyStateListener;
    }

    public void setLongClickListener(@Nullable View.OnLongClickListener listener) {
    }

    public void setDragMarker(@Nullable DragMarker marker) {
    }

    @Override
    public void moveItem(int fromPosition, int toPosition) {
        // Sends only the notification; dataObserver performs the actual move on apps.
        notifyItemMoved(fromPosition, toPosition);
    }

    /**
     * Like moveItem, apps loses the item through dataObserver when this notification fires.
     */
    @Override
    public void removeItem(int position) {
        notifyItemRemoved(position);
    }

    public void setFilter(@Nullable Filter2<SectionedItem> filter) {
        this.filter = filter;
        // Re-reads the full repository contents, so items passed earlier to setApps are replaced
        // by the filtered repository items.
        applyItems(repository.getItems());
    }

    @SuppressLint("NotifyDataSetChanged")
    private void applyItems(Collection<SectionedItem> items) {
        // Copies the filtered result, so later edits by dataObserver never touch the caller's or
        // the filter's collection.
        final List<SectionedItem> newItems = new ArrayList<>(applyFilter(items));

        // The empty state is reported right away, before the refresh has rebound the views.
        if (emptyStateListener != null)
            emptyStateListener.onEmptyStateChanged(dragMode, newItems.isEmpty());
        // On the main thread the list is swapped and notified at once, so callers read the new
        // list right after; other threads post both to the main looper.
        Runnable refresh = new Runnable() {
            @Override
            public void run() {
                GdLogger.logWarningTagged(LOG_TAG, "Personalization Service", "notifyDataSetChanged");
                apps = newItems;
                notifyDataSetChanged();
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            refresh.run();
        } else {
            new Handler(Looper.getMainLooper()).post(refresh);
        }

    }

    private Collection<SectionedItem> applyFilter(Collection<SectionedItem> items) {
        // A null filter passes the items through unchanged; applyItems still copies them.
        return filter == null ? items : filter.filter(items);
    }

    @Override
    public int getItemCount() {
        return getApps().size();
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public void onBindViewHolder(@NonNull ItemViewHolder holder, int position) {
        // appEntry is captured by the click listener below, so a tap reports the item bound at
        // this moment.
        final BaseSection appEntry = getApps().get(position).getItem();

        Drawable iconDrawable = appEntry.getIcon();
        if (iconDrawable == null) iconDrawable = ContextCompat.getDrawable(context, DrawableIds.PLACEHOLDER);
        // A fresh, mutated drawable made from the constant state gives this cell its own copy, so
        // alpha changes from AlphaStateDrawable don't reach other views that share the source
        // icon. requireNonNull throws if the drawable has no constant state.
        Drawable icon = Objects.requireNonNull(iconDrawable.getConstantState()).newDrawable().mutate();

        // Both integer resources are passed to AlphaStateDrawable together with the icon.
        int width = context.getResources().getInteger(DimenIds.pressedAlpha);
        int height = context.getResources().getInteger(DimenIds.normalAlpha);
        holder.iconView.setImageDrawable(new AlphaStateDrawable(icon, width, height, true));

        if (hideLabels) {
            holder.titleView.setVisibility(View.GONE);
            // Because hideLabels is final, every cell of one adapter takes the same branch, so a
            // recycled cell never needs its margin restored.
            ViewGroup.MarginLayoutParams headerLp = (ViewGroup.MarginLayoutParams) holder.itemView.findViewById(ViewIds.HEADER).getLayoutParams();
            headerLp.topMargin = 0;
            holder.itemView.findViewById(ViewIds.HEADER).setLayoutParams(headerLp);
        } else {
            holder.titleView.setText(appEntry.getLabel());
        }
        
        // The overlay needs all three conditions: the package name equals this literal,
        // loadIndex() is above zero, and the stored preference resolves to ACCESS or UEM.
        boolean isPlaceholder = "bbappStore".equals(appEntry.getPackageName());
        // The stored preference is turned into an AppStoreType by ordinal, then resolved again
        // through its name before the comparison.
        String resolvedSourceName = WebAppsResponse.AppStoreType.fromOrdinal(LauncherStorage.loadPreference()).name();
        WebAppsResponse.AppStoreType resolvedSource = WebAppsResponse.AppStoreType.fromName(resolvedSourceName);
        boolean setOverlay = isPlaceholder && LauncherStorage.loadIndex() > 0
                && (resolvedSource == WebAppsResponse.AppStoreType.ACCESS
                || resolvedSource == WebAppsResponse.AppStoreType.UEM);
        holder.overlay.setVisibility(setOverlay ? View.VISIBLE : View.GONE);

        holder.itemContainer.setContentDescription(appEntry.getLabel());
        // Tag and id both carry the bound position, which the shared drag listener can read from
        // the view it receives.
        holder.itemContainer.setTag(position);
        holder.itemContainer.setId(position);
        holder.itemContainer.setOnDragListener(dragListener);
        holder.itemContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onAppSelected(appEntry);
            }
        });
    }

    @Override
    public void onChanged(Collection<SectionedItem> value) {
        GdLogger.logWarningTagged(LOG_TAG, "Personalization Service", "Launch action repository has changed. Update Adapter data.");
        applyItems(value);
    }

    public void setItemWidth(int itemWidth) {
        this.itemWidth = itemWidth;
    }

    @NonNull
    @Override
    @SuppressLint("ClickableViewAccessibility")
    public ItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        final View view = LayoutInflater.from(parent.getContext()).inflate(LayoutIds.APP_ITEM, parent, false);

        ViewGroup.LayoutParams lp = view.getLayoutParams();
        // Replacing the params keeps the inflated height and changes only the width. For example,
        // with itemWidth 120 and an inflated width of MATCH_PARENT, the cell gets new params with
        // width 120.
        if (lp.width != itemWidth) {
            view.setLayoutParams(new ViewGroup.LayoutParams(itemWidth, lp.height));
        }

        final ItemViewHolder holder = new ItemViewHolder(view);
        View.OnLongClickListener clickListener = new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // The action listener hears about every long-press, including those in modes that
                // start no drag.
                if (listener != null) listener.onAppClick();
                if (PanelAction.MOVE_OUTSIDE == dragMode) {
                    View itemView = holder.itemContainer;
                    // Read at long-press time rather than at bind time, so moves made since
                    // binding are reflected.
                    draggedPosition = holder.getAdapterPosition();
                    // The clip data is empty; the item container itself travels as the drag's
                    // local state, and flags 0 keeps the drag within this app.
                    itemView.startDragAndDrop(ClipData.newPlainText("", ""),
                            new View.DragShadowBuilder(itemView),
                            itemView, 0);
                    itemView.setOnDragListener(dragListener);
                }
                // Returning true consumes the long-press in every mode, so no click follows it.
                return true;
            }
        };
        holder.itemContainer.setOnLongClickListener(clickListener);
        return holder;
    }

    public void setApps(List<SectionedItem> apps) {
        // The list goes through the current filter and replaces apps. The next repository change
        // or setFilter call overwrites it with repository data.
        applyItems(apps);
    }

    public void setDragMode(PanelAction dragMode) {
        this.dragMode = dragMode;
    }

    public List<SectionedItem> getApps() {
        // Returns the live list, not a copy; dataObserver edits this same object.
        return apps;
    }

    public int getDraggedPosition() {
        return draggedPosition;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        GdLogger.logWarningTagged(LOG_TAG, "Personalization Service", "Add repository listener.");
        // The listener is registered before the load, so a change that arrives during the load
        // triggers its own refresh. The observer is added only after the load.
        repository.addListener(this);
        applyItems(repository.getItems());
        registerAdapterDataObserver(dataObserver);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        GdLogger.logWarningTagged(LOG_TAG, "Personalization Service", "Remove repository listener.");
        repository.removeListener(this);
        // Both registrations from onAttachedToRecyclerView are undone, so a detached adapter stops
        // receiving repository changes.
        unregisterAdapterDataObserver(dataObserver);
    }

    public interface ActionListener {
        void onAppSelected(BaseSection selected);

        void onAppClick();
    }

    public interface EmptyStateListener {
        void onEmptyStateChanged(PanelAction dragMode, boolean state);
    }

    class ItemViewHolder extends RecyclerView.ViewHolder {
        AppsTitleTextView titleView;
        ImageView iconView;
        View itemContainer;
        View overlay;

        ItemViewHolder(@NonNull View itemView) {
            super(itemView);
            titleView = itemView.findViewById(ViewIds.TITLE);
            iconView = itemView.findViewById(ViewIds.ICON);
            itemContainer = itemView.findViewById(ViewIds.ITEM_CONTAINER);
            overlay = itemView.findViewById(ViewIds.OVERLAY);
        }
    }
}
