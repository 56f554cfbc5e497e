package y2;

/**
 * Clickable row that carries a report's note.
 */
public class GroupItem implements ListItem {
    private final String note;

    public GroupItem(String note) {
        this.note = note;
    }

    @Override
    public int getType() {
        return 2;
    }
}
