/*
 * Derives the visible rows from a flat item list by hiding child rows whose parent is collapsed,
 * and reports changes to a listener as adapter notifications. toggle flips one parent's expansion,
 * rebuilds, then reports the child range and the parent row.
 */
package listing;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import listitems.ChildItem;
import listitems.ListItem;
import listitems.ToggleItem;

class ListModel {

    private final ModelListener listener;

    private final List<Integer> expandedIds = new LinkedList<>();
    private List<ListItem> rawItems = Collections.emptyList();
    private List<ListItem> visibleItems = new LinkedList<>();

    ListModel(ModelListener listener){
        this.listener = listener;
    }

    private void refreshVisible(){
        visibleItems.clear();

        for (ListItem item : rawItems) {
            // Type 1 rows are children, shown only while their parent id is in expandedIds.
            if (item.getType() == 1 &&
                    !expandedIds.contains(((ChildItem)item).getParentId())) continue;

            visibleItems.add(item);
        }
    }

    void toggle(ToggleItem item){
        // Taken before the rebuild; the parent stays visible, so its children fill position + 1
        // onward, e.g. parent at 3 with 2 children means rows 4 and 5.
        int position = visibleItems.indexOf(item);
        Integer itemId = item.getId();

        //Manage inserting and removing:
        if (expandedIds.contains(itemId)){
            // Boxed Integer, so this removes the id itself, not the element at that index.
            expandedIds.remove(itemId);
            refreshVisible();
            listener.notifyItemRangeRemoved(position + 1, item.getChildCount());
        }else{
            expandedIds.add(itemId);
            refreshVisible();
            listener.notifyItemRangeInserted(position + 1, item.getChildCount());
        }

        //Refresh the toggled item itself
        listener.notifyItemChanged(position);
    }

    public void setItems(List<ListItem> items) {
        this.rawItems = items;
        refreshVisible();

        listener.notifyDataSetChanged();
    }

    public ListItem getItem(int position) {
        return visibleItems.get(position);
    }

    public int getCount() {
        return visibleItems.size();
    }

    interface ModelListener{
        void notifyDataSetChanged();
        void notifyItemRangeInserted(int positionStart, int itemCount);
        void notifyItemRangeRemoved(int positionStart, int itemCount);
        void notifyItemChanged(int position);
    }
}
