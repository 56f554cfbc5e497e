/*
 * Implements DatabaseAccess over one SQLCipher SQLiteDatabase. The constructor builds an
 * EncryptedDatabaseHelper and opens the database immediately. After that, each query, write and
 * transaction call passes its arguments unchanged to that database. isOpen and deleteDatabase ask
 * the helper instead, and only these two methods are synchronized. Transactions follow the
 * SQLiteDatabase order: beginTransaction, then setTransactionSuccessful if the work succeeded,
 * then endTransaction, which commits only when the transaction was marked successful.
 */
package com.garrobex.ema.service.persistence;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import net.sqlcipher.database.SQLiteDatabase;

final class SqlCipherDatabaseAccess implements DatabaseAccess {

    /**
     * Helper that opened the database; it also answers isOpen and deleteDatabase.
     */
    private final EncryptedDatabaseHelper browserPolicy;
    private final SQLiteDatabase database;

    SqlCipherDatabaseAccess(Context context, String name, String random, boolean zapi) {
        browserPolicy = new EncryptedDatabaseHelper(context,
                name, random, zapi);
            // Opening in the constructor means an open failure surfaces from new. The final field
            // then stays fixed to this one database for the object's whole life.
            database = browserPolicy.openDatabase();
    }

    @Override
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy) {
        return database.query(table, columns, selection, selectionArgs,
                groupBy, having, orderBy
        );
    }

    @Override
    public void endTransaction() {
        database.endTransaction();
    }


    @Override
    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        return database.query(table,
                columns,
                selection,
                selectionArgs,
                groupBy,
                having,
                orderBy,
                limit);
    }

    @Override
    public Cursor rawQuery(String sql, String[] selectionArgs) {
        return database.rawQuery(sql, selectionArgs);
    }

    @Override
    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    @Override
    public synchronized boolean isOpen() {
        return browserPolicy.isOpen();
    }

    @Override
    public synchronized boolean deleteDatabase() {
        return browserPolicy.deleteDatabase();
    }

    @Override
    public long insert(String table, String nullColumnHack, ContentValues values) {
        return database.insert(table, nullColumnHack, values);
    }

    @Override
    public int delete(String table, String whereClause, String[] dbArgs) {
        return database.delete(table, whereClause, dbArgs);
    }

    @Override
    public int update(String table, ContentValues values, String whereClause, String[] dbArgs) {
        return database.update(table, values, whereClause, dbArgs);
    }

    @Override
    public void beginTransaction() {
        database.beginTransaction();
    }
}
