package listing;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Collections;
import java.util.List;

import analytics.AnalyticsManager;

import listitems.ListBuilder;

import severity.ResultListener;

import viewholders.HolderFactory;

import listitems.GroupItem;
import listitems.ListItem;
import listitems.ToggleItem;

public class ListAdapter2 extends RecyclerView.Adapter<ListAdapter2.ItemViewHolder> implements ListModel.ModelListener {

    /**
     * Passing this adapter as the listener means model changes map directly onto the inherited
     * RecyclerView notify methods.
     */
    private ListModel model = new ListModel(this);
    private final ResultListener listener;

    public ListAdapter2(ResultListener listener){
        this.listener = listener;
    }

    private final ItemListener itemListener = new ItemListener() {
        @Override
        public void onItemAction(ListItem item) {
            // Type codes: 0 toggles expansion, 2 passes the group's items to the result listener,
            // 4 logs an event; other types do nothing. Each cast relies on its type code always
            // matching that class.
            if(item.getType() == 0) {
                ToggleItem toggleItem = (ToggleItem) item;
                model.toggle(toggleItem);
            } else if(item.getType() == 2) {
                listener.onResult(((GroupItem)item).getItems());
            } else if (item.getType() == 4) {
                AnalyticsManager.logEvent();
            }
        }
    };

    /**
     *
     * Binds the visible item at the given position to the holder.
     *
     * @param holder the View Holder to bind to
     * @param position the position of the item to bind to
     */
    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        holder.bind(model.getItem(position));
    }

    @Override
    public int getItemCount() {
        return model.getCount();
    }

    @Override
    public int getItemViewType(int position) {
        ListItem item = model.getItem(position);
        // The view type is the item type code, so ViewHolderFactory receives the same codes used
        // here.
        return item.getType();
    }

    public void setModel(ListBuilder itemSource) {
        // A null source becomes an empty list, so the model never holds null.
        List<ListItem> items = (itemSource != null) ? itemSource.getItems() : Collections.emptyList();
        model.setItems(items);
    }

    /**
     * Here is where you will need to determine the correct ViewHolder to return based on
     * the viewType parameter.
     *
     * @param parent the parent ViewGroup
     * @param viewType the viewType value to use to determine the correct ViewHolder to return
     *
     * @return a ViewHolder to use for this item.
     */
    @Override
    public ItemViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Every holder shares the single itemListener, which routes actions back to the model.
        return HolderFactory.createHolder(parent, viewType, itemListener);
    }

    /**
     * Listen for actions in Views (clicks, etc)
     */
    public interface ItemListener{
        void onItemAction(ListItem item);
    }

    /**
     * Base class for all View holders of this adapter. All ViewHolders must implement "bind" and extend
     * RecyclerView.ViewHolder
     */
    public static abstract class ItemViewHolder extends RecyclerView.ViewHolder {

        public ItemViewHolder(View itemView) {
            super(itemView);
        }

        public abstract void bind(ListItem item);
    }
}
