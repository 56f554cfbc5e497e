package marker;

import launcherutil.CollectionUtils;
import launcherutil.GdLogger;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import z2.ServiceUpdateListener;

/** The service which handles marker requests. */
public class MarkerService implements MarkerServiceFactory {

    /** An interface for interacting with a background store of the markers. */
    public interface MarkerStore {

        /**
         * Gets the current marker for an identifier.
         *
         * @param name
         *         The name to get a marker for.
         *
         * @return A string of the marker.
         */
        String getMarker(String name);

        /**
         * Removes a marker from the store.
         *
         * @param name
         *         The marker to remove.
         */
        void removeMarker(String name);

        /**
         * Updates the marker request for a specific name.
         *
         * @param name
         *         The marker to update.
         * @param marker
         *         The new marker value to set for the request.
         */
        void updateMarkerRequest(String name, String marker);
    }

    private final MarkerStore store;
    /**
     * Only weak references are held. A request the caller no longer references can be collected
     * and stop getting updates.
     */
    private final List<WeakReference<ServiceUpdateListener>> listeners = new ArrayList<>();


    /**
     * Constructs the class and sets the store.
     *
     * @param store
     *         The store which is used for the markers.
     */
    public MarkerService(MarkerStore store) {
        this.store = store;
    }

    /** Notifies all services with a marker change that the content has updated. */
    public void notifyMarkersUpdated() {
        GdLogger.logWarningTagged(MarkerService.class, "Marker Service", "Notify service updated.");
        // Each listener reads its marker again from the store by name when notified.
        CollectionUtils.forEachReferent(this.listeners, new CollectionUtils.Consumer2<ServiceUpdateListener>() {
            @Override
            public void accept(final ServiceUpdateListener h) {
                h.onServiceUpdated();
            }
        });
    }

    /**
     * A new request for the marker service.
     *
     * @param name
     *         The name which is being used.
     * @param req
     *         The request that begins the marker service.
     *
     * @return The request class attached to listener that was created for the service.
     */
    @Override
    public MarkerRequest create(final String name, final MarkerCallback req) {
        GdLogger.logWarningTagged(MarkerService.class, "Marker Service", "Create service for " + name);
        // One handler per create call. It is both the request given back to the caller and the
        // listener for updates.
        final class HandlerClass implements MarkerRequest, ServiceUpdateListener {

            @Override
            public void onServiceBound() {
            }


            @Override
            public void onServiceUpdated() {
                GdLogger.logWarningTagged(MarkerService.class, "Marker Service", "Update marker for " + name);
                // The value comes from the store when the notification arrives, not when the
                // request was created.
                req.onMarkerChanged(store.getMarker(name));
            }

            @Override
            public void remove() {
                GdLogger.logWarningTagged(MarkerService.class, "Marker Service", "Remove marker request for " + name);
                // Clears only the store entry. The weak reference stays in the listener list.
                store.removeMarker(name);
            }

            @Override
            public void update(String marker) {
                GdLogger.logWarningTagged(MarkerService.class, "Marker Service", "Update marker request for " + name);
                store.updateMarkerRequest(name, marker);
            }
        }
        HandlerClass h = new HandlerClass();
        // Only the weak reference is kept, so the caller must hold on to the returned request to
        // keep getting callbacks.
        this.listeners.add(new WeakReference<ServiceUpdateListener>(h));
        return h;
    }
}
