package app.launcher.view;

import java.util.Collection;
import java.util.List;

/**
 * Turns launcher items into the items a view shows.
 */
public interface ItemTransformer<T, S> {

    List<T> transform(Collection<S> items);
}
