/*
 * Gives a section's position in an ordering; smaller positions sort earlier.
 */
package ordering;

public interface Indexer {
    Integer indexOf(app.launcher.sections.BaseSection element);
}
