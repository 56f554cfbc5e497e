/*
 * Contract for narrowing a collection to the items that pass.
 */
package filters;

import java.util.Collection;

public interface Filter2<T> {
    Collection<T> filter(Collection<T> items);
}
