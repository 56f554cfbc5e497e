package listitems;

/**
 * Clickable row that carries a report's note.
 */
public class GroupItem implements ListItem {
    private final String note;

    public GroupItem(String note) {
        this.note = note;
    }

    /**
     * The note the row carries, passed on to the result listener when the row is tapped.
     */
    public String getItems() {
        return note;
    }

    @Override
    public int getType() {
        return 2;
    }
}
