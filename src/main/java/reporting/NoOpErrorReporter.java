/*
 * Implements ErrorReporter with methods that do nothing, so reports are discarded and flush has no
 * effect.
 */
package reporting;

import errors.ErrorReporter;

import java.util.List;

public class NoOpErrorReporter implements ErrorReporter {
    @Override
    public void report(String category, String message, String details, List<String> entries, List<Integer> codes) {
    }

    @Override
    public void flush() {
    }
}
