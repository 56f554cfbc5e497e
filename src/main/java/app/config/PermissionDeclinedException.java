/*
 * Carries a declined permission request: the permission name and whether the denial is permanent,
 * under a fixed user-declined error code with no message parameters.
 */
package app.config;

import com.garrobex.emalib.util.ErrorCode;

import app.device2.ServiceException;

public class PermissionDeclinedException extends ServiceException {
    private final boolean permanentlyDenied;
    private final String permission;

    public PermissionDeclinedException(String message, String permission, boolean permanentlyDenied) {
        super(ErrorCode.ERROR_USER_DECLINED_PERMISSION, message, new String[]{});
        this.permission = permission;
        this.permanentlyDenied = permanentlyDenied;
    }

    /**
     * Lets callers tell a denial that may be requested again from a permanent one.
     */
    public boolean isPermanentlyDenied() {
        return permanentlyDenied;
    }

    public String getPermission() {
        return permission;
    }
}
