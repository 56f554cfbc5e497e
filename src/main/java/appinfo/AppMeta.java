/*
 * Groups an id with three string-keyed maps (boolean flags, string labels, boolean states) and
 * hands them back unchanged; the maps are stored as passed, not copied.
 */
package appinfo;

import java.util.Collections;
import java.util.Map;

public class AppMeta {

    /**
     * Shared placeholder with a null id and immutable empty maps, so writing through its getters
     * throws UnsupportedOperationException.
     */
    public static final AppMeta EMPTY = new AppMeta(null, Collections.emptyMap(), Collections.emptyMap(), Collections.emptyMap());
    private final Map<String, Boolean> flags;
    private final String id;
    private final Map<String, String> labels;
    private final Map<String, Boolean> states;

    public AppMeta(String id, Map<String, Boolean> flags, Map<String, String> labels, Map<String, Boolean> states) {
        this.flags = flags;
        this.labels = labels;
        this.states = states;
        this.id = id;
    }

    public Map<String, Boolean> getFlags() {
        return flags;
    }

    public Map<String, String> getLabels() {
        return labels;
    }

    public String getId() {
        return id;
    }

    public Map<String, Boolean> getStates() {
        return states;
    }

}
