package repository;

import app.launcher.sections.BaseSection;
import launcherutil.GdLogger;

import com.solmetro.launcher.controller.ItemSource;

import java.util.Collections;
import java.util.List;

/**
 * Repository layer for storing secondary {@link BaseSection} items.
 */
public class SecondaryItemRepository extends ItemSource<BaseSection> {
  private List<BaseSection> items;

  public SecondaryItemRepository() {
    // Immutable empty list until setItems is first called.
    items = Collections.emptyList();
  }

  @Override
  public List<BaseSection> getItems() {
    return items;
  }

  public void setItems(List<BaseSection> items) {
    // The caller's list itself is stored, so later changes to it show through getItems.
    this.items = items;
    GdLogger.logWarningTagged(
        SecondaryItemRepository.class, "Personalization Service", "Repository has changed. Notify listeners.");
    notifyListeners(this.items);
  }

}
