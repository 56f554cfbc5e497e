package s2;

import android.text.TextUtils;

import java.util.LinkedList;
import java.util.List;

import report.ReportData;
import y2.DateItem;
import y2.EntryItem;
import y2.GroupItem;
import y2.HeaderItem;
import y2.ListItem;
import y2.SpacerItem;

public class ListBuilder {

    private List<ListItem> items;

    private void addItem(ListItem item) {
        items.add(item);
    }

    /**
     * Returns null for a null report. Item order is each non-empty type's header and entries, then
     * the date, the optional note, and a closing spacer.
     */
    public static ListBuilder fromReport(ReportData report) {

        if (report == null) {
            return null;
        }

        ListBuilder list = new ListBuilder();
        for (Integer type : report.getKeys()) {
            // Skipping empty types keeps headers with a zero count out of the list.
            if (report.getEntries(type).size() == 0) {
                continue;
            }
            HeaderItem header = new HeaderItem(type, report.getTitle(type), report.getSeverity(type), report.getEntries(type).size());
            list.addItem(header);
            for (ReportData.Entry rentry : report.getEntries(type)) {
                EntryItem entry = new EntryItem(type, rentry.getName(), rentry.getValue());
                list.addItem(entry);
            }
        }

        // Added even when every type is empty, so the smallest list is date plus spacer.
        list.addItem(new DateItem(report.getDate()));

        if (!TextUtils.isEmpty(report.getNote())) {
            list.addItem(new GroupItem(report.getNote()));
        }

        list.addItem(new SpacerItem());

        return list;
    }

    public ListBuilder() {
        items = new LinkedList<ListItem>();
    }

    /**
     * Returns the internal list itself, so changes made by callers affect this builder.
     */
    public List<ListItem> getItems() {
        return items;
    }

}
