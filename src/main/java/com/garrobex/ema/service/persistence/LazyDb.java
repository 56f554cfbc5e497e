package com.garrobex.ema.service.persistence;

import android.content.Context;

import java.util.EnumSet;

import logging.ReportLogger;

/**
 * A DB wrapper that obtains its non-shared database lazily upon first access
 */
public class LazyDb extends Db {

    private DatabaseAccess lazyDatabase;

    private final ApplicationRules.DirectBootHelper directBootHelper;
    private final DatabaseAccess sharedDb;
    private LogStore logStore;

    /** only types in this set are stored in the shared database */
    private static final EnumSet<DbEnum> sharedTypes = EnumSet.of(DbEnum.DIRECT_BOOT_DATA, DbEnum.COMPLIANCE_RULE_DATA, DbEnum.GEOLOCATION_PROFILE, DbEnum.COMMANDS);

    LazyDb(Context context, ApplicationRules.DirectBootHelper directBootHelper, DatabaseAccess sharedDb, boolean fresh, ReportLogger logger) {
        super(context, fresh, logger);
        this.directBootHelper = directBootHelper;
        this.sharedDb = sharedDb;
    }

    /**
     * Synchronized. Opens the non-shared database and its log store on first use.
     */
    private synchronized void ensureLazyDb() {
        if (lazyDatabase == null) {
            lazyDatabase = directBootHelper.createDatabase();
            logStore = new LogStore(lazyDatabase);
        }
    }

    @Override
    protected DatabaseAccess getDatabaseAccess(DbEnum id) {
        if (sharedTypes.contains(id)) {
            return sharedDb;
        } else {
            ensureLazyDb();
            return lazyDatabase;
        }
    }


    @Override
    public boolean isReady() {
        // Forces the non-shared database to open, so this is never a passive check.
        ensureLazyDb();
        return lazyDatabase.isOpen() && sharedDb.isOpen();
    }

    @Override
    public synchronized LogStore getLogAccess() {
        ensureLazyDb();
        return logStore;
    }
}
