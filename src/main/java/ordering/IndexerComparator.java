/*
 * Compares sections by the difference of their indexer positions, so sorting reproduces the
 * indexer's order. The indexers shown return -1 for unknown sections, so those sections sort
 * first.
 */
package ordering;

import java.util.Comparator;

public class IndexerComparator implements Comparator<app.launcher.sections.BaseSection> {

    private Indexer indexer;

    public IndexerComparator(Indexer indexer) {
        this.indexer = indexer;
    }

    @Override
    public int compare(app.launcher.sections.BaseSection left, app.launcher.sections.BaseSection right) {
        int result = indexer.indexOf(left) - indexer.indexOf(right);
        return result;
    }

}
