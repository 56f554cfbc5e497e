package packages;

import java.util.Set;

/**
 * Supplies the names of the packages whose sections the launch pad shows.
 */
public interface SectionsProvider {

    /**
     * Adds the package names to load to the given set.
     */
    void loadPackages(Set<String> packageNames);
}
