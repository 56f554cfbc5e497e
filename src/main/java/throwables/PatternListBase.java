/*
 * Parses a '|'-separated pattern string into the list used by the throwable transformers. For
 * example, " WrapperA | | WrapperB " gives [WrapperA, WrapperB], and null gives an immutable empty
 * list.
 */
package throwables;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public abstract class PatternListBase implements ExceptionTransformer {

    private final List<String> patterns;

    public PatternListBase(String classPatterns) {

        if (classPatterns == null) {

            this.patterns = Collections.emptyList();

        } else {

            this.patterns = new ArrayList<>();

            // split takes a regular expression, so the pipe must be escaped.
            String[] classes = classPatterns.split("\\|");
            for (String className : classes) {

                className = className.trim();
                if (!className.isEmpty()) {

                    patterns.add(className);
                }
            }
        }
    }

    protected final List<String> getPatterns() {
        return patterns;
    }
}
