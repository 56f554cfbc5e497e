/*
 * Describes one node in a tree of applications and groups: type, name, key and child list are
 * fixed, while the selected flag can be changed in place. Equality depends on the key and
 * selected, hashing on the key alone.
 */
package appinfo;

import java.util.List;

public class AppNode {

    public enum NodeType {Application, Group}

    public final NodeType type;
    public final String name;
    public final Boolean enabled;
    public final String key;
    public final List<AppNode> children;
    public boolean selected;

    public AppNode(NodeType type, String name, Boolean enabled, String key, List<AppNode> children) {
        this(type, name, enabled, key, children, false);
    }

    public AppNode(NodeType type, String name, Boolean enabled, String key, List<AppNode> children, boolean selected) {
        this.type = type;
        this.name = name;
        this.enabled = enabled;
        this.key = key;
        this.children = children;
        this.selected = selected;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || AppNode.class != o.getClass()) return false;
        AppNode appNode = (AppNode) o;
        // Two nodes are equal when both keys are null, whatever selected is, or when the keys are
        // equal and selected matches; key "k" with selected true versus false gives unequal nodes
        // with the same hash.
        if (key != null ? !key.equals(appNode.key) || selected != appNode.selected : appNode.key != null) {
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        return key != null ? key.hashCode() : 0;
    }

}
