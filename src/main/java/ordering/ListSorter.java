/*
 * Reorders a list in place; PersonalizationService implements it for launcher sections.
 */
package ordering;

import java.util.List;

public interface ListSorter<T> {
    void sort(List<T> list);
}
