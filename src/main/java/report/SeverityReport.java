/*
 * Collects, per integer id, a severity and a list of message entries for one named, dated report,
 * and keeps the ids ordered by severity. putSeverity and addEntry fill separate maps, so an id can
 * have entries without a severity or the reverse; the getters fall back to NONE and an empty list.
 */
package report;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SeverityReport {
    public static class Entry {
        rating.Severity severity;
        String message;

        Entry(String message, rating.Severity severity) {
            this.message = message;
            this.severity = severity;
        }

        public rating.Severity getSeverity() {
            return severity;
        }

        public String getMessage() {
            return message;
        }
    }

    /**
     * Holds every id passed to putSeverity, re-sorted on each call; a repeated id appears once per
     * call.
     */
    private final List<Integer> sortedIds = new ArrayList<Integer>();
    private final Map<Integer, rating.Severity> severities = new HashMap<Integer, rating.Severity>();
    private final Map<Integer, List<Entry>> entries = new HashMap<Integer, List<Entry>>();
    private final Map<Integer, String> messages = new HashMap<Integer, String>();
    private final Date date;
    private final String name;

    public SeverityReport(Date date, String name) {
        this.date = date;
        this.name = name;
    }

    public rating.Severity getSeverity(int id) {
        if (!severities.containsKey(id)) {
            return rating.Severity.NONE;
        }
        return severities.get(id);
    }

    public List<Entry> getEntries(int id) {
        List<Entry> result = entries.get(id);
        if (result != null) {
            return result;
        }
        // The stored list is returned live, so changes to it show in the report; this empty
        // fallback is immutable.
        return Collections.<Entry>emptyList();
    }

    public List<Integer> getSortedIds() {
        return sortedIds;
    }

    public SeverityReport addEntry(int id, String message, rating.Severity severity) {
        List<Entry> result = entries.get(id);
        if (result == null) {
            result = new LinkedList<Entry>();
            entries.put(id, result);
        }
        result.add(new Entry(message, severity));
        return this;
    }

    public SeverityReport putSeverity(int id, rating.Severity severity) {
        severities.put(id, severity);
        sortedIds.add(id);
        // Ids are put into severities before this sort, so the comparator never looks up a missing
        // key; Collections.sort is stable, so equal severities keep insertion order.
        Collections.sort(sortedIds, new Comparator<Integer>() {
            /**
             * Compares severities in descending order.
             */
            @Override
            public int compare(Integer o1, Integer o2) {
                // Higher ordinal sorts first: with ordinal 3 for o2 and 1 for o1 the result is 2,
                // placing o2 before o1.
                return severities.get(o2).ordinal() - severities.get(o1).ordinal();
            }
        });
        return this;
    }

    public Date getDate() {
        return date;
    }

    public String getMessage(int code) {
        return messages.get(code);
    }

    public String getName() {
        return name;
    }
}
