/*
 * Wraps the inherited WindowControl native init and shutdown and two self-test calls, each run
 * while holding the shared NativeExecutionHandler.nativeLockApi monitor and logged under "DCDI". A
 * GDError from init is rethrown; other failures are absorbed.
 */
package com.garrobex.security.mtd.datacollection.ndkproxy;

import com.solmetro.gd.diagnostics.DebugLog;
import com.solmetro.gd.error.GDError;
import com.solmetro.gd.ndkproxy.NativeExecutionHandler;
import com.solmetro.gd.ndkproxy.util.WindowControl;
import com.solmetro.gd.logging.TraceLog;

public class DynamicsIntegrityImpl extends WindowControl {
    private static final String TAG = "DCDI";

    public void finish() {
        TraceLog.trace("DCDI", "");
        try {
            synchronized(NativeExecutionHandler.nativeLockApi) {
                this.finishNative();
            }
        }
        catch(Exception e) {
            DebugLog.logException("DCDI", "", e);
        }
    }

    /**
     * Unlike finish, this catches Throwable, so Errors from ndkInit are logged and swallowed and
     * only GDError escapes.
     */
    public void init() {
        try {
            synchronized(NativeExecutionHandler.nativeLockApi) {
                this.ndkInit();
            }
        }
        catch(GDError e) {
            DebugLog.logException("DCDI", "", e);
            throw e;
        }
        catch(Throwable throwable) {
            DebugLog.logException("DCDI", "", throwable);
        }
    }

    /**
     * Returns WindowControl.switchWindow2's result, and the lock is released on return. Any
     * Exception yields false, so a false result does not tell a thrown Exception apart from
     * switchWindow2 itself returning false.
     */
    public boolean runSecureDBStorageSelfTest() {
        TraceLog.trace("DCDI", "");
        try {
            synchronized(NativeExecutionHandler.nativeLockApi) {
                DebugLog.logDebug("DCDI", "", new Throwable());
                return WindowControl.switchWindow2();
            }
        }
        catch(Exception e) {
            DebugLog.logException("DCDI", "", e);
            return false;
        }
    }

    /**
     * Same pattern as the database test, but backed by WindowControl.switchWindow1.
     */
    public boolean runSecureFileStoageSelfTest() {
        TraceLog.trace("DCDI", "");
        try {
            synchronized(NativeExecutionHandler.nativeLockApi) {
                DebugLog.logDebug("DCDI", "", new Throwable());
                return WindowControl.switchWindow1();
            }
        }
        catch(Exception e) {
            DebugLog.logException("DCDI", "", e);
            return false;
        }
    }
}
