/*
 * Hands out one handle per createService call that saves a service's dismiss flag to the
 * DismissStore and, when notifyServiceUpdated runs, reloads that flag from the store and passes it
 * to the handle's listener. Handles sit in the listener list only through weak references, so the
 * list alone does not keep them alive and a caller must hold the returned handle for it to stay
 * reachable. Calling createService twice with one name gives two separate handles, each notified.
 */
package favorites;

import launcherutil.CollectionUtils;
import launcherutil.GdLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import z2.PolicyListener;

public class FavoritesService implements FavoritesServiceFactory {

    private final List<WeakReference<PolicyListener>> listeners = new ArrayList<WeakReference<PolicyListener>>();

    public static interface DismissStore {
        void saveDismissStatus(String serviceName, boolean isDismissed);
        boolean loadDismissStatus(String serviceName);
    }

    private final DismissStore store;

    public FavoritesService(DismissStore store) {
        this.store = store;
    }

    public void notifyServiceUpdated() {
        GdLogger.logWarningTagged(FavoritesService.class,"Favorites Service", "Notify service updated.");
        CollectionUtils.forEachReferent(listeners, new CollectionUtils.Consumer2<PolicyListener>() {
            @Override
            public void accept(PolicyListener listener) {
                listener.onUpdateComplete();
            }
        });
    }

    @Override
    public DismissStatusSetter createService(final String serviceName,
                                         final DismissStatusListener listener) {
        GdLogger.logWarningTagged(FavoritesService.class,"Favorites Service", "Create service for " + serviceName);
        class ServiceHandle implements DismissStatusSetter, PolicyListener {

            @Override
            public void setDismissStatus(boolean isDismissed) {
                GdLogger.logWarningTagged(FavoritesService.class,"Favorites Service", "Update FavoriteDismissStatus request for " + serviceName);
                store.saveDismissStatus(serviceName, isDismissed);
            }

            @Override
            public void onUpdateComplete() {
                GdLogger.logWarningTagged(FavoritesService.class,"Favorites Service", "Update favorite dismiss status for " + serviceName);
                // Reports the value read back from the store, not the one last passed to
                // setDismissStatus.
                listener.onDismissStatusChanged(store.loadDismissStatus(serviceName));
            }

            /**
             * Policy updates are ignored; only onUpdateComplete reaches the listener.
             */
            @Override
            public void onPoliciesUpdated() {
            }

        }
        ;
        final ServiceHandle serviceHandle = new ServiceHandle();
        listeners.add(new WeakReference<PolicyListener>(serviceHandle));
        return serviceHandle;
    }

}
