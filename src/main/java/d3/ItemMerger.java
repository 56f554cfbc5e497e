package d3;

import app.launcher.model.LauncherItem;
import f4.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Merges reordered, source and pending items. Whenever one of them changes, the merged list is
 * set on the repository.
 */
public class ItemMerger {
  private ItemRepository repository;
  private List<LauncherItem> sourceItems;
  private List<LauncherItem> reorderedItems;
  private List<LauncherItem> pendingItems;

  public ItemMerger(ItemRepository repository) {
    // All three lists start empty, so the first setter call merges against empty lists.
    sourceItems = Collections.emptyList();
    reorderedItems = Collections.emptyList();
    pendingItems = Collections.emptyList();
    this.repository = repository;
  }

  private void notifyRepository() {
    // Every setter recomputes the full merge, so each setter call reaches repository.setItems
    // once.
    repository.setItems(mergeItems(reorderedItems, sourceItems, pendingItems));
  }

  private List<LauncherItem> mergeItems(List<LauncherItem> reorderedItems, List<LauncherItem> sourceItems,
                                        List<LauncherItem> pendingItems) {
    // Section types 4 and 5 are matched.
    List<LauncherItem> sourceWithoutSpacers = CollectionUtils.removeMatching(sourceItems,
        new CollectionUtils.Predicate<LauncherItem>() {
          @Override
          public Boolean apply(LauncherItem item) {
            // Items of section type 4 or 5 are dropped from the source list only; reordered and
            // pending items keep them.
            return item.getSectionType() == 4
                || item.getSectionType() == 5;
          }
        });
    // Reordered items come first, then source items, then pending items are added, in that order.
    List<LauncherItem> result = new ArrayList<>(reorderedItems);
    CollectionUtils.addIntersection(result, sourceWithoutSpacers);
    CollectionUtils.addIntersection(result, pendingItems);
    return result;
  }

  public void setReorderedItems(List<LauncherItem> reorderedItems) {
    this.reorderedItems = reorderedItems;
    notifyRepository();
  }

  public void setSourceItems(List<LauncherItem> sourceItems) {
    this.sourceItems = sourceItems;
    notifyRepository();
  }

  public void setPendingItems(List<LauncherItem> pendingItems) {
    this.pendingItems = pendingItems;
    notifyRepository();
  }

  public ItemRepository getRepository() {
    return repository;
  }
}
