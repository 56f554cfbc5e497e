/*
 * Contract with apply, given a package-name pattern, and reset; either may throw PolicyException.
 */
package policy;

public interface Policy {
    void apply(final String packageNamePattern) throws PolicyException;

    void reset() throws PolicyException;
}
