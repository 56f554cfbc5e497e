package listitems;

/**
 * A row shown only while the toggle item whose id it carries is expanded (type 1).
 */
public interface ChildItem extends ListItem {
    int getParentId();
}
