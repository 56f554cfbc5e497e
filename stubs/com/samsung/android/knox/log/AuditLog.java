package com.samsung.android.knox.log;

import android.os.ParcelFileDescriptor;
import android.util.Log;

// Stand-in for the Samsung Knox SDK's AuditLog on a device that has no Knox: the audit log switches and rules
// are kept in memory; the static entry writers go to the Android log under the caller's tag, as there is no
// Knox audit log to hold them; a dump has no log to write and is refused.
public class AuditLog {

    private boolean auditLogEnabled;
    private AuditLogRulesInfo rules = new AuditLogRulesInfo();

    public static void a(int eventId, boolean outcome, int pid, String tag, String message) {
        Log.wtf(tag, entry(eventId, outcome, pid, message));
    }

    public static void c(int eventId, boolean outcome, int pid, String tag, String message) {
        Log.e(tag, entry(eventId, outcome, pid, message));
    }

    public static void e(int eventId, boolean outcome, int pid, String tag, String message) {
        Log.e(tag, entry(eventId, outcome, pid, message));
    }

    public static void w(int eventId, boolean outcome, int pid, String tag, String message) {
        Log.w(tag, entry(eventId, outcome, pid, message));
    }

    public static void n(int eventId, boolean outcome, int pid, String tag, String message) {
        Log.i(tag, entry(eventId, outcome, pid, message));
    }

    private static String entry(int eventId, boolean outcome, int pid, String message) {
        return eventId + " " + (outcome ? "success" : "failure") + " pid " + pid + ": " + message;
    }

    public boolean enableAuditLog() {
        auditLogEnabled = true;
        return true;
    }

    public boolean disableAuditLog() {
        auditLogEnabled = false;
        return true;
    }

    public boolean isAuditLogEnabled() {
        return auditLogEnabled;
    }

    public boolean enableIPTablesLogging() {
        return true;
    }

    public boolean disableIPTablesLogging() {
        return true;
    }

    public boolean setAuditLogRules(AuditLogRulesInfo rules) {
        this.rules = rules;
        return true;
    }

    public AuditLogRulesInfo getAuditLogRules() {
        return rules;
    }

    public boolean dumpLogFile(long from, long to, String path, ParcelFileDescriptor descriptor) {
        return false;
    }
}
