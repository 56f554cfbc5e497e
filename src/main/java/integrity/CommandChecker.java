/*
 * Runs one fixed shell command and reads the first whitespace-delimited token of its output. check
 * returns 50 when that token is present and lacks an expected substring. A command that fails to
 * start, prints nothing, or outlives the 30-second wait yields 0.
 */
package integrity;

import android.os.SystemClock;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.Scanner;

class CommandChecker extends IntegrityCheck {
    private final String command = decode("ZVZ5bJZ==Qj3mW02");

    private void pause() {
        try {
            Thread.sleep(250);
        } catch (final InterruptedException ignored) {
        }
    }

    protected boolean isClean() {
        final String isClean = decode("Z5bJa5nWj3mW");
        String result = null;
        Process process = null;

        try {
            process = Runtime.getRuntime().exec(this.command);

            // elapsedRealtime is in milliseconds, so the deadline is 30 seconds away. exitValue
            // throws until the process ends, and each throw costs a 250 ms pause, which allows
            // about 120 polls.
            final long cutoffNanos = SystemClock.elapsedRealtime() + (30 * 1000);

            while (SystemClock.elapsedRealtime() < cutoffNanos) {

                try {
                    process.exitValue();

                    final InputStream processInputStream = process.getInputStream();

                    final Scanner scanner = new Scanner(processInputStream);
                    if (scanner.hasNext()) {
                        result = scanner.next();
                    }

                    break;

                } catch (final IllegalThreadStateException l) {

                    // In case exit status is requested too fast
                    pause();
                }
            }

        } catch (final IOException e3) {
            // Ignore
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
        stage = 11;
        // The token is lowercased with the English locale before the substring test, so the letter
        // case of the output does not matter.
        return result == null || result.toLowerCase(Locale.ENGLISH).contains(isClean);
    }

    @Override
    public int check() {
        int ret = 0;
        if(!isClean())
            ret = 50;
        return ret;
    }

    @Override
    public int getMask() {
        return 1<<11|1<<12|1<<13|1<<14|1<<15;
    }
}
