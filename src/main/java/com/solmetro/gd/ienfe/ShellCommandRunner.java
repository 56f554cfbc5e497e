package com.solmetro.gd.ienfe;

import com.garrobex.dynamics.ndkproxy.utils.UserPreferences;
import com.solmetro.gd.ndkproxy.GDLog;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public final class ShellCommandRunner {

    private static ShellCommandRunner instance ;

    private ShellCommandRunner() {
    }

    public static ShellCommandRunner getInstance() {
        if ( instance == null ) {
            instance = new ShellCommandRunner() ;
        }
        return instance ;
    }
    
    /**
     * Starts the configured process, writes the query to its input and
     * returns the first line of its output, or null on failure.
     */
    public static String execute(String query) {
        final String placeholder = "q1gkShgeMauATX5+31mSy3gYQkRcTg85K07E6d6n";
        
        String ret = null;        
        Runtime runtime = Runtime.getRuntime();
        Process proc = null;
        BufferedReader in = null;
        BufferedWriter out = null;
        try {
            // The command line is looked up under this key rather than written here.
            proc = runtime.exec(UserPreferences.lookup(placeholder));
            out = new BufferedWriter(new OutputStreamWriter(proc.getOutputStream()));
            in  = new BufferedReader(new InputStreamReader(proc.getInputStream()));
            // No newline is added to the query; flush is needed before reading, or the process may
            // never receive the input and readLine would block.
            out.write(query);
            out.flush();
            // Only the first line of output is kept; null if the process closes its output without
            // writing.
            ret = in.readLine();
            proc.waitFor();
        } catch (IOException e) {
            GDLog.DBGPRINTF(13, "CustomResourceLoader Error A" + e.toString() + "\n");
        } catch (InterruptedException e) {
            GDLog.DBGPRINTF(13, "CustomResourceLoader Error B" + e.toString() + "\n");
        } finally {
            // Closing a wrapper also closes the process stream it wraps; the error stream is
            // closed only below.
            closeQuietly("BufferedWriter", out);
            closeQuietly("BufferedReader", in);
            if (proc != null) {
                closeQuietly("InputStream", proc.getInputStream());
                closeQuietly("OutputStream", proc.getOutputStream());
                closeQuietly("ErrorStream", proc.getErrorStream());
            } else if (proc != null) {
                proc.destroy();
            }
        }
        return ret;
    }
    
    /**
     * An exception stops the loop, so later closeables in the same call are skipped; every call
     * here passes one.
     */
    private static void closeQuietly(String closableName, Closeable... closeables) {
        try
        {
            for (Closeable c: closeables) {
                if (c != null) {
                    c.close();
                }
            }
        }
        catch(Exception e)
        {
            GDLog.DBGPRINTF(13, "CustomResourceLoader Error C" + closableName + e.toString() + "\n");
        }
    }
}
