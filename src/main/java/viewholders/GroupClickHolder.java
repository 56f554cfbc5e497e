/*
 * Package-private holder for group rows, built only through the package's factory, that forwards a
 * tap on its frame to the shared listener. Inflation passes false for attaching, leaving the
 * RecyclerView to add the row.
 */
package viewholders;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import resourceids.LayoutIds;
import resourceids.ViewIds;
import listing.ListAdapter2.ItemListener;
import listing.ListAdapter2.ItemViewHolder;
import listitems.GroupItem;
import listitems.ListItem;

class GroupClickHolder extends ItemViewHolder {
    private final FrameLayout clickView;
    private final ItemListener listener;

    public static GroupClickHolder create(ViewGroup parent, ItemListener listener) {
        return new GroupClickHolder(LayoutInflater.from(parent.getContext())
                .inflate(LayoutIds.groupItem, parent, false), listener);
    }

    public GroupClickHolder(View view, ItemListener listener) {
        super(view);
        clickView = view.findViewById(ViewIds.groupFrame);
        this.listener = listener;
    }

    @Override
    public void bind(ListItem item) {
        // The cast means bind requires a GroupItem; any other ListItem throws ClassCastException
        // here before a listener is set.
        GroupItem gi = (GroupItem) item;
        clickView.setClickable(true);
        // A new listener replaces the old one on each bind, so a recycled row never reports a
        // previously bound item.
        clickView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.onItemAction(item);
            }
        });

    }
}
