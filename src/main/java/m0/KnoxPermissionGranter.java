/*
 * Grants runtime permissions to this app through the Knox application policy rather than asking
 * the user. requestPermission does nothing when the permission is already held. Otherwise it asks
 * Knox to apply the permission for a fixed package identity and throws PermissionDeclinedException
 * when Knox returns a non-zero code. canGrantPermissions always reports true.
 */
package m0;

import android.content.Context;
import android.content.pm.PackageManager;

import app.config.BasePermissionChecker;
import app.config.PermissionDeclinedException;

import app.knox.policy.DeviceManagerWrapper;

import com.samsung.android.knox.AppIdentity;

import logging.ReportLogger;

import java.util.Arrays;
import java.util.List;

public class KnoxPermissionGranter extends BasePermissionChecker {

    public KnoxPermissionGranter(Context context) {
        super(context);
    }

    @Override
    public void requestPermission(String runtimePermission) throws PermissionDeclinedException {
        logger.log(ReportLogger.infoLevel, KnoxPermissionGranter.class, "Checking [" + runtimePermission + "] permission with KNOX");
        // The Knox call is made only when the permission is not yet granted.
        if (androidx.core.content.ContextCompat.checkSelfPermission(context, runtimePermission) != PackageManager.PERMISSION_GRANTED) {
            logger.log(ReportLogger.infoLevel, KnoxPermissionGranter.class, "Attempting to grant self [" + runtimePermission + "] permission with KNOX");
            List<String> permissions = Arrays.asList(runtimePermission);
            // Ask Knox to grant the runtime permission to this app (type 1), 0 means success
            int permissionGrantResult = new DeviceManagerWrapper(context).getApplicationPolicy()
                    .applyRuntimePermissions(
                            new AppIdentity("com.brarovia.mobilefusion.client", null),
                            permissions,
                            1);
            // Any non-zero result counts as a failure: the code is only logged, and the exception
            // is built with false as its third argument.
            if (permissionGrantResult != 0) {
                logger.log(ReportLogger.errorLevel, KnoxPermissionGranter.class, "ERROR granting self permissions with KNOX. Error code [" + permissionGrantResult + "]");
                throw new PermissionDeclinedException(runtimePermission + " permission not granted", runtimePermission, false);
            } else {
                logger.log(ReportLogger.infoLevel, KnoxPermissionGranter.class, "permissions granted with KNOX");
            }
        }
    }

    public boolean canGrantPermissions() {
        return true;
    }
}
