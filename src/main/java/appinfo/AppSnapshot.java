/*
 * Records a named, dated list of AppNode items under an id; the fields are final, but the list and
 * Date are kept as passed, so their contents can still change.
 */
package appinfo;

import java.util.Date;
import java.util.List;

public class AppSnapshot {

    public final String id;
    public final List<AppNode> items;
    public final Date date;
    public final String name;

    public AppSnapshot(String id, List<AppNode> items, Date date, String name) {
        this.id = id;
        this.items = items;
        this.date = date;
        this.name = name;
    }

}
