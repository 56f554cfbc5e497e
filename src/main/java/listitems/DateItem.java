package listitems;

import java.util.Date;

/**
 * Row that shows when a report was made, relative to now.
 */
public class DateItem implements ListItem {
    private final Date date;

    public DateItem(Date date) {
        this.date = date;
    }

    public Date getDate() {
        return date;
    }

    @Override
    public int getType() {
        return 3;
    }
}
