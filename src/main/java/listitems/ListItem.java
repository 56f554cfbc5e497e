package listitems;

/**
 * A row of a list. The type code is the adapter's view type: 0 task, 1 child of a toggle item,
 * 2 group, 3 date, 4 clickable; any other code shows as a priority header.
 */
public interface ListItem {
    int getType();
}
