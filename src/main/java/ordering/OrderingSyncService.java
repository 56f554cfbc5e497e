/*
 * Moves the ordering to and from a JsonStore named after this device and relays the store's
 * outcomes to a Listener. requestOrdering starts a fetch whose result arrives in onLoaded.
 * sendOrdering maps sectioned items to nodes before uploading, while sendCachedOrdering uploads
 * nodes as they are. A null load result, and a deletion seen while no local marker is stored, are
 * both reported as a cleared ordering.
 */
package ordering;

import launcherutil.CollectionUtils;
import launcherutil.GdLogger;
import app.jsonstore.JsonStore;
import appinfo.AppNode;
import appinfo.AppSnapshot;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class OrderingSyncService implements JsonStore.JsonStoreCallback<AppSnapshot> {

    public interface Listener {

        public void onOrderingReceived(List<AppNode> ordering, String syncMarker);

        public void onOrderingSubmitted(String submittedOrdering);

        public void onOrderingCleared();

        public void onOrderingSubmitFailed(String submittedOrdering);

    }

    /**
     * Turns a sectioned item into an application node. The first flag is set for section types 1
     * and 3, the key comes from the item and there are no child nodes. The final flag records
     * whether the item sits in the FAVORITES section.
     */
    static class RecordMapper implements CollectionUtils.Mapper<listitems.SectionedItem, AppNode> {
        @Override
        public AppNode apply(listitems.SectionedItem change) {
            app.launcher.sections.BaseSection item = change.getItem();
            return new AppNode(
                    AppNode.NodeType.Application,
                    null,
                    item.getSectionType() == 1 ||
                            item.getSectionType() == 3,
                    item.getKey(),
                    Collections.emptyList(),
                    change.getSection() == filters.ViewType.FAVORITES

            );
        }
    }

    private final JsonStore<AppSnapshot> store;
    private Listener listener;

    public OrderingSyncService(Listener listener) {
        String deviceId = DeviceInfo.deviceId;

        GdLogger.logWarningTagged(OrderingSyncService.class, "Personalization Service", "Sync service created for " + deviceId);

        // The service itself is the store callback, so every load, save, create failure and delete
        // comes back through the methods below.
        store = new JsonStore<>(String.format(
                Locale.US, "launchercustomizationinfo_%s", deviceId),
                this);
        this.listener = listener;
    }

    public void requestOrdering() {
        GdLogger.logWarningTagged(OrderingSyncService.class, "Personalization Service", "Request ordering from server.");
        store.get(AppSnapshot.class);
    }

    public void sendOrdering(List<listitems.SectionedItem> ordering, String modelName) {

        List<AppNode> records = CollectionUtils.mapAll(
                ordering, new RecordMapper());

        GdLogger.logWarningTagged(OrderingSyncService.class, "Personalization Service", "Send ordering to server.");

        // modelName travels with the snapshot; PersonalizationService passes its local marker
        // here.
        store.update2(
                new AppSnapshot(
                        "launchercustomizationinfo",
                        records,
                        new Date(),
                        modelName));
    }

    public void sendCachedOrdering(List<AppNode> serializable, String modelName) {
        GdLogger.logWarningTagged(OrderingSyncService.class, "Personalization Service", "Resend cashed ordering to server.");
        store.update2(
                new AppSnapshot(
                        "launchercustomizationinfo",
                        serializable,
                        new Date(),
                        modelName));
    }

    @Override
    public void onLoaded(AppSnapshot response) {
        if (response == null) {
            GdLogger.logWarningTagged(OrderingSyncService.class, "Personalization Service", "We receive empty ordering from server.");
            listener.onOrderingCleared();
        } else {
            String marker = response.name;
            GdLogger.logWarningTagged(OrderingSyncService.class, "Personalization Service", "Ordering received from server. Notify listener.");
            // The snapshot name is passed on as the server's sync marker, which the listener
            // compares with its own markers.
            listener.onOrderingReceived(response.items, marker);
        }
    }

    @Override
    public void onSaved(AppSnapshot response) {
        listener.onOrderingSubmitted(response.name);
    }

    @Override
    public void onCreateFailed(AppSnapshot response) {
        // Reports the name of the snapshot whose upload failed.
        listener.onOrderingSubmitFailed(response.name);
    }

    @Override
    public void onDeleted(String status) {
        // Reads a fresh OrderingSettings from storage instead of shared state. It reports a clear
        // only when no local ordering is stored, so a deletion does not wipe a locally saved
        // ordering.
        OrderingSettings settingsReader = new OrderingSettings();
        if (settingsReader.getLocalMarker() == null) {
            listener.onOrderingCleared();
        }
    }
}
