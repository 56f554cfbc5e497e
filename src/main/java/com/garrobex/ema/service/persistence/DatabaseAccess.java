package com.garrobex.ema.service.persistence;

import android.content.ContentValues;
import android.database.Cursor;

/**
 * Provides a subset of database access methods.
 */
public interface DatabaseAccess {
    Cursor query(String table,
                 String[] columns,
                 String selection,
                 String[] selectionArgs,
                 String groupBy,
                 String having,
                 String orderBy);

    void endTransaction();

    Cursor query(String table,
                 String[] columns,
                 String selection,
                 String[] selectionArgs,
                 String groupBy,
                 String having,
                 String orderBy,
                 String limit);

    /**
     * selectionArgs bind in order to the ? placeholders in sql.
     */
    Cursor rawQuery(String sql,
                    String[] selectionArgs);

    void setTransactionSuccessful();

    boolean isOpen();

    /**
     * Closes and deletes the database file. A store with no file of its own has nothing to delete.
     */
    default boolean deleteDatabase() {
        return false;
    }

    /**
     * Returns the new row id, or -1 on failure.
     */
    long insert(String table, String nullColumnHack, ContentValues values);

    /**
     * Returns the number of rows deleted.
     */
    int delete(String table, String whereClause, String[] whereArgs);

    /**
     * Returns the number of rows changed.
     */
    int update(String table, ContentValues values, String whereClause, String[] whereArgs);

    /**
     * Call order: beginTransaction, the work, setTransactionSuccessful, then endTransaction.
     */
    void beginTransaction();
}
