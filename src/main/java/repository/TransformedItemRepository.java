package repository;

import app.launcher.sections.BaseSection;
import launcherutil.GdLogger;
import app.launcher.view.ItemTransformer;
import listitems.SectionedItem;

import com.solmetro.launcher.controller.ItemSource;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Repository layer for storing list of {@link SectionedItem} items, transformed from
 * {@link BaseSection} items.
 */
public class TransformedItemRepository extends ItemSource<SectionedItem> {

  private List<SectionedItem> items;
  private ItemTransformer<SectionedItem, BaseSection> transformer;

  public TransformedItemRepository(ItemTransformer<SectionedItem, BaseSection> transformer) {
    // Empty until setItems runs, even though a transformer is already held.
    this.items = Collections.emptyList();
    this.transformer = transformer;
  }

  public void setItems(Collection<BaseSection> items) {
    // Stores the transformer's output, not the given collection, so getItems returns view items.
    this.items = transformer.transform(items);
    GdLogger.logWarningTagged(
        ItemRepository.class, "Personalization Service", "Repository has changed. Notify listeners.");
    notifyListeners(this.items);
  }

  @Override
  public Collection<SectionedItem> getItems() {
    return items;
  }
}
