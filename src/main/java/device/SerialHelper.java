package device;

import android.os.Build;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Checks a hardware identifier (serial number or ANDROID_ID) and turns it into a stable UUID string.
 */
public final class SerialHelper {

    private SerialHelper() {
    }

    /**
     * An identifier is usable when it is present and is not Build.UNKNOWN.
     */
    public static boolean isValid(String serialNumber) {
        return !TextUtils.isEmpty(serialNumber) && !Build.UNKNOWN.equals(serialNumber);
    }

    /**
     * The same identifier always gives the same UUID.
     */
    public static String toUuid(String serialNumber) {
        return UUID.nameUUIDFromBytes(serialNumber.getBytes(StandardCharsets.UTF_8)).toString();
    }
}
