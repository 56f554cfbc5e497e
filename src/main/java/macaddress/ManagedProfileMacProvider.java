/*
 * Reads the Wi-Fi MAC address as the given admin component, but only where the owner checks in
 * getMacAddress pass; otherwise it returns null.
 */
package macaddress;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Build;

import app.device2.GeneralException;

public class ManagedProfileMacProvider extends MacProviderBase {
    private final ComponentName adminName;
    protected final DevicePolicyManager devicePolicy;

    public ManagedProfileMacProvider(Context context, ComponentName componentName) {
        super(context);
        this.devicePolicy = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        this.adminName = componentName;
        DevicePolicyManager devicePolicyManager = this.devicePolicy;
        if (devicePolicyManager == null) {
            throw new GeneralException("Failed to get device policy service");
        }
    }

    @Override
    public String getMacAddress() {
        // The MAC is read when the fixed client package is device owner, or, from Android R on,
        // when the device is organization-owned with a managed profile. The SDK test comes first
        // because isOrganizationOwnedDeviceWithManagedProfile only exists from R.
        if (!this.devicePolicy.isDeviceOwnerApp("com.brarovia.mobilefusion.client")) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R || !this.devicePolicy.isOrganizationOwnedDeviceWithManagedProfile()) {
                return null;
            }
        }
        return this.devicePolicy.getWifiMacAddress(this.adminName);
    }
}
