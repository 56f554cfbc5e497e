package com.solmetro.gd.diagnostics;

import com.solmetro.gd.network3.MessageBuilder;
import com.solmetro.gt.ndkproxy.util.GTLog;

/**
 * Utility for interactions with {@link GTLog}.
 */
public final class DebugLog {


    /**
     * Logs an informational diagnostics message at GTLog severity 16.
     *
     * @param tag       An identifier as a prefix string for the log message.
     * @param msg       A message for the diagnostic log.
     * @param throwable A throwable instance for reference data.
     */
    public static void logDebug(String tag, String msg, Throwable throwable) {
        printLog(throwable, 16, tag, msg);
    }

    /**
     * Logs a diagnostics message with the "DCAI" prefix at GTLog severity 12.
     *
     * @param msg       A message for the diagnostic log.
     * @param throwable A throwable instance for reference data.
     */
    public static void logTrace(String msg, Throwable throwable) {
        printLog(throwable, 12, "DCAI", msg);
    }

    private static void printLog(Throwable throwable, int severity, String prefix, String msg) {
        StackTraceElement[] stackTrace = throwable.getStackTrace();
        StackTraceElement stackTraceElement = stackTrace[0];
        String formatted = MessageBuilder
                .build("[M]", prefix, "(")
                .append(stackTraceElement.getLineNumber())
                .append("):")
                .append(msg)
                .append(".\n").toString();
        GTLog.DBGPRINTF(severity, formatted);
    }

    /**
     * Logs a diagnostics message at GTLog severity 12. The
     * message includes the exception type and the stack trace.
     *
     * @param tag       An identifier as a prefix string for the log message.
     * @param msg       A message for the diagnostics log.
     * @param throwable A throwable instance for reference data.
     */
    public static void logException(String tag, String msg, Throwable throwable) {
        // Here frame 0 is where the exception was created, so the logged line number is that
        // location, not the caller's.
        printLog(throwable, 12, tag, msg);
        printLog(throwable, 12, tag, "Exception occurred " + throwable.toString());
        printLog(throwable, 12, tag, "stack: trace:");

        StackTraceElement[] elements = throwable.getStackTrace();
        int i = 0;

        for (int len = elements.length; i < len; ++i) {
            // Frames go straight to GTLog without the "[M]" header, one line each, numbered from
            // 0.
            GTLog.DBGPRINTF(12, i + ": " + elements[i].toString() + "\n");
        }

    }

    /**
     * Logs a diagnostic message at GTLog severity 13.
     *
     * @param tag       An identifier as a prefix string for the log message.
     * @param msg       A message for the diagnostic log.
     * @param throwable A Throwable instance for reference data.
     */
    public static void logError(String tag, String msg, Throwable throwable) {
        printLog(throwable, 13, tag, msg);
    }

}
