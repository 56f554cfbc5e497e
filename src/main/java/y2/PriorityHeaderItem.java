package y2;

import rating.Severity;

/**
 * Header row of a priority group: a text and the group's priority. Its type code has no row of its
 * own, so the list shows it as a priority header.
 */
public class PriorityHeaderItem implements ListItem {
    private final String text;
    private final Severity priority;

    public PriorityHeaderItem(String text, Severity priority) {
        this.text = text;
        this.priority = priority;
    }

    public String getText() {
        return text;
    }

    public Severity getPriority() {
        return priority;
    }

    @Override
    public int getType() {
        return 5;
    }
}
