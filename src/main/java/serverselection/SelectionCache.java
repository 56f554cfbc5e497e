/*
 * Keeps the last chosen server for each service name in memory, seeded at construction from the
 * launcher config store and written back through it after each change. Lookups hide expired
 * selections. putServer refreshes an entry only when the server changed or the old one expired,
 * and removals persist only when something was actually removed.
 */
package serverselection;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.solmetro.launcher.config.LauncherConfig;

/**
 * Cache for last selected server, keeping one entry per service name.
 */

class SelectionCache {

    private final Map<String, CachedSelection> entries = new ConcurrentHashMap<>();

    SelectionCache() {
        Map<String, CachedSelection> loadedEntries = LauncherConfig.getSavedGemsServers();
        if (loadedEntries != null) {
            entries.putAll(loadedEntries);
        }
    }

    private void persist() {
        LauncherConfig.saveSavedGemsServers(entries);
    }

    private CachedSelection createSelection(final ServerEntry entry) {
        return new CachedSelection(entry, System.currentTimeMillis());
    }

    ServerEntry getServer(final String serviceName) {
        final CachedSelection cachedSelection = entries.get(serviceName);
        // Expired entries stay in the map and simply read as null.
        return cachedSelection == null || cachedSelection.isExpired() ? null : cachedSelection.getServer();
    }

    void putServer(final String serviceName, final ServerEntry entry) {
        if (entries.containsKey(serviceName)) {
            CachedSelection selection = entries.get(serviceName);
            // Same URL and still fresh: return early, so the timestamp is not renewed and no write
            // happens.
            if (entry.getUrl().equals(selection.getServer().getUrl()) && !selection.isExpired()) {
                return;
            }
        }
        entries.put(serviceName, createSelection(entry));
        persist();
    }

    void removeServer(final String serviceName) {
        if (entries.remove(serviceName) != null) {
            persist();
        }
    }
}
