package throwables;

/**
 * Transform which prunes the cause of a ThrowableInfo.  If its class name equals one of the
 * patterns, or no patterns are given, a ThrowableSnapshot with a null cause is returned; otherwise
 * the original is returned unchanged.
 */
public final class ExactClassCauseFilter extends PatternListBase {

    public ExactClassCauseFilter() {

        this(null);
    }

    public ExactClassCauseFilter(String classPatterns) {
        super(classPatterns);
    }

    @Override
    public ThrowableInfo transform(ThrowableInfo original) {

        // With no patterns, the cause is always cut. Only the top throwable's class is compared,
        // and the snapshot keeps its message and stack trace.
        if (getPatterns().isEmpty()) {

            return new ThrowableSnapshot(original.getClassName(), original.getMessage(),
                                         original.getStackTrace(), null);

        } else {

            String className = original.getClassName();
            for (String pattern : getPatterns()) {

                if (className.equals(pattern)) {

                    return new ThrowableSnapshot(original.getClassName(), original.getMessage(),
                                                 original.getStackTrace(), null);
                }
            }
        }

        return original;
    }
}
