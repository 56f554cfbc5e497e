package throwables;

import java.util.ArrayList;
import java.util.List;

/**
 * Base implementation for package filters, this can be used to create include or exclude filters.
 */
public abstract class PackageFilterBase extends PatternListBase {

    public PackageFilterBase(String packagePattern) {

        super(packagePattern);
    }

    /**
     * Returning true keeps the stack element.
     */
    protected abstract boolean matchesAny(String className, List<String> patterns);

    /**
     * Example: the pattern com.app matches com.app and com.app.Main but not com.apple.Main.
     */
    protected boolean startsWithPackage(String className, String pattern) {

        // the pattern has to match a whole package or class name, not just a prefix of one, so
        // the character following the pattern must be a '.' unless the name ends there:
        return className.startsWith(pattern) &&
               (pattern.length() == className.length() || className.charAt(pattern.length()) == '.');
    }

    /**
     * Rebuilds the whole chain with a filtered stack at every level, keeping class names and
     * messages. It returns a new snapshot even when nothing is removed.
     */
    @Override
    public ThrowableInfo transform(ThrowableInfo original) {

        List<StackTraceElement> elements = original.getStackTrace();
        List<StackTraceElement> filteredElements = new ArrayList<>(elements.size());
        for (StackTraceElement element : elements) {

            if (matchesAny(element.getClassName(), getPatterns())) {

                filteredElements.add(element);
            }
        }

        ThrowableInfo cause = original.getCause();

        if (cause != null) {

            // Recurses once for each level of the cause chain.
            cause = transform(cause);
        }

        return new ThrowableSnapshot(original.getClassName(), original.getMessage(),
                                     filteredElements, cause);
    }
}
