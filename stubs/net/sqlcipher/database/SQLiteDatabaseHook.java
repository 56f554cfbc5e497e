package net.sqlcipher.database;

/**
 * Stand-in for SQLCipher's hook around keying a database (see SQLiteDatabase in this folder): called before and
 * after the key is set.
 */
public interface SQLiteDatabaseHook {

    void preKey(SQLiteDatabase database);

    void postKey(SQLiteDatabase database);
}
