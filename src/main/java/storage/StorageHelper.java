package storage;

import com.garrobex.ema.service.persistence.Db;

import removal.RemovalContext;

/**
 * Stored content that belongs to the managed device and is dropped when it is unmanaged: the
 * application screenshots kept in the Db.
 */
public class StorageHelper implements RemovalContext {

    private final Db db;

    public StorageHelper(Db db) {
        this.db = db;
    }

    @Override
    public void reset() {
        db.clearScreenshots();
    }
}
