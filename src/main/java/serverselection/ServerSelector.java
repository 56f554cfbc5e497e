/*
 * Chooses which server answers requests for a service name, using per-service priority-ordered
 * queues built from the launcher's server list and a persistent cache of the last remembered
 * choice. getServer loads a service's queue on first use or when it is empty. It returns the
 * cached choice if fresh, and otherwise the first queue entry not in blackout. Callers store a
 * working pick with rememberServer. reportFailure drops the cached choice, stamps the failing URL
 * and says whether any server is still usable. Config and policy update events rebuild every known
 * queue, evicting cached choices no longer listed.
 */
package serverselection;

import com.solmetro.gd.GDAppServer;

import launcherutil.ServiceLauncher;
import launcherutil.CollectionUtils;
import launcherutil.EventBus;
import launcherutil.GdLogger;
import launcherutil.UrlUtils;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;

/**
 * Single point to control which server handles requests for a specific service.
 * A server reported as failing is skipped until its blackout period is over.
 * The last selected server is cached and used by default until a failure is reported for it.
 */

public class ServerSelector {

    /**
     * An hour when alternatives exist, but only a minute when the queue holds a single server, so
     * a lone server is retried soon.
     */
    private static final long MULTI_SERVER_BLACKOUT_MS = TimeUnit.MINUTES.toMillis(60);
    private static final long SINGLE_SERVER_BLACKOUT_MS = TimeUnit.MINUTES.toMillis(1);

    private final Map<String, Queue<ServerEntry>> servers = new ConcurrentHashMap<>();
    private final SelectionCache cache = new SelectionCache();

    private ServerSelector() {
        final EventBus.Listener<EventBus.Event> updateListener = new EventBus.Listener<EventBus.Event>() {
            @Override
            public void onEvent(final EventBus.Event event) {
                reloadAllServices();
            }
        };
        EventBus.register(updateListener, EventBus.Event.class, "gd_config_update");
        EventBus.register(updateListener, EventBus.Event.class, "gd_policy_update");
    }


    private static final class InstanceHolder {
        private static final ServerSelector instance = new ServerSelector();
    }

    private boolean isBlackoutOver(final ServerEntry entry, final long blackoutMs) {
        final long lastUsed = entry.getLastUsed();
        // A server never reported failing has lastUsed 0 and is always available.
        if (lastUsed == 0) {
            return true;
        }
        final long unavailability = System.currentTimeMillis() - entry.getLastUsed();
        // Strictly greater: with the one-minute blackout, a server stamped 60000 ms ago is still
        // skipped, while one stamped 60001 ms ago is picked.
        return unavailability > blackoutMs;
    }

    private boolean tryFailover(final String serviceName, final ServerEntry current) {
        cache.removeServer(serviceName);
        // current may be a copy read back from the cache rather than the queue's own object. So
        // besides stamping it, the loop stamps every queued entry with the same URL, because
        // pickAvailable only sees queued entries.
        markUsed(current);
        final Queue<ServerEntry> queue = getQueue(serviceName);
        for (final ServerEntry serverEntry : queue) {
            if (serverEntry.getUrl().equals(current.getUrl())) {
                markUsed(serverEntry);
            }
        }
        // True means some queued server is outside its blackout, and the next getServer call
        // returns it, since the cache entry was removed above.
        return pickAvailable(queue) != null;
    }

    private void evictCachedIfUnlisted(final String serviceName, final Queue<ServerEntry> queue) {
        // The cache already returns null for expired entries, so only a fresh choice is checked
        // against the list.
        final ServerEntry cached = cache.getServer(serviceName);
        if (cached == null) {
            return;
        }

        boolean contains = false;

        for (final ServerEntry serverEntry : queue) {
            if (serverEntry.getUrl().equals(cached.getUrl())) {
                contains = true;
                break;
            }
        }

        if (!contains) {
            cache.removeServer(serviceName);
        }

    }

    private Queue<ServerEntry> getQueue(final String serviceName) {
        return servers.get(serviceName);
    }

    public static boolean reportFailure(final String serviceName, final ServerEntry current) {
        final ServerSelector instance = getInstance();
        return instance.tryFailover(serviceName, current);
    }

