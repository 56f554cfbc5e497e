package model;

import java.util.Date;
import java.util.List;

/**
 * A launcher ordering record as synced with the server: its entries, when it was made and the
 * server's sync marker.
 */
public class SyncList {

    public final String id;
    public final List<AppEntry> orderedList;
    public final Date updateTime;
    public final String syncMarker;

    public SyncList(String id, List<AppEntry> orderedList, Date updateTime, String syncMarker) {
        this.id = id;
        this.orderedList = orderedList;
        this.updateTime = updateTime;
        this.syncMarker = syncMarker;
    }
}
