package o3;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Keeps items whose type is exactly this view type.
 */
public final class ViewTypeFilter implements Filter2<content.Item> {

    private final ViewType type;

    public ViewTypeFilter(ViewType type) {
        this.type = type;
    }

    @Override
    public Collection<content.Item> filter(Collection<content.Item> items) {
        // A null type disables filtering and returns the input collection itself, not a copy.
        if (type == null) {
            return items;
        }
        final Collection<content.Item> result = new ArrayList<content.Item>();
        for (content.Item item : items) {
            if (type == item.getType()) {
                result.add(item);
            }
        }
        return result;
    }
}
