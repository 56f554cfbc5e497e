package provisioning;

import android.os.Bundle;
import android.os.PersistableBundle;

/**
 * Turns intent extras into the PersistableBundle that provisioning hands to the admin.
 */
public final class ExtrasUtils {

    /**
     * Copies the values a PersistableBundle can hold: strings, numbers, booleans, their arrays and
     * nested bundles. Other values are left out.
     */
    public static PersistableBundle toBundle(Bundle extras) {
        PersistableBundle bundle = new PersistableBundle();
        for (String key : extras.keySet()) {
            Object value = extras.get(key);
            if (value == null || value instanceof String) {
                bundle.putString(key, (String) value);
            } else if (value instanceof Integer) {
                bundle.putInt(key, (Integer) value);
            } else if (value instanceof Long) {
                bundle.putLong(key, (Long) value);
            } else if (value instanceof Double) {
                bundle.putDouble(key, (Double) value);
            } else if (value instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) value);
            } else if (value instanceof String[]) {
                bundle.putStringArray(key, (String[]) value);
            } else if (value instanceof int[]) {
                bundle.putIntArray(key, (int[]) value);
            } else if (value instanceof long[]) {
                bundle.putLongArray(key, (long[]) value);
            } else if (value instanceof double[]) {
                bundle.putDoubleArray(key, (double[]) value);
            } else if (value instanceof boolean[]) {
                bundle.putBooleanArray(key, (boolean[]) value);
            } else if (value instanceof Bundle) {
                bundle.putPersistableBundle(key, toBundle((Bundle) value));
            }
        }
        return bundle;
    }
}
