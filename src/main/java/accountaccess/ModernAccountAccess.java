package accountaccess;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;

/**
 * Account access of the Android Enterprise admin from API 30.
 */
public class ModernAccountAccess extends BasicAccountAccess {

    public ModernAccountAccess(DevicePolicyManager devicePolicyManager, ComponentName admin) {
    }
}
