package com.solmetro.gd.analytics;

import android.os.Process;

import java.io.PrintWriter;
import java.io.StringWriter;

public final class LogFormatter {


    /**
     * Formats the provided data into a log message, followed by the stack
     * trace when one is given.
     *
     * Note that <code>caller</code> may be either an instance or a Class.
     */
    public static String format(final Object caller, final String details,
            final String message, final Exception stackTrace)
    {
        int capacity;
        StringBuilder builder;

        /**
         * If there is a stackTrace, we add x8 capacity
         */
        if (null == stackTrace)
        {
            // Capacity is just a starting size and the builder grows past it. For a 100-character
            // message this gives 164 without a trace and 612 with one.
            capacity = 64 + (null == message ? 0 : message.length());
        }
        else
        {
            capacity = 512 + (null == message ? 0 : message.length());
        }

        builder = new StringBuilder(capacity);

        builder.append("ANALYTICS_LIB:");
        if (null != caller)
        {
            Class callerClass;
            // A static caller can pass its Class object, and calling getClass on that would only
            // report Class.
            if (caller instanceof Class) // handle Class detection
            {
                callerClass = (Class) caller;
            }
            else
            {
                callerClass = caller.getClass();
            }

            String callerName = callerClass.getSimpleName();
            builder.append(callerName);
        }

        builder.append(":").append(Process.myTid()).append(":");
        // StringBuilder appends a null details or message as the text "null", so neither is
        // rejected.
        builder.append(details).append(": ").append(message).append("\n");
        if (null != stackTrace)
        {
            builder.append("StackTrace:\n");
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            // The full trace, with any cause chain, goes into the writer and is appended after the
            // message.
            stackTrace.printStackTrace(pw);
            builder.append(sw.toString());
        }

        return builder.toString();
    }
}
