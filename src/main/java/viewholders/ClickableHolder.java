/*
 * Binds a list row whose framed area forwards taps to the shared item listener. The factory
 * inflates the row without attaching it to the parent, and the constructor finds the frame once.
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
import listitems.ListItem;

public class ClickableHolder extends ItemViewHolder {
    private final FrameLayout clickView;
    private final ItemListener listener;

    public static ClickableHolder create(ViewGroup parent, ItemListener listener) {
        return new ClickableHolder(LayoutInflater.from(parent.getContext())
            .inflate(LayoutIds.clickableItem, parent, false), listener);
    }

    public ClickableHolder(View view, ItemListener listener) {
        super(view);
        clickView = view.findViewById(ViewIds.clickableFrame);
        this.listener = listener;
    }

    @Override
    public void bind(ListItem item) {
        // Clickability and the listener are reset on every bind, so a recycled row always reports
        // the item it shows now, not one from an earlier bind.
        clickView.setClickable(true);
        clickView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The item passed on is the one captured at bind time.
                listener.onItemAction(item);
            }
        });
    }
}
