package errors;

import java.util.List;

/**
 * Collects error reports (a category, a message, details, related entries and codes) and sends
 * what it holds on flush.
 */
public interface ErrorReporter {
    void report(String category, String message, String details, List<String> entries, List<Integer> codes);

    void flush();
}
