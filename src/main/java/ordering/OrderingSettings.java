/*
 * Holds the ordering state, made of a local marker, a sync marker and a node list, loaded from
 * LauncherConfig on construction. Each change swaps in a new OrderingState instead of editing the
 * old one. saveOrdering writes to storage only when asked, setSyncMarker always writes, and clear
 * wipes stored personalization. The favourites dismiss flag goes straight through LauncherConfig
 * and is not part of the state.
 */
package ordering;

import com.solmetro.launcher.config.LauncherConfig;

import java.util.Collections;
import java.util.List;

public class OrderingSettings {

    public static class OrderingState {

        public final String localMarker;
        public final String syncMarker;
        public final List<appinfo.AppNode> ordering;

        public OrderingState(String localMarker, String syncMarker, List<appinfo.AppNode> ordering) {
            this.localMarker = localMarker;
            this.syncMarker = syncMarker;
            // The list is wrapped, not copied, so callers cannot change it through this field, but
            // later changes to the passed list still show through.
            this.ordering = Collections.unmodifiableList(ordering);
        }
    }

    private OrderingState state;

    public OrderingSettings() {
        this.state = LauncherConfig.getLauncherPersonalization();
    }

    public List<appinfo.AppNode> getOrdering() {
        return state.ordering;
    }

    String getLocalMarker() {
        return state.localMarker;
    }

    public boolean getDismissStatus() {
        return LauncherConfig.isFavServiceCached();
    }

    void persist() {
        LauncherConfig.saveLauncherPersonalization(state);
    }

    public void setDismissStatus(boolean status) {
        LauncherConfig.saveFavServiceEnabled(status);
    }

    void saveOrdering(List<appinfo.AppNode> ordering, String localMarker, String syncMarker, boolean isPermanent) {
        state = new OrderingState(localMarker,syncMarker, ordering);
        if(isPermanent) {
            persist();
        }
    }

    boolean isUsingDefaultOrdering() {
        // A null local marker means nothing has been saved locally; clear sets it back to null.
        return state.localMarker == null;
    }

    String getSyncMarker() {
        return state.syncMarker;
    }

    void setSyncMarker(String syncMarker) {
        state = new OrderingState(state.localMarker, syncMarker, state.ordering);
        persist();
    }

    void clear() {
        state = new OrderingState(null, null, Collections.<appinfo.AppNode> emptyList());
        LauncherConfig.clearPersonalization();
    }
}
