/*
 * Stores log records in a "Log" table of id, app name and event time, with each record's
 * properties as rows of "LogProperty" keyed by LogId. It also keeps named sync-time settings in
 * "MiscLoggingProperties". Each write of a record and its properties runs inside one database
 * transaction, so a failed step is rolled back. logLock guards the two log tables and miscLock
 * guards the settings table; the log methods begin the transaction before taking the lock and end
 * it before releasing the lock.
 */
package com.garrobex.ema.service.persistence;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class LogStore {

    private final DatabaseAccess db;
    private final ReentrantReadWriteLock miscLock;
    private final ReentrantReadWriteLock logLock;

    public LogStore(DatabaseAccess database) {
        this.miscLock = new ReentrantReadWriteLock();
        this.logLock = new ReentrantReadWriteLock();
        db = database;
    }

    /**
     * Inserts when no row with this name exists, otherwise updates it. The existence check takes
     * and releases the read lock before the write lock is taken, because a ReentrantReadWriteLock
     * cannot upgrade a held read lock to a write lock.
     */
    private void putMiscProperty(final String name, final String value) {
        boolean insert = getMiscProperty(name) == null;
        ContentValues contentValues = new ContentValues();
        contentValues.put("Name", name);
        contentValues.put("Value", value);
        miscLock.writeLock().lock();
        try {
            if (insert) {
                db.insert("MiscLoggingProperties", null, contentValues);
            } else {
                db.update("MiscLoggingProperties", contentValues, "Name = ?", new String[] {name});
            }
        } finally {
            miscLock.writeLock().unlock();
        }
    }

    /**
     * Returns the Value of the first row with this name, or null when there is none.
     */
    private String getMiscProperty(String name) {
        miscLock.readLock().lock();
        try (Cursor cursor = db.query("MiscLoggingProperties",
                new String[]{"ProfileId", "Value"}, "Name = ? ", new String[]{name}, null, null, null)) {

            while (cursor.moveToNext()) {
                int columnIndex = cursor.getColumnIndex("Value");
                return cursor.getString(columnIndex);
            }
        } finally {
            miscLock.readLock().unlock();
        }
        return null;
    }

    /**
     * Id 0 is the default of a record that was never stored, so nothing is deleted for it.
     * Properties are removed before their parent row; callers supply the transaction and lock.
     */
    private void deleteLog(int id) {
        if (id != 0) {
            db.delete("LogProperty", "LogId = ?", new String[]{"" + id});
            db.delete("Log", "Id = ?", new String[]{"" + id});
        }
    }

    /**
     * Runs a second query per row to load the record's properties.
     */
    private LogEntry readLogEntry(Cursor cursor) {
        int logId = cursor.getInt(cursor.getColumnIndex("Id"));
        String time = cursor.getString(cursor.getColumnIndex("EventTime"));
        int appNameIndex = cursor.getColumnIndex("AppName");
        String appName = cursor.getString(appNameIndex);

        Map<String, String> properties = getLogProperties(logId);
        return new LogEntry(logId, time, appName, properties);
    }

    /**
     * If a record has two properties with the same name, the one read last wins.
     */
    private Map<String, String> getLogProperties(long logId) {
        Map<String, String> properties = new HashMap<>();
        try (Cursor cursor = db.query("LogProperty", new String[]{"Name", "Value"}, "LogId = ?",
                new String[]{"" + logId}, null, null, null)) {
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

    /**
     * Deletes every property row of the record and then inserts the current ones, so the id must
     * already be set on the entry.
     */
    private void replaceLogProperties(LogEntry logEntry) {
        db.delete("LogProperty", "LogId = ?", new String[] {"" + logEntry.getId()});
        List<ContentValues> contentValues = logEntry.toContentValues();
        for (ContentValues cv : contentValues) {
            db.insert("LogProperty", null, cv);
        }
    }

    public String getSmsLastSyncTime() {
        return getMiscProperty("smsLastSyncTime");
    }

    public void setPhoneLastSyncTime(final String time) {
        putMiscProperty("phoneLastSyncTime", time);
    }

    public String getPhoneLastSyncTime() {
        return getMiscProperty("phoneLastSyncTime");
    }

    public void setMmsLastSyncTime(final String time) {
        putMiscProperty("mmsLastSyncTime", time);
    }

    public String getMmsLastSyncTime() {
        return getMiscProperty("mmsLastSyncTime");
    }

    public List<LogEntry> getLogsByApp(String appName) {
        List<LogEntry> logEntries = new ArrayList<>();
        db.beginTransaction();
        logLock.readLock().lock();
        try (Cursor cursor = db.query("Log", new String[] {"Id", "EventTime", "AppName"},
                "AppName = ?", new String[] {appName}, null, null, null)) {
            while (cursor.moveToNext()) {
                LogEntry logEntry = readLogEntry(cursor);
                if (logEntry != null) {
                    logEntries.add(logEntry);
                }
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            logLock.readLock().unlock();
        }
        return logEntries;
    }

    /**
     * Each entry is deleted in its own transaction, so an exception partway through keeps the
     * deletions already committed.
     */
    public void deleteLogs(List<LogEntry> logEntries) {
        for (LogEntry logEntry : logEntries) {
            db.beginTransaction();
            logLock.writeLock().lock();
            try {
                deleteLog(logEntry.getId());
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
                logLock.writeLock().unlock();
            }
        }
    }

    /**
     * An id of -1 inserts a new row; any other id updates that row. Returning early skips
     * setTransactionSuccessful, so endTransaction rolls back. Example: saveLog(7, entry) with no
     * row 7 updates 0 rows, stores nothing and leaves the entry's id unchanged.
     */
    public void saveLog(int id, LogEntry logEntry) {
        db.beginTransaction();
        logLock.writeLock().lock();
        try {
            ContentValues cv = new ContentValues();
            cv.put("AppName", logEntry.getAppName());
            cv.put("EventTime", logEntry.getEventTime());

            int logId;

            if (id != -1) {
                logId = id;
                int result = db.update("Log", cv, "Id = ?", new String[] {"" + logId});
                if (result != 1) {
                    return;
                }
            } else {
                // The code treats -1 from insert as failure; the row id is narrowed to int.
                logId = (int) db.insert("Log", null, cv);
                if (logId == -1) {
                    return;
                }
            }

            logEntry.setId(logId);
            replaceLogProperties(logEntry);

            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            logLock.writeLock().unlock();
        }
    }

    public void clearMiscProperties() {
        miscLock.writeLock().lock();
        db.delete("MiscLoggingProperties", null, null);
        miscLock.writeLock().unlock();
    }

    /**
     * All matching records and their properties are deleted in one transaction, so either all of
     * them go or none do.
     */
    public void deleteLogsByApp(String appName) {
        db.beginTransaction();
        logLock.writeLock().lock();
        try (Cursor cursor = db.query("Log", new String[] {"Id", "AppName"}, "AppName = ?",
                new String[] {appName}, null, null, null)) {
            while (cursor.moveToNext()) {
                int id = cursor.getInt(cursor.getColumnIndex("Id"));
                deleteLog(id);
            }
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
            logLock.writeLock().unlock();
        }
    }

    public void setSmsLastSyncTime(final String time) {
        putMiscProperty("smsLastSyncTime", time);
    }

    /**
     * Returns the new id, or -1 when the insert fails. In that case the transaction rolls back and
     * the entry's id is left untouched.
     */
    public int addLog(final LogEntry logEntry) {
        db.beginTransaction();
        logLock.writeLock().lock();
        try {
            ContentValues cv = new ContentValues();
            cv.put("AppName", logEntry.getAppName());
            cv.put("EventTime", logEntry.getEventTime());
            final int logId = (int) db.insert("Log", null, cv);
            if (logId == -1) {
                return logId;
            }
            logEntry.setId(logId);
            replaceLogProperties(logEntry);
            db.setTransactionSuccessful();
            return logId;
        } finally {
            db.endTransaction();
            logLock.writeLock().unlock();
        }
    }
}
