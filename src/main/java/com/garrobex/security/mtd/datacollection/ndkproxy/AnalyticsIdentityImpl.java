/*
 * Forwards device-information setup, native init and native shutdown to inherited PrefsConfig
 * members. Each native call runs while holding the shared NativeExecutionHandler.nativeLockApi
 * monitor, so it cannot overlap with other code that locks the same object. Failures are logged
 * under the "DCAI" tag and absorbed, except a GDError from init, which is logged and rethrown to
 * the caller.
 */
package com.garrobex.security.mtd.datacollection.ndkproxy;

import com.solmetro.gd.diagnostics.DebugLog;
import com.solmetro.gd.error.GDError;
import com.solmetro.gd.ndkproxy.NativeExecutionHandler;
import com.solmetro.gd.ndkproxy.util.PrefsConfig;
import com.solmetro.gd.logging.TraceLog;

public class AnalyticsIdentityImpl extends PrefsConfig {
    private static final String TAG = "DCAI";

    /**
     * All seventeen arguments go to PrefsConfig.initDeviceInfo in the same order. Any Exception
     * from that call or from the logging is logged and not rethrown, while Errors still propagate.
     */
    public static void initializeDeviceInfo(String firstInfo, String secondInfo, String thirdInfo, String fourthInfo, String fifthInfo, String sixthInfo, int numberInfo, String seventhInfo, String eighthInfo, String ninthInfo, String tenthInfo, String eleventhInfo, String twelfthInfo, String thirteenthInfo, String fourteenthInfo, String fifteenthInfo, boolean flagInfo) {
        // TraceLog.trace runs before the try, so a failure there is not caught by this method.
        TraceLog.trace("DCAI", "");
        try {
            synchronized(NativeExecutionHandler.nativeLockApi) {
                PrefsConfig.initDeviceInfo(firstInfo, secondInfo, thirdInfo, fourthInfo, fifthInfo, sixthInfo, numberInfo, seventhInfo, eighthInfo, ninthInfo, tenthInfo, eleventhInfo, twelfthInfo, thirteenthInfo, fourteenthInfo, fifteenthInfo, flagInfo);
                // Each Throwable only captures the stack at this point for the logger and is never
                // thrown.
                Throwable firstTrace = new Throwable();
                DebugLog.logDebug("DCAI", " " + firstInfo, firstTrace);
                Throwable secondTrace = new Throwable();
                DebugLog.logDebug("DCAI", " " + secondInfo, secondTrace);
                Throwable thirdTrace = new Throwable();
                DebugLog.logDebug("DCAI", " " + thirdInfo, thirdTrace);
                // The log order differs from the parameter order: fifteenthInfo and flagInfo come
                // right after thirdInfo. seventhInfo, thirteenthInfo and fourteenthInfo are passed
                // to initDeviceInfo but not logged.
                Throwable fifteenthTrace = new Throwable();
                DebugLog.logDebug("DCAI", " " + fifteenthInfo, fifteenthTrace);
                Throwable flagTrace = new Throwable();
                DebugLog.logDebug("DCAI", " " + flagInfo, flagTrace);
                Throwable fourthTrace = new Throwable();
                DebugLog.logDebug("DCAI", " " + fourthInfo, fourthTrace);
                Throwable fifthTrace = new Throwable();
                DebugLog.logDebug("DCAI", " " + fifthInfo, fifthTrace);
                Throwable sixthTrace = new Throwable();
                DebugLog.logDebug("DCAI", " " + sixthInfo, sixthTrace);
                Throwable numberTrace = new Throwable();
                // Concatenation turns primitives into text, so numberInfo 3 logs as " 3" and
                // flagInfo true as " true".
                DebugLog.logDebug("DCAI", " " + numberInfo, numberTrace);
                Throwable eighthTrace = new Throwable();
                DebugLog.logDebug("DCAI", " " + eighthInfo, eighthTrace);
                Throwable ninthTrace = new Throwable();
                DebugLog.logDebug("DCAI", " " + ninthInfo, ninthTrace);
                Throwable tenthTrace = new Throwable();
                DebugLog.logDebug("DCAI", " " + tenthInfo, tenthTrace);
                Throwable eleventhTrace = new Throwable();
                DebugLog.logDebug("DCAI", " " + eleventhInfo, eleventhTrace);
                Throwable twelfthTrace = new Throwable();
                DebugLog.logDebug("DCAI", " " + twelfthInfo, twelfthTrace);
            }
        }
        catch(Exception e) {
            DebugLog.logException("DCAI", "", e);
        }
    }

    public void finish() {
        // Only Exception is caught, so an Error from finishNative still reaches the caller.
        try {
            synchronized(NativeExecutionHandler.nativeLockApi) {
                this.finishNative();
            }
        }
        catch(Exception e) {
            DebugLog.logException("DCAI", "", e);
        }
    }

    public void init() {
        try {
            synchronized(NativeExecutionHandler.nativeLockApi) {
                this.ndkInit();
            }
        }
        catch(GDError e) {
            Throwable trace = new Throwable();
            DebugLog.logTrace("" + e, trace);
            throw e;
        }
        catch(Throwable throwable) {
            DebugLog.logException("DCAI", "", throwable);
        }
    }
}
