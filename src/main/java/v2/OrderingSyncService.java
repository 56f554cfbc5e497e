package v2;

import f3.CustomizationInfo;
import f3.OrderingRecord;
import f4.CollectionUtils;
import f4.GdLogger;
import app.jsonstore.JsonStore;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * Reads and writes the per-device customization record through a JsonStore and reports each result
 * to the listener.
 */
public class OrderingSyncService implements JsonStore.JsonStoreCallback<CustomizationInfo> {

    public interface Listener {

        public void onOrderingReceived(List<OrderingRecord> ordering, String syncMarker);

        public void onOrderingSubmitted(String submittedOrdering);

        public void onOrderingCleared();

        public void onOrderingSubmitFailed(String submittedOrdering);

    }

    static class RecordMapper implements CollectionUtils.Mapper<x3.SectionedItem, OrderingRecord> {
        @Override
        public OrderingRecord apply(x3.SectionedItem change) {
            app.launcher.sections.LauncherItem item = change.getItem();
            // Section types 1 and 3 set the third argument. The FAVORITES section sets the last
            // one. The second and fifth arguments are always null and an empty list.
            return new OrderingRecord(
                    OrderingRecord.RecordType.Application,
                    null,
                    item.getSectionType() == 1 ||
                            item.getSectionType() == 3,
                    item.getKey(),
                    Collections.emptyList(),
                    change.getSection() == o3.SectionType.FAVORITES

            );
        }
    }

    private final JsonStore<CustomizationInfo> store;
    private Listener listener;

    public OrderingSyncService(Listener listener) {
        String deviceId = DeviceInfo.deviceId;

        GdLogger.logWarningTagged(OrderingSyncService.class, "Personalization Service", "Sync service created for " + deviceId);

        // The store key includes the device id, matching the per-device marker key.
        store = new JsonStore<>(String.format(
                Locale.US, "launchercustomizationinfo_%s", deviceId),
                this);
        this.listener = listener;
    }

    public void requestOrdering() {
        GdLogger.logWarningTagged(OrderingSyncService.class, "Personalization Service", "Request ordering from server.");
        store.get(CustomizationInfo.class);
    }

    public void sendOrdering(List<x3.SectionedItem> ordering, String modelName) {

        List<OrderingRecord> records = CollectionUtils.mapAll(
                ordering, new RecordMapper());

        GdLogger.logWarningTagged(OrderingSyncService.class, "Personalization Service", "Send ordering to server.");

        // Each upload is stamped with the current time and carries the marker passed in.
        store.update2(
                new CustomizationInfo(
                        "launchercustomizationinfo",
                        records,
                        new Date(),
                        modelName));
    }

    /**
     * Uses the same record format as sendOrdering, but takes already-stored records, so no mapping
     * is needed.
     */
    public void sendCachedOrdering(List<OrderingRecord> serializable, String modelName) {
        GdLogger.logWarningTagged(OrderingSyncService.class, "Personalization Service", "Resend cashed ordering to server.");
        store.update2(
                new CustomizationInfo(
                        "launchercustomizationinfo",
                        serializable,
                        new Date(),
                        modelName));
    }

    @Override
    public void onLoaded(CustomizationInfo response) {
        // A null response means the server holds no record, and the listener clears the local
        // ordering.
        if (response == null) {
            GdLogger.logWarningTagged(OrderingSyncService.class, "Personalization Service", "We receive empty ordering from server.");
            listener.onOrderingCleared();
        } else {
            String marker = response.marker;
            GdLogger.logWarningTagged(OrderingSyncService.class, "Personalization Service", "Ordering received from server. Notify listener.");
            listener.onOrderingReceived(response.records, marker);
        }
    }

    @Override
    public void onCreateSucceeded(CustomizationInfo response) {
        listener.onOrderingSubmitted(response.marker);
    }

    @Override
    public void onCreateFailed(CustomizationInfo response) {
        listener.onOrderingSubmitFailed(response.marker);
    }

    @Override
    public void onFailure(String status) {
        // Reads the persisted state afresh. A failure counts as clearing only when no local
        // ordering was ever saved.
        OrderingSettings settingsReader = new OrderingSettings();
        if (settingsReader.getLocalMarker() == null) {
            listener.onOrderingCleared();
        }
    }
}
