package model;

import java.util.Collections;
import java.util.Map;

/**
 * Launcher markers: per-key flags of a group (with the group id), labels and dismiss states.
 */
public class MarkerData {

    public static final MarkerData EMPTY = new MarkerData(null, Collections.<String, Boolean>emptyMap(),
            Collections.<String, String>emptyMap(), Collections.<String, Boolean>emptyMap());

    private final String id;
    private final Map<String, Boolean> flags;
    private final Map<String, String> labels;
    private final Map<String, Boolean> dismissStatus;

    public MarkerData(String id, Map<String, Boolean> flags, Map<String, String> labels, Map<String, Boolean> dismissStatus) {
        this.id = id;
        this.flags = flags;
        this.labels = labels;
        this.dismissStatus = dismissStatus;
    }

    public String getId() {
        return id;
    }

    public Map<String, Boolean> getFlags() {
        return flags;
    }

    public Map<String, String> getLabels() {
        return labels;
    }

    public Map<String, Boolean> getDismissStatus() {
        return dismissStatus;
    }
}
