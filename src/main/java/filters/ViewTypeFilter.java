package filters;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Keeps items whose type is exactly this view type.
 */
public final class ViewTypeFilter implements Filter2<x3.SectionedItem> {

    private final ViewType type;

    public ViewTypeFilter(ViewType type) {
        this.type = type;
    }

    @Override
    public Collection<x3.SectionedItem> filter(Collection<x3.SectionedItem> items) {
        // A null type disables filtering and returns the input collection itself, not a copy.
        if (type == null) {
            return items;
        }
        final Collection<x3.SectionedItem> result = new ArrayList<x3.SectionedItem>();
        for (x3.SectionedItem item : items) {
            if (type == item.getSection()) {
                result.add(item);
            }
        }
        return result;
    }
}
