/*
 * Keeps only the items whose section equals a type fixed at construction.
 */
package filters;

import java.util.ArrayList;
import java.util.Collection;

public final class ViewTypeFilter implements Filter2<listitems.SectionedItem> {

    private final ViewType type;

    public ViewTypeFilter(ViewType type) {
        this.type = type;
    }

    @Override
    public Collection<listitems.SectionedItem> filter(Collection<listitems.SectionedItem> items) {
        // A null type disables filtering and hands back the caller's own collection, not a new
        // list.
        if (type == null) {
            return items;
        }
        final Collection<listitems.SectionedItem> result = new ArrayList<listitems.SectionedItem>();
        for (listitems.SectionedItem item : items) {
            if (type == item.getSection()) {
                result.add(item);
            }
        }
        return result;
    }
}
