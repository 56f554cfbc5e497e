/*
 * Keeps three section lists (reordered, source and pending) and rebuilds one merged list whenever
 * any of them is replaced, pushing it straight to the repository through setItems. The merge
 * copies the reordered list, then applies addIntersection with the source list after passing it
 * through removeMatching for section types 4 and 5, and finally applies addIntersection with the
 * pending list.
 */
package repository;

import app.launcher.sections.BaseSection;
import launcherutil.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Merges reordered, source and pending items. Whenever one of them changes, the merged list is
 * set on the repository.
 */
public class ItemMerger {
  private ItemRepository repository;
  private List<BaseSection> sourceItems;
  private List<BaseSection> reorderedItems;
  private List<BaseSection> pendingItems;

  /**
   * All three lists start empty, so the first setter call can merge without null checks; lists not
   * yet set count as empty.
   */
  public ItemMerger(ItemRepository repository) {
    sourceItems = Collections.emptyList();
    reorderedItems = Collections.emptyList();
    pendingItems = Collections.emptyList();
    this.repository = repository;
  }

  private void notifyRepository() {
    repository.setItems(mergeItems(reorderedItems, sourceItems, pendingItems));
  }

  private List<BaseSection> mergeItems(List<BaseSection> reorderedItems, List<BaseSection> sourceItems,
                                        List<BaseSection> pendingItems) {
    // Section types 4 and 5 are matched.
    List<BaseSection> sourceWithoutSpacers = CollectionUtils.removeMatching(sourceItems,
        new CollectionUtils.Predicate<BaseSection>() {
          @Override
          public Boolean apply(BaseSection item) {
            return item.getSectionType() == 4
                || item.getSectionType() == 5;
          }
        });
    // A fresh copy, so the additions below never change the stored reordered list.
    List<BaseSection> result = new ArrayList<>(reorderedItems);
    CollectionUtils.addIntersection(result, sourceWithoutSpacers);
    CollectionUtils.addIntersection(result, pendingItems);
    return result;
  }

  /**
   * Stores the caller's list itself, not a copy; each setter call triggers a full merge and a
   * repository update.
   */
  public void setReorderedItems(List<BaseSection> reorderedItems) {
    this.reorderedItems = reorderedItems;
    notifyRepository();
  }

  public void setSourceItems(List<BaseSection> sourceItems) {
    this.sourceItems = sourceItems;
    notifyRepository();
  }

  public void setPendingItems(List<BaseSection> pendingItems) {
    this.pendingItems = pendingItems;
    notifyRepository();
  }

  public ItemRepository getRepository() {
    return repository;
  }
}
