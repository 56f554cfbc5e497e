package listitems;

/**
 * A row that expands and collapses the child rows that follow it (type 0). The id names it among
 * the expanded items; the child count is how many rows it shows or hides.
 */
public interface ToggleItem extends ListItem {
    int getId();

    int getChildCount();
}
