/*
 * Runs a command and counts the device as compliant when the command yields no output, or when its
 * first whitespace-separated token, lowercased, contains the match string. The process is polled
 * every 250 ms for up to 30 s and is always destroyed afterwards. check maps the result to 0 for
 * compliant and 50 otherwise.
 */
package com.garrobex.ema.service.compliance;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Scanner;

import integrity.IntegrityCheck;

/**
 * Runs a command and checks the first token of its output.
 */
class CommandOutputCheck extends IntegrityCheck {
    private final String command = decode("ZVZ5bJZ==Qj3mW02");
    private final long timeoutMillis = 30000L;
    private final long pollIntervalMillis = 250L;

    private void pause() {
        try {
            Thread.sleep(pollIntervalMillis);
        }
        catch (InterruptedException ignored) {
        }
    }

    protected boolean isCompliant() {
        InputStream in;
        String output = null;
        String match = decode("Z5bJa5nWj3mW");
        Process p = null;
        Scanner s;
        try {
            p = Runtime.getRuntime().exec( command );
            long start = SystemClock.elapsedRealtime();
            while (SystemClock.elapsedRealtime() < timeoutMillis + start) {
                try {
                    // exitValue throws while the process is still running, so it serves as a
                    // non-blocking test for completion.
                    p.exitValue();
                    // Process ended; output is only read when it finished in time
                    in = p.getInputStream();
                    s = new Scanner( in );
                    if ( s.hasNext() ) {
                        output = s.next();
                    }
                    break;
                }
                catch (IllegalThreadStateException e) {
                    // Still running: sleep one interval and test again until the timeout.
                    pause();
                }
            }
        }
        catch ( IOException e ) {
        }
        finally {
            // Runs after a timeout as well, so a process that is still running is stopped.
            if ( p != null ) {
                p.destroy();
            }
        }
        stage = 11;
        // Null output covers a timeout, an empty output and a failed exec, and all of these return
        // true.
        return output == null || output.toLowerCase(Locale.ENGLISH).contains(match);
    }

    @Override
    public int check() {
        return isCompliant() ? 0 : 50;
    }

    @Override
    public int getMask() {
        return 63488;
    }
}
