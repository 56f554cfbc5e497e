package listitems;

import rating.Severity;

/**
 * A row under a toggle item (type 1): a text and its priority, shown as a priority header while the
 * toggle item whose id it carries is expanded.
 */
public class PriorityHeaderItem implements ChildItem {
    private final int parentId;
    private final String text;
    private final Severity priority;

    public PriorityHeaderItem(int parentId, String text, Severity priority) {
        this.parentId = parentId;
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
    public int getParentId() {
        return parentId;
    }

    @Override
    public int getType() {
        return 1;
    }
}
