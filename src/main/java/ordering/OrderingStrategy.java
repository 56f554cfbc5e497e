package ordering;

import java.util.List;

/**
 * Builds an indexer from the full list of items to be sorted.
 */
public interface OrderingStrategy {
    Indexer createIndexer(List<app.launcher.sections.BaseSection> itemsToOrder);
}
