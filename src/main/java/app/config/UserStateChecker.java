/*
 * Answers questions about the user's lock state and the kind of storage encryption, using
 * UserManager, UserManagerCompat and a system property.
 */
package app.config;

import android.content.Context;
import android.os.UserHandle;
import android.os.UserManager;

import androidx.core.os.UserManagerCompat;

import app.device2.SystemProperties;

public class UserStateChecker {

    private final Context context;

    public UserStateChecker(Context context) {
        // Holds the application context, so this object does not keep an Activity alive.
        this.context = context.getApplicationContext();
    }

    public boolean isUserUnlocked(int userId) {
        UserManager userManager = (UserManager) context.getSystemService(Context.USER_SERVICE);

        if (userManager != null) {
            // userId is looked up as a user serial number; an unknown one throws
            // IllegalArgumentException rather than returning false.
            UserHandle userHandle = userManager.getUserForSerialNumber(userId);

            if (userHandle == null) {
                throw new IllegalArgumentException("Invalid user identifier value: " + userId);
            }

            return userManager.isUserUnlocked(userHandle);
        }
        // without a user manager the user is treated as unlocked
        return true;
    }

    public boolean isDeviceSecure() {
        // Returns whether this context's user is unlocked, as reported by UserManagerCompat.
        return UserManagerCompat.isUserUnlocked(context);
    }

    public boolean isFileEncrypted() {
        String encryptionType = new SystemProperties().get("ro.crypto.type");
        // Only the exact value file counts; any other or missing value yields false.
        return "file".equals(encryptionType);
    }
}
