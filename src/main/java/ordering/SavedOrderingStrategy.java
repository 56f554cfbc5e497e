/*
 * Orders sections by the saved node list. The saved keys are reconciled with the keys of the given
 * sections through CollectionUtils.retainAll and addIntersection. Each section's position is the
 * index of its key in the result, so sections sharing a key share a position.
 */
package ordering;

import launcherutil.CollectionUtils;

import java.util.ArrayList;
import java.util.List;

public class SavedOrderingStrategy implements OrderingStrategy {

    private final OrderingSettings settings;

    public SavedOrderingStrategy(OrderingSettings settings) {
        this.settings = settings;
    }

    @Override
    public Indexer createIndexer(List<app.launcher.sections.BaseSection> shortcuts) {
        final List<String> inputKeys = CollectionUtils.mapAll(shortcuts, new CollectionUtils.Mapper<app.launcher.sections.BaseSection, String>() {
            @Override
            public String apply(app.launcher.sections.BaseSection element) {
                return element.getKey();
            }
        });
        // A mutable copy is made because the settings list is an unmodifiable view and the calls
        // below work on this list.
        List<String> savedOrdering = new ArrayList<String>(
                CollectionUtils.mapAll(settings.getOrdering(), new LabelMapper()));

        CollectionUtils.retainAll(savedOrdering, inputKeys);
        CollectionUtils.addIntersection(savedOrdering, inputKeys);

        final List<String> savedKeys = savedOrdering;

        return new Indexer() {
            @Override
            public Integer indexOf(app.launcher.sections.BaseSection element) {
                // A key missing from the reconciled list gets -1, which sorts before every listed
                // key.
                return savedKeys.indexOf(element.getKey());
            }
        };
    }

    private class LabelMapper implements CollectionUtils.Mapper<appinfo.AppNode, String> {
        @Override
        public String apply(appinfo.AppNode element) {
            return element.key;
        }
    }
    
}
