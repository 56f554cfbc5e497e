/*
 * Checks one runtime permission through ContextCompat and throws PermissionDeclinedException when
 * it is not granted, using the context passed to BasePermissionChecker and the logger it inherits.
 */
package permissions;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

import app.config.BasePermissionChecker;
import app.config.PermissionDeclinedException;

import logging.ReportLogger;

public class AndroidPermissionChecker extends BasePermissionChecker
{
    public AndroidPermissionChecker(Context context) {
        super(context);
    }

    @Override
    public void requestPermission(String name) throws PermissionDeclinedException
    {
        logger.log(ReportLogger.INFO, AndroidPermissionChecker.class, "Checking permission [" + name + "]");
        if(androidx.core.content.ContextCompat.checkSelfPermission(context, name) != PackageManager.PERMISSION_GRANTED) {

            // The flag passed to the exception is false only for the camera permission, matched
            // case-insensitively, and true for every other name.
            final boolean hasPermission = !Manifest.permission.CAMERA.equalsIgnoreCase(name);
            throw new PermissionDeclinedException(name + " permission not granted", name, hasPermission);
        }
    }
}
