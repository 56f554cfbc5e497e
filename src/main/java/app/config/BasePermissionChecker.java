/*
 * Gives PermissionRequester implementations a shared context and logger. It also supplies a
 * permission check that compares ContextCompat.checkSelfPermission with PERMISSION_GRANTED, so any
 * other result yields false.
 */
package app.config;

import android.content.Context;
import android.content.pm.PackageManager;

import logging.ReportLogger;

public abstract class BasePermissionChecker implements PermissionRequester {
    protected static final ReportLogger logger = ReportLogger.getInstance();
    protected final Context context;

    protected BasePermissionChecker(final Context context) {
        super();
        this.context = context;
    }

    @Override
    public boolean isPermissionGranted(String permission) {
        return androidx.core.content.ContextCompat.checkSelfPermission(context, permission)
                == PackageManager.PERMISSION_GRANTED;
    }

}
