package com.solmetro.gd.analytics;

import android.content.Context;

import com.solmetro.gd.ndkproxy.GDLog;
import com.solmetro.gd.tracking.ServiceRegistry;

import java.io.Serializable;
import java.util.regex.Pattern;

/**
 * Analytics logger.
 * <p/>
 * This class writes debug messages through the native
 * <code>GDLog.DBGPRINTF</code> mechanism. Messages are dropped while the
 * service registry holds no state.
 */
public final class AnalyticsLogger
{
    /**
     * Logs the formatted message.
     *
     * @return the length of the printed message, -1 if logging is not
     *         available, or 0 if formatting or printing failed
     */
    private static int log(final int id, final String hdr,
            final Object oCaller, final String msg, final Exception stackTrace)
    {
        // With no state holder the call returns -1 before any formatting, so neither the formatter
        // nor the native printer runs.
        final boolean securitySilence =
                ServiceRegistry.getStateHolder() == null;
        if (securitySilence)
        {
            return -1;
        }

        // Any exception from formatting or the native print is swallowed and reported as 0, so a
        // logging call never throws to its caller.
        try
        {
            final String formatted = LogFormatter.format(oCaller, hdr, msg, stackTrace);
            GDLog.DBGPRINTF(id, formatted);
            return formatted.length();
        }
        catch(Exception e)
        {
            // Logging must not crash the caller
            return 0; // no bytes written
        }
    }

    public static void initialize(Context context) {
        new AnalyticsTasks.InitTask(0).execute(context);
    }


    /**
     *
     * @param o
     *            - object logging the message
     * @param msg
     *            - message to be logged.
     */
    public static void log(Object o, String msg)
    {
        // The header is also added by the formatter, so output reads
        // ANALYTICS_LIB:Name:tid:ANALYTICS_LIB: msg.
        log(16, "ANALYTICS_LIB", o, msg, null);
    }

    /**
     *
     * @param o
     *            - object logging the message
     * @param msg
     *            - message to be logged.
     */
    public static void log(Serializable o, String msg)
    {
        // This overload wins for any Serializable argument, including a String or a Class object,
        // so those get an empty header.
        log(16, "", o, msg, null);
    }

    /**
     *
     * @param o
     *            - object logging the message
     * @param msg
     *            - message to be logged.
     * @param stackTrace
     *            - stack trace to to be logged with the message
     */
    public static void log(Object o, String msg, Exception stackTrace)
    {
        log(12, "ANALYTICS_LIB", o, msg,
                stackTrace);
    }

    /**
     * @param o
     *            - object logging the message
     * @param msg
     *            - message to be logged.
     */
    public static void logSerial(Serializable o, String msg)
    {
        log(12, "", o, msg, null);
    }

    /**
     * @param o
     *            - object logging the message
     * @param msg
     *            - message to be logged.
     */
    public static void logDetail(Object o, String msg)
    {
        log(14, "", o, msg, null);
    }

    /**
     * @param o
     *            - object logging the message
     * @param msg
     *            - message to be logged.
     */
    public static void logWarning(Object o, String msg)
    {
        log(13, "", o, msg, null);
    }

    /**
     * @param o
     *            - object logging the message
     * @param msg
     *            - message to be logged.
     */
    public static void logVerbose(Object o, String msg)
    {
        log(16, "", o, msg, null);
    }

    /**
     * @param o
     *            - object logging the message
     * @param msg
     *            - message to be logged.
     */
    public static void log(String msg, Class o)
    {
        // The message comes first here, so a call with a String and a Class matches only this
        // overload.
        log(13, "", o, msg, null);
    }

    public static void logError(String msg, Class o)
    {
        log(12, "", o, msg, null);
    }

    public static void logWarning(String msg, Class o)
    {
        log(13, "", o, msg, null);
    }

    public static void logInfo(String msg, Class o)
    {
        log(14, "", o, msg, null);
    }

    public static void logInfo(Object o, String msg)
    {
        log(14, "", o, msg, null);
    }

    public static void logMessage(String msg, Class o)
    {
        log(14, "", o, msg, null);
    }

    private static final Pattern NEWLINE = Pattern.compile("[\r\n]");

    private static final Pattern ISO8601_NOCOLON = Pattern
            .compile("GMT([-+]\\d{4})$");

}
