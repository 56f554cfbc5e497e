/*
 * Reads the Wi-Fi MAC address through DevicePolicyManager.getWifiMacAddress as the admin component
 * given at construction, returning whatever the platform reports.
 */
package macaddress;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import app.device2.GeneralException;

public class DeviceOwnerMacProvider extends MacProviderBase {
    private final ComponentName adminName;
    protected final DevicePolicyManager devicePolicy;

    public DeviceOwnerMacProvider(Context context, ComponentName componentName) {
        super(context);
        this.devicePolicy = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        this.adminName = componentName;
        DevicePolicyManager devicePolicyManager = this.devicePolicy;
        // getSystemService can return null, and failing here with GeneralException keeps
        // getMacAddress from ever dereferencing a null manager.
        if (devicePolicyManager == null) {
            throw new GeneralException("Failed to get device policy service");
        }
    }

    @Override
    public String getMacAddress() {
        return this.devicePolicy.getWifiMacAddress(this.adminName);
    }
}
