package p2;

import f4.CollectionUtils;
import f4.GdLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import z2.PolicyUpdateListener;

public class FavoritesService implements FavoritesServiceFactory {

    /**
     * Held weakly, so the caller must keep a returned handle reachable for it to keep getting
     * updates.
     */
    private final List<WeakReference<PolicyUpdateListener>> listeners = new ArrayList<WeakReference<PolicyUpdateListener>>();

    public static interface DismissStore {
        void saveDismissStatus(String serviceName, boolean isDismissed);
        boolean loadDismissStatus(String serviceName);
    }

    private final DismissStore store;

    public FavoritesService(DismissStore store) {
        this.store = store;
    }

    /**
     * Makes every live handle reload its stored status and report it to its listener.
     */
    public void notifyServiceUpdated() {
        GdLogger.logWarningTagged(FavoritesService.class,"Favorites Service", "Notify service updated.");
        CollectionUtils.forEach(listeners, new CollectionUtils.Consumer<PolicyUpdateListener>() {
            @Override
            public void accept(PolicyUpdateListener listener) {
                listener.onUpdateComplete();
            }
        });
    }

    @Override
    public DismissStatusSetter createService(final String serviceName,
                                         final DismissStatusListener listener) {
        GdLogger.logWarningTagged(FavoritesService.class,"Favorites Service", "Create service for " + serviceName);
        class ServiceHandle implements DismissStatusSetter, PolicyUpdateListener {

            @Override
            public void setDismissStatus(boolean isDismissed) {
                GdLogger.logWarningTagged(FavoritesService.class,"Favorites Service", "Update FavoriteDismissStatus request for " + serviceName);
                // Only persists the flag; the listener is not told until notifyServiceUpdated
                // runs.
                store.saveDismissStatus(serviceName, isDismissed);
            }

            @Override
            public void onUpdateComplete() {
                GdLogger.logWarningTagged(FavoritesService.class,"Favorites Service", "Update favorite dismiss status for " + serviceName);
                // Reports the stored value, so any save made before this call is reflected.
                listener.onDismissStatusChanged(store.loadDismissStatus(serviceName));
            }

            @Override
            public void onPoliciesUpdated() {
            }

        }
        ;
        final ServiceHandle serviceHandle = new ServiceHandle();
        listeners.add(new WeakReference<PolicyUpdateListener>(serviceHandle));
        return serviceHandle;
    }

}
