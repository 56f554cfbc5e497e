/*
 * Mutable holder pairing a list of package names with a string-to-string map of entries.
 */
package misabex;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AllowListHolder {
    private List<String> packages;
    private Map<String,String> entries;

    /**
     * Starts with empty collections, so the getters return non-null until a setter stores null.
     */
    public AllowListHolder() {
        this.packages = new ArrayList<>();
        this.entries = new HashMap<>();
    }

    /**
     * Keeps the given references as they are; null arguments are stored unchanged.
     */
    public AllowListHolder(List<String> packages, Map<String, String> entries) {
        this.packages = packages;
        this.entries = entries;
    }

    public void setPackages(List<String> packages) {
        this.packages = packages;
    }

    public void setEntries(Map<String, String> entries) {
        this.entries = entries;
    }

    public List<String> getPackages() {
        return packages;
    }

    public Map<String, String> getEntries() {
        return entries;
    }
}
