package listitems;

import rating.Severity;

/**
 * A task row (type 0): a state (0 to do, anything else done), a priority, an optional text and a
 * selection the row flips on tap. It toggles the child rows that follow it.
 */
public class TaskItem implements ToggleItem {
    private final int id;
    private final int state;
    private final Severity priority;
    private final String text;
    private final int childCount;
    private boolean selected;

    public TaskItem(int id, int state, Severity priority, String text, int childCount) {
        this.id = id;
        this.state = state;
        this.priority = priority;
        this.text = text;
        this.childCount = childCount;
    }

    public int getState() {
        return state;
    }

    public Severity getPriority() {
        return priority;
    }

    public String getText() {
        return text;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public int getChildCount() {
        return childCount;
    }

    @Override
    public int getType() {
        return 0;
    }
}
