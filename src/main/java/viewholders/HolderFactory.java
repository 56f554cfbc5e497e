/*
 * Maps an adapter view type to the matching holder, passing the item listener only to the row
 * kinds that react to taps.
 */
package viewholders;

import android.view.ViewGroup;

import listing.ListAdapter2.ItemListener;
import listing.ListAdapter2.ItemViewHolder;

public class HolderFactory {
    public static ItemViewHolder createHolder(ViewGroup parent, int type, ItemListener listener) {
        // Type 1 has no case, so it falls through to the header along with values such as 5 or -1;
        // header and relative-time rows get no listener.
        switch (type) {
            case 0:
                return TaskHolder.create(parent, listener);
            case 2:
                return GroupClickHolder.create(parent, listener);
            case 3:
                return RelativeTimeHolder.create(parent);

            case 4:
                return ClickableHolder.create(parent, listener);
            // any other view type is shown as a priority header
            default:
                return PriorityHeaderHolder.create(parent);
        }
    }
}
