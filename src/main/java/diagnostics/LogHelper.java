package diagnostics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Holds the device logging events of each type until the server has fetched and removed them.
 * Items are Bundles, as the logging jobs send them.
 */
public class LogHelper {
    private final Map<String, List<Bundle>> itemsByType = new HashMap<>();

    public LogHelper(Context context) {
    }

    public synchronized ArrayList<Bundle> getLogItems(String type) {
        List<Bundle> items = itemsByType.get(type);
        return items == null ? new ArrayList<>() : new ArrayList<>(items);
    }

    public synchronized void removeLogItems(List<Bundle> items) {
        if (items == null) {
            return;
        }
        for (List<Bundle> stored : itemsByType.values()) {
            stored.removeAll(items);
        }
    }
}
