/*
 * Builds a position lookup for launcher sections in three bands. Sections whose package name and
 * section type match a fixed table take that table's rank. Other sections take consecutive numbers
 * from 500 in input order, and sections whose package name starts with webapp: take consecutive
 * numbers from a higher base. createIndexer buckets each section by its number in a TreeMap,
 * flattens the buckets and answers positions from that flat list.
 */
package ordering;

import com.solmetro.launcher.controller.PackageEntry;

import launcherutil.CollectionUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class DefaultOrderingStrategy implements OrderingStrategy {

    /**
     * Ranks run from 1 to 33, all below the 500 where unmatched sections start, so a matched
     * section sorts ahead of every unmatched one. The key pairs a package name with a section
     * type, so one package can hold several ranks: the first entry's package appears with types 1,
     * 3 and 2 at ranks 1, 4 and 17.
     */
    public static final Map<PackageEntry, Integer> knownApps = new HashMap<PackageEntry, Integer>() {
        {
            put(new PackageEntry("com.solmetro.gcs", 1), 1);
            put(new PackageEntry("com.garrobex.gd.tasks", 1), 2);
            put(new PackageEntry("com.garrobex.gd.notes", 1), 3);
            put(new PackageEntry("com.solmetro.gcs", 3), 4);
            put(new PackageEntry("com.solmetro.gcs.g3.enterprise", 1), 5);
            put(new PackageEntry("com.garrobex.gd.tasks.enterprise", 1), 6);
            put(new PackageEntry("com.garrobex.gd.notes.enterprise", 1), 7);
            put(new PackageEntry("com.solmetro.gcs.g3.enterprise", 3), 8);
            put(new PackageEntry("com.solmetro.eagoodconnect", 0), 9);
            put(new PackageEntry("com.solmetro.goodconnect", 0), 10);
            put(new PackageEntry("com.solmetro.goodconnect2.enterprise", 0), 11);
            put(new PackageEntry("com.solmetro.goodaccess.enterprise", 1), 12);
            put(new PackageEntry("com.solmetro.gdgma", 1), 13);
            put(new PackageEntry("com.solmetro.launcher.internal", 6), 14);
            put(new PackageEntry("com.solmetro.gdgma", 3), 15);
            put(new PackageEntry("com.solmetro.goodaccess.enterprise", 3), 16);
            put(new PackageEntry("com.solmetro.gcs", 2), 17);
            put(new PackageEntry("com.garrobex.gd.tasks", 2), 18);
            put(new PackageEntry("com.garrobex.gd.notes", 2), 19);
            put(new PackageEntry("com.solmetro.gcs.g3.enterprise", 2), 20);
            put(new PackageEntry("com.garrobex.gd.tasks.enterprise", 2), 21);
            put(new PackageEntry("com.garrobex.gd.notes.enterprise", 2), 22);
            put(new PackageEntry("com.solmetro.gdgma", 2), 23);
            put(new PackageEntry("com.solmetro.goodaccess.enterprise", 2), 24);
            put(new PackageEntry("com.solmetro.android.gdagent", 0), 25);
            put(new PackageEntry("com.solmetro.goodshare", 0), 26);
            put(new PackageEntry("com.solmetro.goodshare.enterprise", 0), 27);
            put(new PackageEntry("com.solmetro.watchdox", 0), 28);
            put(new PackageEntry("com.solmetro.watchdox.enterprise", 0), 29);
            put(new PackageEntry("com.brarovia.mobilefusion.client", 1), 30);
            put(new PackageEntry("com.brarovia.mobilefusion.client.dev", 1), 31);
            put(new PackageEntry("com.garrobex.protect", 1), 32);
            put(new PackageEntry("com.garrobex.protect.enterprise", 1), 33);
        }
    };

    /**
     * These counters belong to the instance and are reset by each createIndexer call. The web-app
     * range starts above every index the other items can take.
     */
    private int webappIndex = 1000;
    private int otherIndex = 500;

    /**
     * Each unmatched section draws a fresh number, so only sections that hit the same table entry
     * share a bucket, and they keep their input order inside it.
     */
    private void addToGroup(Map<Integer, List<app.launcher.sections.BaseSection>> groups, app.launcher.sections.BaseSection elem) {

        Integer index = computeIndex(elem);
        List<app.launcher.sections.BaseSection> group = groups.containsKey(index) ? groups.get(index) : new ArrayList<app.launcher.sections.BaseSection>();

        group.add(elem);
        groups.put(index, group);
    }

    /**
     * Returns the table rank or the next counter value. Each call advances a counter, so it must
     * run once per section in input order for unmatched sections to keep their relative order.
     */
    private Integer computeIndex(app.launcher.sections.BaseSection elem) {
        /*
         * Order:
         *  1. Known packages with sectionType taken into account
         *  2. All others
         *  3. Web Applications
         */
        int index;
        PackageEntry mAppId = new PackageEntry(elem.getPackageName(), elem.getSectionType());

        if (knownApps.containsKey(mAppId)) {
            index = knownApps.get(mAppId);
        } else if (elem.getPackageName().toLowerCase(Locale.getDefault()).startsWith("webapp:".toLowerCase(Locale.getDefault()))) {
            index = webappIndex;
            webappIndex++;
        } else {
            index = otherIndex;
            otherIndex++;
        }

        return index;
    }

    @Override
    public Indexer createIndexer(List<app.launcher.sections.BaseSection> ios) {
        TreeMap<Integer, List<app.launcher.sections.BaseSection>> groups = new TreeMap<>();
        otherIndex = 500;
        // With 3 sections the web-app base stays 1000. With 700 sections it becomes 1200, above
        // the 500 to 1199 span the other sections can use.
        webappIndex = Math.max(1000, otherIndex + ios.size());
        for (app.launcher.sections.BaseSection elem : ios) {
            addToGroup(groups, elem);
        }
        // A TreeMap yields its values in ascending key order, so the groups go in as table ranks,
        // then other sections, then web apps.
        final List<app.launcher.sections.BaseSection> flattened = CollectionUtils.concatLists(groups.values(), new ArrayList<app.launcher.sections.BaseSection>());
        return new Indexer() {
            @Override
            public Integer indexOf(app.launcher.sections.BaseSection element) {
                // List.indexOf compares with equals and returns -1 for a section not in the list
                // the indexer was built from.
                return flattened.indexOf(element);
            }
        };
    }
}
