package throwables;

import java.util.List;

/**
 * This filter checks whether or not to unwrap a cause.  If the Throwable class name equals one of
 * the patterns then the wrapper is discarded and the transform continues on the cause.
 * <p>
 * For example, with "WrapperException" as the pattern:
 * <p>
 * new WrapperException("foo", new RealException("cause"))
 * <p>
 * results in the RealException cause.
 * <p>
 * Without any patterns this unwraps the causal chain until a Throwable is encountered which does
 * not provide a cause.
 */
public final class CauseUnwrapFilter extends PatternListBase {

    public CauseUnwrapFilter() {

        this(null);
    }

    public CauseUnwrapFilter(String classPatterns) {
        super(classPatterns);
    }

    @Override
    public ThrowableInfo transform(ThrowableInfo original) {

        ThrowableInfo cause = original.getCause();
        if (cause != null) {

            List<String> patterns = getPatterns();
            // With no patterns, every wrapper that has a cause is dropped, leaving the innermost
            // throwable.
            if (patterns.isEmpty()) {

                return transform(cause);

            } else {

                for (String pattern : patterns) {

                    // Only the current class name is compared, and it must match exactly. Once it
                    // does not match, unwrapping stops, even if a deeper wrapper would match.
                    if (pattern.equals(original.getClassName())) {

                        // we found a match so transform from the cause:
                        return transform(cause);
                    }
                }
            }
        }

        return original;
    }
}
