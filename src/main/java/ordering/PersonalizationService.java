/*
 * Keeps the launcher's section order in step with the user's edits and with a copy on the server,
 * using two markers held in OrderingSettings. The local marker is a fresh UUID for each locally
 * saved ordering, and the sync marker is the last marker known to be on the server. A separate
 * marker service holds the current marker for this device. onMarkerChanged compares it with both
 * markers and then resets, re-uploads or fetches, while onOrderingReceived and saveChanges store
 * new orderings and tell the clear listener. The active strategy is DefaultOrderingStrategy while
 * no local marker exists and SavedOrderingStrategy after that.
 */
package ordering;

import launcherutil.CollectionUtils;
import launcherutil.GdLogger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public class PersonalizationService implements ListSorter<app.launcher.sections.BaseSection>, OrderingSyncService.Listener, marker.MarkerCallback, favorites.DismissStatusListener {

    private marker.MarkerRequest markerService;
    private OrderingStrategy strategy;
    private OrderingSettings settings;
    private ClearListener clearListener;
    /**
     * The field is static, so setDismissListener on any instance replaces it for all of them, and
     * the static MarkerInterceptor reaches it through here. Both users call it without a null
     * check, so it must be set first.
     */
    private static DismissListener dismissListener;
    private OrderingSyncService syncService;
    private favorites.DismissStatusSetter favoritesService;

    public interface ClearListener {
        void onCleared();
    }

    public interface DismissListener {
        void onDismissStatusChanged(boolean dismissStatus);
    }

    public PersonalizationService(OrderingSettings settings, marker.MarkerServiceFactory markerServiceFactory, favorites.FavoritesServiceFactory favoritesServiceFactory, ClearListener clearListener) {
        this.settings = settings;
        syncService = new OrderingSyncService(this);

        // The key has the same format as the label MarkerInterceptor reads, so both refer to the
        // same per-device marker.
        markerService = markerServiceFactory.create(String.format(
                Locale.US, "launchercustomizationsyncmarker_%s", DeviceInfo.deviceId),
                this);

        favoritesService = favoritesServiceFactory.createService(String.format(
                Locale.US, "FavouriteHintDismissedStatus_%s", DeviceInfo.deviceId),
                this);

        this.clearListener = clearListener;
        // A stored local marker means a saved ordering exists, so sorting starts from it.
        strategy = this.settings.isUsingDefaultOrdering()
                ? new DefaultOrderingStrategy()
                : new SavedOrderingStrategy(this.settings);
    }

    private OrderingStrategy getStrategy() {
        return strategy;
    }

    private void resetLocalState() {
        GdLogger.logWarningTagged(PersonalizationService.class, "Personalization Service", "Clear local state. Rollback to default ordering.");
        settings.clear();
        strategy = new DefaultOrderingStrategy();
    }

    private void notifyCleared() {
        clearListener.onCleared();
    }

    private Indexer createIndexer(List<app.launcher.sections.BaseSection> shortcuts) {
        return getStrategy().createIndexer(shortcuts);
    }

    public void setDismissListener(DismissListener dismissListener) {
        PersonalizationService.dismissListener = dismissListener;
    }

    public void sendChanges(List<listitems.SectionedItem> changes) {
        GdLogger.logWarningTagged(PersonalizationService.class, "Personalization Service", "sendChanges called");

        String localMarker = settings.getLocalMarker();
        String syncMarker = settings.getSyncMarker();

        // Uploads only when a local ordering exists that the server has not confirmed. Local a
        // with sync null or b is sent; local a with sync a is skipped, as is any case with no
        // local marker. The dismiss status read below is only logged.
        if(localMarker != null && (syncMarker == null || !localMarker.equals(syncMarker))) {
            boolean isDismissStatus = settings.getDismissStatus();
            GdLogger.logWarningTagged(PersonalizationService.class, "Personalization Service", "sendChanges called,  mSettings.getDismissStatus(): " + isDismissStatus);
            syncService.sendOrdering(changes, settings.getLocalMarker());
        } else {
            GdLogger.logWarningTagged(PersonalizationService.class, "Personalization Service", "User exit edit mode without modifying order.");
        }
    }

    @Override
    public void onOrderingReceived(List<appinfo.AppNode> ordering, String syncMarker) {
        String localMarker = settings.getLocalMarker();

        GdLogger.logWarningTagged(PersonalizationService.class, "Personalization Service", "Ordering received : " + syncMarker + " mSettings.getLocalMarker(): " + localMarker);

        // A received marker equal to the local one means the local copy already matches.
        if (syncMarker.equals(settings.getLocalMarker())) {
            GdLogger.logWarningTagged(PersonalizationService.class, "Personalization Service", "We have the latest changes and Received marker and local marker are same.");
            return;
        }

        // A mismatch with the stored sync marker is only logged; the received ordering is still
        // applied.
        if (!syncMarker.equals(settings.getSyncMarker())) {
            GdLogger.logWarningTagged(PersonalizationService.class, "Personalization Service", "Received ordering is out of sync with marker service : " + syncMarker + " != " + settings.getSyncMarker());
        }

        // Checked before saveOrdering, because saveOrdering sets the local marker and would make
        // this test false. SavedOrderingStrategy reads settings on each createIndexer, so
        // switching first is harmless.
        if (settings.isUsingDefaultOrdering()) {
            GdLogger.logWarningTagged(PersonalizationService.class, "Personalization Service", "We have used default ordering. Switch to settings based ordering.");
            strategy = new SavedOrderingStrategy(settings);
        }

        GdLogger.logWarningTagged(PersonalizationService.class, "Personalization Service", "Save received ordering to settings.");
        // Both markers take the received value, so a later sendChanges sees them equal and does
        // not send this ordering back.
        settings.saveOrdering(ordering, syncMarker, syncMarker, true);
        notifyCleared();
    }

    public void saveChanges(List<listitems.SectionedItem> changes) {

        GdLogger.logWarningTagged(PersonalizationService.class, "Personalization Service", "saveChanges called");

        List<appinfo.AppNode> provided = CollectionUtils.mapAll(
                changes, new OrderingSyncService.RecordMapper());

        // Compared node by node, in order, through AppNode.equals; an equal list returns before
        // any new marker is generated.
        if (settings.getOrdering().equals(provided)) {
            GdLogger.logWarningTagged(PersonalizationService.class, "Personalization Service", "smSettings.getOrdering().equals(provided) dont save just return");
            return;
        }

        GdLogger.logWarningTagged(PersonalizationService.class, "Personalization Service", "Ordering has been updated by the user. Save ordering.");

        if (settings.isUsingDefaultOrdering()) {
            strategy = new SavedOrderingStrategy(settings);
        }

        // A new UUID local marker, with the sync marker left as it is, makes the two differ.
        // sendChanges and onMarkerChanged treat that as an ordering still to upload.
        String generatedMarker = UUID.randomUUID().toString();
        String syncMarker = settings.getSyncMarker();


        GdLogger.logWarningTagged(PersonalizationService.class, "Personalization Service", "Generated new local marker : " + generatedMarker + " ; sync marker : " + syncMarker);
        settings.saveOrdering(provided, generatedMarker, syncMarker, true);
        notifyCleared();

    }

    @Override
    public void onOrderingSubmitted(String marker) {
        GdLogger.logWarningTagged(PersonalizationService.class, "Personalization Service", "Ordering submitted successfully with marker : " + marker);
        markerService.update(marker);
    }

    @Override
    public void sort(List<app.launcher.sections.BaseSection> shortcuts) {
        GdLogger.logWarningTagged(PersonalizationService.class, "Personalization Service", "ApplyOrder get called.");
        new DefaultOrderingStrategy().createIndexer(shortcuts);
        // The indexer is built from this same list. Collections.sort is stable, so sections with
        // equal positions keep their input order.
        IndexerComparator comparator = new IndexerComparator(createIndexer(shortcuts));
        Collections.sort(shortcuts, comparator);
    }

    @Override
    public void onOrderingCleared() {
        GdLogger.logWarningTagged(PersonalizationService.class, "Personalization Service", "Ordering record has been removed from server. Clear marker info.");
        markerService.remove();
        resetLocalState();
        notifyCleared();
    }

    /**
     * Reads each intercepted request. A non-empty states list signals the dismiss listener with
     * true, and a label under this device's marker key becomes the stored sync marker, which
     * setSyncMarker persists at once.
     */
    public static class MarkerInterceptor implements z2.RequestInterceptor {

        private OrderingSettings settings;

        MarkerInterceptor(OrderingSettings settings) {
            this.settings = settings;
        }

        @Override
        public void intercept(appinfo.AppMeta request) {

            // A null or empty states list sends nothing, and this code never sends false.
            if(request.getStates() != null && request.getStates().size() > 0){
                dismissListener.onDismissStatusChanged(true);
            }

            String key = String.format(Locale.US, "launchercustomizationsyncmarker_%s", DeviceInfo.deviceId);
            String marker = request.getLabels().get(key);

            // A missing label leaves the stored sync marker unchanged instead of clearing it.
            if (marker != null) {
                settings.setSyncMarker(marker);
            }
        }
    }

    public void setFirstTimePopupDismissed(boolean dismissStatus) {
        GdLogger.logWarningTagged(PersonalizationService.class, "Personalization Service", "setFirstTimeFavPopupDismissed called dismissed: " + dismissStatus);
        settings.setDismissStatus(dismissStatus);
    }

    /**
     * Pairs each item with FAVORITES when the saved ordering has a selected node under the item's
     * key, and with SECTIONS otherwise. Items keep the iteration order of the given collection.
     */
    public List<listitems.SectionedItem> getOrderingItems(Collection<app.launcher.sections.BaseSection> itemsToOrder) {

        List<listitems.SectionedItem> changes = new ArrayList<listitems.SectionedItem>();
        Map<String, appinfo.AppNode> favoriteMap = CollectionUtils.indexBy(
                settings.getOrdering(),
                new CollectionUtils.KeyExtractor<String, appinfo.AppNode>() {
                    @Override
                    public String keyOf(appinfo.AppNode element) {
                        return element.key;
                    }
                });

        for (app.launcher.sections.BaseSection item : itemsToOrder) {
            filters.ViewType section = filters.ViewType.SECTIONS;
            String itemKey = item.getKey();
            if (favoriteMap.containsKey(itemKey) && favoriteMap.get(itemKey).selected) {
                section = filters.ViewType.FAVORITES;
            }
            changes.add(new listitems.SectionedItem(item, section));
        }

        return changes;
    }

    public void sendDismissChanges() {
        GdLogger.logWarningTagged(PersonalizationService.class, "Personalization Service", "sendDismissChanges called");
        boolean isDismissStatus = settings.getDismissStatus();
        GdLogger.logWarningTagged(PersonalizationService.class, "Personalization Service", "mSettings.getDismissStatus(): " + isDismissStatus);
        // Always sends true; the status read above only goes to the log.
        favoritesService.setDismissStatus(true);
    }

    @Override
    public void onDismissStatusChanged(boolean dismissStatus) {
        GdLogger.logWarningTagged(PersonalizationService.class, "Personalization Service", "onFavoriteDismissStatusReceived dismissStatus: " + dismissStatus);
        dismissListener.onDismissStatusChanged(dismissStatus);

    }

    /**
     * Decides what to do with the marker the marker service reports. With no marker, a known sync
     * marker means the server copy was removed, so local state resets. Otherwise an existing local
     * marker means a local ordering was never uploaded, so it is resent. With neither marker,
     * nothing happens.
     */
    @Override
    public void onMarkerChanged(String marker) {

        String syncMarker = settings.getSyncMarker();
        String localMarker = settings.getLocalMarker();
        List<appinfo.AppNode> ordering = settings.getOrdering();

        GdLogger.logWarningTagged(PersonalizationService.class, "Personalization Service", "localMarker : " + localMarker);
        GdLogger.logWarningTagged(PersonalizationService.class, "Personalization Service", "syncMarker : " + syncMarker);
        GdLogger.logWarningTagged(PersonalizationService.class, "Personalization Service", "Marker received : " + marker);

        if (marker == null) {

            if (syncMarker != null) {

                GdLogger.logWarningTagged(PersonalizationService.class, "Personalization Service", "Marker has been removed from server. Reset to default ordering.");
                resetLocalState();
                notifyCleared();

            } else if (localMarker != null) {

                GdLogger.logWarningTagged(PersonalizationService.class, "Personalization Service", "Local ordering was never uploaded. Resend ordering");
                syncService.sendCachedOrdering(ordering, localMarker);

            }
            return;
        }

        // A marker equal to the local one means the server already has this device's latest
        // ordering.
        if (localMarker != null && marker.equals(localMarker)) {
            GdLogger.logWarningTagged(PersonalizationService.class, "Personalization Service", "No updates required. ordering is up to date.");
            return;
        }

        // The server still shows the last synced marker while a different local marker exists, so
        // the local edit is newer: local L2, sync S1 and marker S1 resends L2. With no local
        // marker, this case falls through to a fetch.
        if (localMarker != null && marker.equals(syncMarker)) {
            GdLogger.logWarningTagged(PersonalizationService.class, "Personalization Service", "Local ordering is newer than latest on server. Resend ordering");
            syncService.sendCachedOrdering(ordering, localMarker);
            return;
        }

        GdLogger.logWarningTagged(PersonalizationService.class, "Personalization Service", "Request ordering. Set sync marker to " + marker);
        // Any other marker is stored and persisted as the sync marker before the fetch.
        // onOrderingReceived later overwrites both markers with the received snapshot's name,
        // replacing a local L2.
        settings.setSyncMarker(marker);
        syncService.requestOrdering();
    }

    public boolean isFirstTimeFavPopupDismissed() {
        boolean isFirstTimePopupDismissed = settings.getDismissStatus();
        GdLogger.logWarningTagged(PersonalizationService.class, "Personalization Service", "isFirstTimeFavPopupDismissed called, returning mSettings.getDismissStatus(): " + isFirstTimePopupDismissed);
        // Returns a second read of the stored flag, not the value logged above.
        return settings.getDismissStatus();
    }

    public MarkerInterceptor getInterceptor() {
        // Each interceptor shares this service's settings object, so a sync marker it stores is
        // what onMarkerChanged and sendChanges read next.
        return new MarkerInterceptor(settings);
    }

    @Override
    public void onOrderingSubmitFailed(String marker) {
        GdLogger.logWarningTagged(PersonalizationService.class, "Personalization Service", "Ordering submit failure with marker : " + marker);
        // Re-publishes the last confirmed sync marker instead of the marker that failed.
        markerService.update(settings.getSyncMarker());
    }
}