    public static void rememberServer(final String serviceName, final ServerEntry entry) {
        final ServerSelector instance = getInstance();
        instance.cacheSelection(serviceName, entry);
    }

    private void refreshIfEmpty(final String serviceName) {
        final Queue<ServerEntry> queue = servers.get(serviceName);
        // A service that lists no servers is rebuilt on every lookup until servers appear.
        if (queue == null || queue.isEmpty()) {
            reloadService(serviceName);
        }
    }

    private ServerEntry selectServer(final String serviceName) {
        refreshIfEmpty(serviceName);
        final ServerEntry cachedServer = cache.getServer(serviceName);
        // The cached server is returned without a blackout check. tryFailover removes it from the
        // cache before stamping it, so a failed server only comes back through pickAvailable.
        if (cachedServer != null) {
            return cachedServer;
        }
        return pickAvailable(getQueue(serviceName));
    }

    private void cacheSelection(final String serviceName, final ServerEntry entry) {
        cache.putServer(serviceName, entry);
    }

    private void markUsed(final ServerEntry serverEntry) {
        serverEntry.setLastUsed(System.currentTimeMillis());
    }

    private void reloadAllServices() {
        for (final String serviceName : servers.keySet()) {
            reloadService(serviceName);
        }
    }

    public static ServerEntry getServer(final String serviceName) {
        final ServerSelector instance = getInstance();
        return instance.selectServer(serviceName);
    }

    /**
     * Get first available server from the ordered queue.
     *
     * @param available - {@link Queue} of ordered {@link ServerEntry}
     * @return first available server or null if all unavailable
     */

    private ServerEntry pickAvailable(final Queue<ServerEntry> available) {
        // For example, two servers both stamped ten minutes ago are both skipped under the
        // 60-minute rule, while a single server stamped ten minutes ago is returned.
        long blackoutMs = available.size() == 1 ? SINGLE_SERVER_BLACKOUT_MS : MULTI_SERVER_BLACKOUT_MS;
        for (final ServerEntry entry : available) {
            boolean blackoutOver = isBlackoutOver(entry, blackoutMs);
            if (blackoutOver) {
                return entry;
            }
        }
        return null;
    }

    private void reloadService(final String serviceName) {
        final Queue<ServerEntry> serverEntries = buildServerQueue(serviceName);
        // The new queue holds fresh entries, so a reload drops blackout stamps from earlier
        // failures.
        servers.put(serviceName, serverEntries);
        GdLogger.logWarningTagged(ServerSelector.class, "LAUNCHER_LIB", "App server list for service:" + serviceName);
        if (!serverEntries.isEmpty()) {
            for (final ServerEntry entry : serverEntries) {
                final String serverUrl = entry.getUrl();
                GdLogger.logWarningTagged(ServerSelector.class, "LAUNCHER_LIB", "server:" + serverUrl + " available for providing service:" + serviceName);

            }
        } else {
            GdLogger.logWarningTagged(ServerSelector.class, "LAUNCHER_LIB", "No server available for providing service:" + serviceName);
        }
        evictCachedIfUnlisted(serviceName, serverEntries);
    }

    private Queue<ServerEntry> buildServerQueue(final String serviceName) {
        final List<ServerEntry> serverEntries = CollectionUtils.mapAll(ServiceLauncher.getServers(serviceName), new CollectionUtils.Mapper<GDAppServer, ServerEntry>() {
            @Override
            public ServerEntry apply(final GDAppServer from) {
                String root = from.server;
                String url = (UrlUtils.isHttpUrl(root) ? root : "https://" + root) + ':' + from.port;
                return new ServerEntry(url, from.priority);
            }
        });
        // Shuffle first so servers of equal priority are spread randomly after the stable sort
        Collections.shuffle(serverEntries);
        Collections.sort(serverEntries, new Comparator<ServerEntry>() {
            @Override
            public int compare(final ServerEntry o1, final ServerEntry o2) {
                // Lower priority numbers sort first: priorities 2, 1, 1 end up as 1, 1, 2, with
                // the two 1s in shuffled order.
                return o1.getPriority()-o2.getPriority();
            }
        });
        return new ConcurrentLinkedQueue<>(serverEntries);
    }

    public static ServerSelector getInstance() {
        return InstanceHolder.instance;
    }
}
