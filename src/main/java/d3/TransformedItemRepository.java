package d3;

import app.launcher.model.LauncherItem;
import f4.GdLogger;
import app.launcher.view.ItemTransformer;
import app.launcher.view.ViewItem;

import com.solmetro.launcher.controller.ItemSource;

import java.util.Collection;
import java.util.Collections;
import java.util.List;

/**
 * Repository layer for storing list of {@link ViewItem} items, transformed from
 * {@link LauncherItem} items.
 */
public class TransformedItemRepository extends ItemSource<ViewItem> {

  private List<ViewItem> items;
  private ItemTransformer<ViewItem, LauncherItem> transformer;

  public TransformedItemRepository(ItemTransformer<ViewItem, LauncherItem> transformer) {
    // Empty until setItems runs, even though a transformer is already held.
    this.items = Collections.emptyList();
    this.transformer = transformer;
  }

  public void setItems(Collection<LauncherItem> items) {
    // Stores the transformer's output, not the given collection, so getItems returns view items.
    this.items = transformer.transform(items);
    GdLogger.logWarningTagged(
        ItemRepository.class, "Personalization Service", "Repository has changed. Notify listeners.");
    notifyListeners(this.items);
  }

  @Override
  public Collection<ViewItem> getItems() {
    return items;
  }
}
