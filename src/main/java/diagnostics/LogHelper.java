package diagnostics;

import android.content.Context;
import android.os.Bundle;

import app.ServiceContainer;

import com.garrobex.ema.service.persistence.LogEntry;
import com.garrobex.ema.service.persistence.LogStore;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the device logging events of each type until the server has fetched and removed them:
 * they are the records of the client database's log store, one app name per type. Items are
 * Bundles, as the logging jobs send them.
 */
public class LogHelper {

    public LogHelper(Context context) {
    }

    private static LogStore getLogStore() {
        return ServiceContainer.getInstance().getDb().getLogAccess();
    }

    public synchronized ArrayList<Bundle> getLogItems(String type) {
        ArrayList<Bundle> items = new ArrayList<>();
        if (type == null) {
            return items;
        }
        for (LogEntry entry : getLogStore().getLogsByApp(type)) {
            items.add(entry.toBundle());
        }
        return items;
    }

    public synchronized void removeLogItems(List<Bundle> items) {
        if (items == null) {
            return;
        }
        List<LogEntry> entries = new ArrayList<>();
        for (Bundle item : items) {
            entries.add(LogEntry.fromBundle(item));
        }
        getLogStore().deleteLogs(entries);
    }
}
