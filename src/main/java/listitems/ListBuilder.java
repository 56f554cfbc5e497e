/*
 * Turns a SeverityReport into a flat list of display items. Report types are visited in sorted-id
 * order. Each type with entries gets a TaskItem header, followed by one PriorityHeaderItem per
 * entry. After that come a date item, an optional group item and a final spacer.
 */
package listitems;

import android.text.TextUtils;

import java.util.LinkedList;
import java.util.List;

import report.SeverityReport;

public class ListBuilder {

    private List<ListItem> items;

    private void addItem(ListItem item) {
        items.add(item);
    }

    public static ListBuilder fromReport(SeverityReport report) {

        if (report == null) {
            // A null report gives a null builder, not an empty one, so callers must check for
            // null.
            return null;
        }

        ListBuilder list = new ListBuilder();
        for (Integer type : report.getSortedIds()) {
            // Types with no entries are skipped entirely, so no header appears without entries
            // beneath it.
            if (report.getEntries(type).size() == 0) {
                continue;
            }
            // Example: a type with two entries yields this header with count 2, then two entry
            // rows.
            TaskItem header = new TaskItem(type, type, report.getSeverity(type), report.getMessage(type), report.getEntries(type).size());
            list.addItem(header);
            for (SeverityReport.Entry rentry : report.getEntries(type)) {
                PriorityHeaderItem entry = new PriorityHeaderItem(type, rentry.getMessage(), rentry.getSeverity());
                list.addItem(entry);
            }
        }

        list.addItem(new DateItem(report.getDate()));

        // The group row is added only when the report name is neither null nor empty.
        if (!TextUtils.isEmpty(report.getName())) {
            list.addItem(new GroupItem(report.getName()));
        }

        list.addItem(new SpacerItem());

        return list;
    }

    public ListBuilder() {
        items = new LinkedList<ListItem>();
    }

    public List<ListItem> getItems() {
        // Returns the internal list itself, so callers' changes affect this builder.
        return items;
    }

}
