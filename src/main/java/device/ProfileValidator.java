package device;

import android.text.TextUtils;

/**
 * Checks the values of a received profile; each check names the offending field.
 */
public final class ProfileValidator {

    public static void requireString(String value, String name) throws ValidationException {
        if (TextUtils.isEmpty(value)) {
            throw new ValidationException("Missing value for " + name);
        }
    }

    public static void requireInteger(String value, String name) throws ValidationException {
        requireString(value, name);
        try {
            Integer.parseInt(value);
        } catch (NumberFormatException e) {
            throw new ValidationException("Value of " + name + " is not an integer: " + value);
        }
    }
}
