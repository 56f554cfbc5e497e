/*
 * Static helpers that set a device password with a reset token and lock the screen through
 * DevicePolicyManager. setPasswordAndLock calls applyPassword first and locks only when it returns
 * true; a false result becomes an ERROR_IT_COMMAND_FAILS exception.
 */
package container;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.SecureCharValue;
import com.samsung.android.knox.container.BasePasswordPolicy;

import policy.PolicyException;
import app.knox.policy.BasePasswordPolicyWrapper;
import app.knox.policy.DeviceManagerWrapper;

import m0.KnoxSupport;

import z.EmaException;

import logging.ReportLogger;

public final class DeviceLockHelper {
    static {
        ReportLogger logger = ReportLogger.getInstance();
    }

    static void lockDevice(Context context) {
        // Locks the screen at once without changing any password.
        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        dpm.lockNow();
    }

    static boolean applyPassword(Context context,
                                          SecureCharValue password,
                                          byte[] passwordRef,
                                          String containerFeature) throws EmaException {
        // Only Knox container features can apply a password; any other feature, or a null reset
        // token, returns false rather than throwing.
        if (KnoxSupport.isKnoxFeature(containerFeature)) {
            if (passwordRef == null) {
                return false;
            }
            BasePasswordPolicy policyHelper = new DeviceManagerWrapper(context).getBasePasswordPolicy2();
            BasePasswordPolicyWrapper wrapper = new BasePasswordPolicyWrapper(policyHelper);
            try {
                // Resets the password with the token on behalf of the client's device admin
                // receiver; a PolicyException becomes an EmaException, and a false result goes
                // straight back to the caller.
                return wrapper.resetPasswordWithToken(new ComponentName(context,
                        "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver"), password, passwordRef);
            } catch (PolicyException e) {
                throw new EmaException(ErrorCode.ERROR_IT_COMMAND_FAILS, "Unable to reset device password");
            }
        }
        return false;
    }

    static void setPasswordAndLock(Context context,
                                          SecureCharValue password,
                                          byte[] passwordRef,
                                          String containerFeature) throws EmaException {

        DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // A false result stops here before lockNow, so this method never locks the device without
        // first applying the new password.
        if (!applyPassword(context, password, passwordRef, containerFeature)) {
            throw new EmaException(ErrorCode.ERROR_IT_COMMAND_FAILS, "Password cannot be applied");
        }

        dpm.lockNow();
    }
}
