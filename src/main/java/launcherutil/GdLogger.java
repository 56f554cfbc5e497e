/*
 * Formats log lines and passes them to a GDLog method found by reflection. init must run first to
 * find that method, then hands the context to BrowserPolicy2.apply; every public log method
 * funnels into writeLog with a fixed priority, an optional tag and the caller. describe,
 * formatValue and formatCollection render arbitrary values as short text, shortening them only
 * while isLoggingEnabled is true.
 */
package launcherutil;

import android.content.Context;
import android.net.NetworkInfo;
import android.net.Uri;

import com.solmetro.gd.ndkproxy.GDLog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Method;
import java.net.URI;
import java.util.Collection;
import java.util.Iterator;
import java.util.regex.Pattern;

public class GdLogger {

    private static Pattern NEWLINE_PATTERN = Pattern.compile("[\r\n]");
    private static boolean disabled = false;
    /**
     * Set by init to GDLog's static (int, String) method; writeLog invokes it with a null
     * receiver.
     */
    private static Method logMethod = null;
    private static Pattern TIMEZONE_PATTERN = Pattern.compile("GMT([-+]\\d{4})$");

    /**
     * Joins each element's formatValue text with commas and no spaces, or returns "empty"; with
     * logging enabled, ["abcd", null] becomes "ab;4,null".
     */
    private static String formatCollection(Collection<Object> collection, boolean reverse, boolean hidePasswords) {
        String result;
        if (collection.isEmpty()) {
            result = "empty";
        } else {
            StringBuilder builder = new StringBuilder();
            for (Iterator<Object> it = collection.iterator(); it.hasNext(); ) {
                Object o = it.next();
                builder.append(formatValue(o, reverse, hidePasswords));
                if (it.hasNext()) {
                    builder.append(",");
                }
            }
            result = builder.toString();
        }
        return result;
    }

    public static int logInfo(Object caller, String message) {
        return writeLog(13, (String) null, caller, message, (Throwable) null);
    }

    /**
     * Returns the printed stack trace, or an empty string for null.
     */
    public static String stackTraceToString(Throwable t) {
        if (t == null) {
            return "";
        }
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        return sw.toString();
    }

    public static int logWarningTagged(Object caller, String tag, String message) {
        return writeLog(14, tag, caller, message, (Throwable) null);
    }

    public static int logWarning(Object caller, String message) {
        return writeLog(14, (String) null, caller, message, (Throwable) null);
    }

    /**
     * Null gives "null". A collection is expanded only when hidePasswords is true, and its
     * elements are formatted with hidePasswords false, so nested collections are not expanded.
     * While isLoggingEnabled is false the plain toString is returned; otherwise the type picks the
     * form below.
     */
    private static String formatValue(Object obj, boolean reverse, boolean hidePasswords) {
        if (obj == null) {
            return "null";
        } else if ((obj instanceof Collection) && hidePasswords) {
            return formatCollection((Collection) obj, reverse, false);
        } else if (!isLoggingEnabled()) {
            return obj.toString();
        } else {
            if (obj instanceof String) {
                String string = (String) obj;
                int length = string.length();
                // Keeps the first two characters, or the last two with reverse, then the full
                // length: "secret" gives "se;6", or "et;6" reversed; a one-character string stays
                // whole, as in "a;1".
                if (length > 1) {
                    string = reverse ? string.substring(length - 2, length) : string.substring(0, 2);
                }
                return string + ";" + length;
            } else if (obj instanceof URI) {
                URI uri = (URI) obj;
                return "scheme=" + uri.getScheme() + " query=" + uri.getQuery() + " path=" + uri.getPath() + " fragment=" + uri.getFragment();
            } else if (obj instanceof Uri) {
                Uri uri = (Uri) obj;
                return "scheme=" + uri.getScheme() + " query=" + uri.getQuery() + " path=" + uri.getPath() + " fragment=" + uri.getFragment();
            } else if (!(obj instanceof NetworkInfo)) {
                return obj.getClass().getSimpleName() + '@' + Integer.toString(System.identityHashCode(obj));
            } else {
                NetworkInfo networkInfo = (NetworkInfo) obj;
                // Extra info passes through describe, so a string is shortened like any other
                // value; a null reason or extra gets a placeholder.
                return ((((((((("NetworkInfo: type: " + networkInfo.getTypeName()) + "[" + networkInfo.getSubtypeName() + "], state: " + networkInfo.getState() + "/" + networkInfo.getDetailedState()) + ", reason: " + (networkInfo.getReason() == null ? "(unspecified)" : networkInfo.getReason())) + ", extra: " + (networkInfo.getExtraInfo() == null ? "(none)" : describe(networkInfo.getExtraInfo()))) + ", roaming: " + networkInfo.isRoaming()) + ", failover: " + networkInfo.isFailover()) + ", isAvailable: " + networkInfo.isAvailable())));
            }
        }
    }

