/*
 * Maps policy names to DevicePolicyManager password quality and complexity constants and back,
 * through three fixed tables: strength levels and quality types both map to quality constants, and
 * complexity types map to complexity constants. Name lookups give the unspecified or none constant
 * for null and unknown names. Reverse lookups scan a table and return null when no entry matches.
 */
package password;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;

import java.util.HashMap;
import java.util.Map;

public final class PasswordQualities {

    /**
     * Only four quality constants have a strength name, so Medium means numeric complex and High
     * means alphanumeric; a strength lookup of PASSWORD_QUALITY_NUMERIC finds no name.
     */
    @SuppressLint("InlinedApi")
    private static final Map<String, Integer> strengthLevels = new HashMap<String, Integer>() {
        {
            put("None", DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
            put("Low", DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
            put("Medium", DevicePolicyManager.PASSWORD_QUALITY_NUMERIC_COMPLEX);
            put("High", DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC);
        }
    };

    @SuppressLint("InlinedApi")
    private static final Map<String, Integer> qualityTypes = new HashMap<String, Integer>() {
        {
            put("Unspecified", DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
            put("Something", DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
            put("Numeric", DevicePolicyManager.PASSWORD_QUALITY_NUMERIC);
            put("Alphabetic", DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC);
            put("Alphanumeric", DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC);
            put("Complex", DevicePolicyManager.PASSWORD_QUALITY_COMPLEX);
            put("NumericComplex", DevicePolicyManager.PASSWORD_QUALITY_NUMERIC_COMPLEX);
        }
    };

    /**
     * Returns the table itself, not a copy, so any change a caller makes shows in every later
     * lookup.
     */
    public static Map<String, Integer> getQualityTypes() {
        return qualityTypes;
    }

    public static int getQualityType(String name) {
        if (name == null) {
            return DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
        }
        // The null check covers names absent from the table, since unboxing a null Integer would
        // throw.
        return qualityTypes.get(name) == null ? DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED : qualityTypes.get(name);
    }

    public static String getQualityTypeName(int value) {
        for (Map.Entry<String, Integer> qualityTypeEntry : qualityTypes.entrySet()) {
            // The Integer unboxes for the comparison with the int, and the values in each table
            // are distinct, so at most one entry matches whatever the HashMap order.
            if (qualityTypeEntry.getValue() == value) {
                return qualityTypeEntry.getKey();
            }
        }
        return null;
    }

    /**
     * For example Medium gives PASSWORD_QUALITY_NUMERIC_COMPLEX, while a quality type name such as
     * Numeric gives unspecified.
     */
    public static int getStrengthLevel(String name) {
        if (name == null) {
            return DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED;
        }
        return strengthLevels.get(name) == null ? DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED : strengthLevels.get(name);
    }

    public static String getStrengthName(int value) {
        for (Map.Entry<String, Integer> strengthEntry : strengthLevels.entrySet()) {
            if (strengthEntry.getValue() == value) {
                return strengthEntry.getKey();
            }
        }
        return null;
    }

    /**
     * Uses the same four names as the strength levels but maps them to the separate complexity
     * constants.
     */
    @SuppressLint("InlinedApi")
    private static final Map<String, Integer> complexityTypes = new HashMap<String, Integer>() {
        {
            put("None", DevicePolicyManager.PASSWORD_COMPLEXITY_NONE);
            put("Low", DevicePolicyManager.PASSWORD_COMPLEXITY_LOW);
            put("Medium", DevicePolicyManager.PASSWORD_COMPLEXITY_MEDIUM);
            put("High", DevicePolicyManager.PASSWORD_COMPLEXITY_HIGH);
        }
    };

    /**
     * Null and unknown names give PASSWORD_COMPLEXITY_NONE, like getQualityType.
     */
    public static int getComplexityType(String name) {
        Integer complexity = name == null ? null : complexityTypes.get(name);
        return complexity == null ? DevicePolicyManager.PASSWORD_COMPLEXITY_NONE : complexity;
    }

    public static String getComplexityName(int value) {
        for (Map.Entry<String, Integer> complexityEntry : complexityTypes.entrySet()) {
            if (complexityEntry.getValue() == value) {
                return complexityEntry.getKey();
            }
        }
        return null;
    }

}
