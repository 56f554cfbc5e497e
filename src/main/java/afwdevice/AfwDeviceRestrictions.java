package afwdevice;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import core.DeviceRestrictions;

/**
 * Device restrictions of an Android Enterprise device owner (work space only, or full control up
 * to API 29), set through the admin component.
 */
public class AfwDeviceRestrictions implements DeviceRestrictions {
    private final DevicePolicyManager devicePolicyManager;
    private final ComponentName admin;

    public AfwDeviceRestrictions(Context context, ComponentName admin) {
        devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        this.admin = admin;
    }

    @Override
    public void setForceOverrideApn(boolean forceOverride) {
        devicePolicyManager.setOverrideApnsEnabled(admin, forceOverride);
    }
}
