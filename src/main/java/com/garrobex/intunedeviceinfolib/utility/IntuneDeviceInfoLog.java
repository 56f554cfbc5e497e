/*
 * Sends log messages through a GD logging method found by reflection, prefixing each line with
 * "IntuneDeviceInfo" and the caller's class name. initGdLogging must run first; until then
 * gdLogMethod is null, so each call fails inside log and is written to the Android log instead.
 * Messages are split on line breaks, capped at 100 lines, and control and surrogate characters are
 * escaped as hex.
 */
package com.garrobex.intunedeviceinfolib.utility;

import android.util.Log;

import com.solmetro.gd.ndkproxy.GDLog;

import java.lang.reflect.Method;
import java.util.regex.Pattern;

public class IntuneDeviceInfoLog
{
    private final static int MAX_LINES_TO_LOG_FOR_ONE_CALL = 100;
    private static Pattern controlCharPattern = Pattern.compile("\\p{Cntrl}");
    private static Pattern newlinePattern = Pattern.compile("[\r\n]");
    private static Method gdLogMethod = null;
    /**
     * Level values are passed unchanged as the integer first argument of the GD method.
     */
    public static final int LOG_INFO = 14;
    public static final int LOG_WARNING = 13;
    public static final int LOG_ERROR = 12;
    public static final int LOG_DETAIL = 16;

    // Initialize GD logging so the log() method will work.
    public static void initGdLogging()
    {
        // Any failure, including neither name being found, is rethrown as a RuntimeException.
        try
        {
            // The logging method may be available under either name, so we need to try both.
            try { gdLogMethod = GDLog.class.getDeclaredMethod("DBGPRINTF", Integer.TYPE, String.class); }
            catch( NoSuchMethodException e ) { gdLogMethod = null; }

            // The second name is tried only when the first lookup failed, so a found DBGPRINTF is
            // kept.
            try { if( gdLogMethod == null ) gdLogMethod = GDLog.class.getDeclaredMethod("a", Integer.TYPE, String.class); }
            catch( NoSuchMethodException e ) { gdLogMethod = null; }

            if( gdLogMethod != null ) gdLogMethod.setAccessible( true );
            else throw new Exception( "GDLog logging method not found, cannot use GD logging" );
        }
        catch( Exception e ) { throw new RuntimeException( "Cannot initialize GD logging: " + e ); }
    }

    /**
     * logFrom must not be null: getClass runs before log's try block, so a null caller throws.
     */
    public static void info( Object logFrom, String message ) { log( LOG_INFO, getClassName( logFrom.getClass() ), message ); }
    public static void warn( Object logFrom, String message ) { log( LOG_WARNING, getClassName( logFrom.getClass() ), message ); }
    public static void error( Object logFrom, String message ) { log( LOG_ERROR, getClassName( logFrom.getClass() ), message ); }

    public static void debug( Object logFrom, String message)
    {
        log(LOG_DETAIL, getClassName( logFrom.getClass()), message);
    }

    private static void log( int logLevel, String className, String message )
    {
        try
        {
            // Each line is a separate call with its own trailing newline; an exception stops the
            // remaining lines.
            for( String line: splitAndEscapeLines( message ) )

                gdLogMethod.invoke( null, logLevel, "IntuneDeviceInfo " + className + " " + line + "\n" );
        }
        catch( Exception e )
        {
            Log.e( "IntuneDeviceInfo", "[Exception trying to use GDLog: " + e + "]" );
        }
    }


    // Split the given string into lines, escaping any control characters in the string.
    private static String [] splitAndEscapeLines( String message )
    {
        // A limit of 101 gives at most 101 pieces, the last holding the unsplit rest; a 150-line
        // message becomes 100 lines plus the truncation marker. "\r\n" yields an empty piece
        // between its two characters.
        String [] lines = newlinePattern.split( message, MAX_LINES_TO_LOG_FOR_ONE_CALL + 1 );

        if( lines.length > MAX_LINES_TO_LOG_FOR_ONE_CALL ) lines[MAX_LINES_TO_LOG_FOR_ONE_CALL] = "... (truncated)";

        for( int i = 0; i < lines.length; i++ )
        {
            StringBuffer sb = null;
            String line = lines[i];
            int k = 0;

            for( int j = 0, l = line.length(); j < l; j++ )
            {
                char c = line.charAt( j );

                if( Character.isHighSurrogate( c ) || Character.isLowSurrogate( c ) || (Character.isISOControl(c) && !Character.isWhitespace(c)) )
                {
                    if( sb == null ) sb = new StringBuffer();

                    if( k < j ) sb.append( line.substring( k, j ) );

                    // For a high surrogate, codePointAt reads the full pair, so U+1F600 becomes
                    // "\x1F600", then its low half is escaped again as "\xDE00".
                    sb.append( String.format( "\\x%02X", line.codePointAt( j ) ) );

                    k = j + 1;
                }
            }

            // Lines with nothing escaped keep their original string.
            if( sb != null ) lines[i] = sb.append( line.substring( k, line.length() ) ).toString();
        }

        return lines;
    }

    private static String getClassName( Class<?> classObject )

    { // If this is an anonymous class, get enclosing class (recursively).
        // Anonymous classes have an empty simple name, so the loop climbs to the nearest named
        // enclosing class; "" is returned if none exists.
        while( classObject != null )
        {
            String simpleName = classObject.getSimpleName();

            if( simpleName.length() != 0 ) return simpleName;

            classObject = classObject.getEnclosingClass();
        }

        return "";
    }
}
