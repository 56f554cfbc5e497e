package repository;

import app.launcher.sections.BaseSection;
import ordering.ListSorter;
import app.launcher.order.OrderStore;
import launcherutil.GdLogger;

import java.util.ArrayList;
import java.util.List;

/**
 * An {@link ItemRepository} that sorts the items set onto it by the current order.
 *
 * When the order changes, the items last set are sorted again and the repository is updated.
 */
public class OrderedItemRepository extends ItemRepository implements OrderStore.OrderChangeListener {

  private List<BaseSection> orderedItems;
  private ListSorter<BaseSection> orderStore;

  public OrderedItemRepository(ListSorter<BaseSection> orderStore) {
    super();
    this.orderStore = orderStore;
  }

  @Override
  public void setItems(List<BaseSection> items) {
    // Keeps the unsorted input so that an order change re-sorts from it.
    orderedItems = items;
    // Sorts a copy, leaving the caller's list in its given order.
    List<BaseSection> sorted = new ArrayList<>(items);
    orderStore.sort(sorted);
    super.setItems(sorted);
  }

  @Override
  public void onCleared() {
    GdLogger.logWarningTagged(
        OrderedItemRepository.class, "Personalization Service", "Order has changed. Update repository.");
    // Passes the stored input back through setItems, which stores it again and re-sorts it.
    if (orderedItems != null) {
      setItems(orderedItems);
    }
  }
}
