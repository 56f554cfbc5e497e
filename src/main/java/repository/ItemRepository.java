package repository;

import app.launcher.sections.BaseSection;
import launcherutil.GdLogger;

import com.solmetro.launcher.controller.ItemSource;

import java.util.Collections;
import java.util.List;

/**
 * Repository layer for storing list of {@link BaseSection} items.
 *
 * Subscribers to the repository will be notified when items are set on the repository.
 */
public class ItemRepository extends ItemSource<BaseSection> {
  private List<BaseSection> items;

  public ItemRepository() {
    // Starts as an immutable empty list, so getItems does not return null before the first setItems.
    items = Collections.emptyList();
  }

  @Override
  public List<BaseSection> getItems() {
    return items;
  }

  public void setItems(List<BaseSection> items) {
    // Keeps the caller's list, not a copy, and passes that same list on.
    this.items = items;
    GdLogger.logWarningTagged(
        ItemRepository.class, "Personalization Service", "Repository has changed. Notify listeners.");
    notifyListeners(this.items);
  }
}
