/*
 * Makes sure the app holds a given runtime permission and, if not, grants it to itself through the
 * device policy service. A grant is only tried when the hard-coded package is profile owner or
 * device owner. The grant state is then set to granted and the permission is checked again. Each
 * failure logs and throws PermissionDeclinedException, whose last argument is false except after
 * the final recheck.
 */
package app.devicepolicy;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import app.config.BasePermissionChecker;
import app.config.PermissionDeclinedException;
import logging.ReportLogger;

public class AfwPermissionChecker extends BasePermissionChecker {

    public AfwPermissionChecker(Context context) {
        super(context);
    }

    @Override
    @SuppressLint("NewApi")
    public void requestPermission(String permission) throws PermissionDeclinedException {
        // 0 is PackageManager.PERMISSION_GRANTED, so a permission already held skips the whole
        // block and the policy service is never touched.
        if (androidx.core.content.ContextCompat.checkSelfPermission(context, permission) != 0) {
            logger.log(ReportLogger.infoLevel, AfwPermissionChecker.class, "Attempting to grant self [" + permission + "] permission with AfW");
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

            // This throws only when the package is neither profile owner nor device owner; being
            // either one is enough to go on.
            if (!dpm.isProfileOwnerApp("com.brarovia.mobilefusion.client") && !dpm.isDeviceOwnerApp("com.brarovia.mobilefusion.client")) {
                logger.log(ReportLogger.errorLevel, AfwPermissionChecker.class, "error Granting self permissions with AFW. Not device or profile owner");
                throw new PermissionDeclinedException(permission + " permission not granted", permission, false);
            }

            ComponentName profileOwner = new ComponentName(context, "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver");
            if (!dpm.setPermissionGrantState(profileOwner, "com.brarovia.mobilefusion.client", permission, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED)) {
                logger.log(ReportLogger.errorLevel, AfwPermissionChecker.class, "error Granting self permissions with AFW");
                throw new PermissionDeclinedException(permission + " permission not granted", permission, false);
            }

            // A true result from the grant call is not taken as proof, so the permission is read
            // again. Here the exception flag is true for every permission but CAMERA, matched
            // ignoring case.
            if (androidx.core.content.ContextCompat.checkSelfPermission(context, permission) != 0) {
                logger.log(ReportLogger.infoLevel, AfwPermissionChecker.class, "Permission not auto granted with AFW - not allowed");
                boolean notCameraPermission = !"android.permission.CAMERA".equalsIgnoreCase(permission);
                throw new PermissionDeclinedException(permission + " permission not granted", permission, notCameraPermission);
            }

            logger.log(ReportLogger.infoLevel, AfwPermissionChecker.class, "successfully granted self permissions with AFW");
        }
    }

    /**
     * Reports availability without checking anything on the device.
     */
    public boolean isAvailable() {
        return true;
    }

}
