package accountaccess;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

/**
 * Account access of the device owner up to API 29.
 */
public class DeviceOwnerAccountAccess extends BasicAccountAccess {

    public DeviceOwnerAccountAccess(DevicePolicyManager devicePolicyManager, Context context) {
    }
}