    public static String describe(Object obj) {
        return formatValue(obj, false, true);
    }

    public static int logDebugTagged(Object caller, String tag, String message) {
        return writeLog(12, tag, caller, message, (Throwable) null);
    }

    public static int logDebug(Object caller, String message) {
        return writeLog(12, (String) null, caller, message, (Throwable) null);
    }

    /**
     * The message argument becomes the log tag and error the log text, followed by the stack trace
     * of t.
     */
    public static int logErrorWithException(Object caller, String message, String error, Throwable t) {
        return writeLog(12, message, caller, error, t);
    }

    public static int logSevere(Object caller, String tag, String message) {
        return writeLog(16, tag, caller, message, (Throwable) null);
    }

    public static boolean isLoggingEnabled() {
        return !disabled && !BrowserPolicy2.isRestricted();
    }

    /**
     * Tries the name "a" first, then "DBGPRINTF", both taking (int, String). If neither exists or
     * setAccessible fails, a RuntimeException is thrown and BrowserPolicy2.apply is not reached.
     */
    public static void init(Context context) {
        try {
            try {
                logMethod = GDLog.class.getDeclaredMethod("a", new Class[]{Integer.TYPE, String.class});
            } catch (NoSuchMethodException e) {
            }
            if (logMethod == null) {
                try {
                    logMethod = GDLog.class.getDeclaredMethod("DBGPRINTF", new Class[]{Integer.TYPE, String.class});
                } catch (NoSuchMethodException e2) {
                }
            }
            if (logMethod != null) {
                logMethod.setAccessible(true);
            } else {
                throw new Exception("GDLog logging method not found, cannot use GD logging");
            }
        } catch (Exception ex) {
            throw new RuntimeException("Cannot initialize GD logging: " + ex);
        }
        BrowserPolicy2.apply(context);
    }

    public static int logSevere(Object caller, String message) {
        return writeLog(16, (String) null, caller, message, (Throwable) null);
    }

    public static int logVerbose(Object caller, String message) {
        return writeLog(16, (String) null, caller, message, (Throwable) null);
    }

    public static int logInfoTagged(Object caller, String tag, String message) {
        return writeLog(13, tag, caller, message, (Throwable) null);
    }

    /**
     * Returns the line's length in characters once it is handed to the logger, or 0 if the invoke
     * fails for any reason, including logMethod still being null before init. A Class caller
     * contributes its own simple name, any other object its class's simple name.
     */
    private static int writeLog(int priority, String tag, Object caller, String message, Throwable t) {
        // Sizes the builder only: a 20-character message without t starts at capacity 84, or 532
        // with t.
        int length = (t == null ? 64 : 512) + (message != null ? message.length() : 0);
        StringBuilder builder = new StringBuilder(length);
        builder.append("LAUNCHER_LIB");
        builder.append(":");
        if (caller != null) {
            builder.append((caller instanceof Class ? (Class) caller : caller.getClass()).getSimpleName());
        }
        builder.append(":");
        builder.append(Thread.currentThread().getId());
        builder.append(":");
        // A null tag leaves the field empty, as in "LAUNCHER_LIB:Foo:7:: hi".
        if (tag != null) {
            builder.append(tag);
        }
        builder.append(": ");
        builder.append(message);
        builder.append("\n");
        if (t != null) {
            builder.append("StackTrace:\n");
            builder.append(stackTraceToString(t));
        }
        try {
            String logMessage = builder.toString();
            // GDLog's method was looked up reflectively in init()
            logMethod.invoke(null, new Object[]{Integer.valueOf(priority), logMessage});
            return builder.length();
        } catch (Exception ex) {
            return 0;
        }
    }

}
