package packages;

import java.util.regex.Pattern;

/**
 * Checks names received in package broadcasts.
 */
public final class PackageNames {

    /**
     * Two or more dot-separated segments, each starting with a letter, as Android requires for an
     * application package name.
     */
    private static final Pattern VALID = Pattern.compile("[A-Za-z][A-Za-z0-9_]*(\\.[A-Za-z][A-Za-z0-9_]*)+");

    public static boolean isValid(String packageName) {
        return packageName != null && VALID.matcher(packageName).matches();
    }
}
