/*
 * Opens the legacy SQLite database "MobileFusionDB" at version 3 as one instance per process and
 * reads its Profile and ProfileProperty tables. Opening happens in the constructor, so onCreate or
 * onUpgrade may run during the first getInstance. Neither of them creates or changes tables;
 * onCreate only records that the file had no schema.
 */
package com.garrobex.ema.service.persistence;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

import logging.ReportLogger;

/**
 * Database Helper, used to read profiles stored in the legacy unencrypted MobileFusionDB database.
 */
public final class MobileFusionDbHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "MobileFusionDB";
    private static final int DB_VERSION = 3;
    private static final Object instanceLock = new Object();
    /**
     * Static and shared by every instance. It starts false and is set to true only by onCreate,
     * which runs when the database file has no schema yet.
     */
    private static boolean freshDatabase;
    /**
     * volatile so the double-checked locking in getInstance never hands out a partly built
     * instance.
     */
    private static volatile MobileFusionDbHelper instance;

    private SQLiteDatabase database;

    private final ReportLogger logger = ReportLogger.getInstance();

    private MobileFusionDbHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
        database = getWritableDatabase();
    }

    private static void setFreshDatabase(final boolean value) {
        freshDatabase = value;
    }

    /**
     * Uses the application context so the singleton does not keep the caller's context alive.
     * After closeDatabase or dropTables, the same closed instance is still returned.
     */
    public static MobileFusionDbHelper getInstance(Context context) {
        if (instance == null) {
            synchronized (instanceLock) {
                if (instance == null) {
                    instance = new MobileFusionDbHelper(context.getApplicationContext());
                }
            }
        }
        return instance;
    }

    /**
     * Returns an open cursor over every column and row; the caller must close it.
     */
    public Cursor getProfiles() {
        return database.query("Profile", null, null, null, null, null, null);
    }

    /**
     * If one profile has duplicate property names, the value read last is kept.
     */
    public Map<String, String> getProfileProperties(long profileId) {
        Map<String, String> properties = new HashMap<>();
        try (Cursor cursor = database.query("ProfileProperty", new String[] {"Name", "Value"}, "ProfileId = ?",
                new String[] {"" + profileId}, null, null, null)) {
            while (cursor.moveToNext()) {
                int nameIndex = cursor.getColumnIndex("Name");
                int valueIndex = cursor.getColumnIndex("Value");

                String name = cursor.getString(nameIndex);
                String value = cursor.getString(valueIndex);

                properties.put(name, value);
            }
        }
        return properties;
    }

    public boolean isAvailable() {
        return database != null && database.isOpen();
    }

    public void closeDatabase() {
        database.close();
    }

    public boolean isFreshDatabase() {
        return freshDatabase;
    }

    /**
     * Drops the property table before the profile table and then closes the database, so
     * isAvailable returns false afterwards.
     */
    public void dropTables() {
        database.execSQL("DROP TABLE IF EXISTS ProfileProperty");
        database.execSQL("DROP TABLE IF EXISTS Profile");
        database.close();
    }

    @Override
    public void onCreate(final SQLiteDatabase db) {
        setFreshDatabase(true);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        logger.log(ReportLogger.infoLevel, MobileFusionDbHelper.class,
                "OnUpgrade db - unencrypted database is version " + oldVersion);
        database = db;
    }
}
