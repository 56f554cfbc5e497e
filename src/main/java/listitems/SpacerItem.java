package listitems;

/**
 * Closing row of a list (type 4). It carries nothing; a tap on it is only logged.
 */
public class SpacerItem implements ListItem {
    @Override
    public int getType() {
        return 4;
    }
}
