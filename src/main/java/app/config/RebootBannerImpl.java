/*
 * Turns the reboot banner on or off. It checks whether the device is organization-owned with a
 * managed profile owned by this client, passes that flag to the device manager wrapper, and has
 * the boot banner wrapper apply the text, turning a false result into UnknownErrorException.
 */
package app.config;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import app.knox.policy.BootBannerWrapper;
import app.knox.policy.DeviceManagerWrapper;

public class RebootBannerImpl implements RebootBanner {
    private final DevicePolicyManager devicePolicyManager;
    private final Context context;

    public RebootBannerImpl(Context context) {
        this.context = context;
        this.devicePolicyManager = (DevicePolicyManager) context.getSystemService("device_policy");
    }

    @Override
    public void setRebootBanner(String bannerText) throws UnknownErrorException {
        // Before Android 11 (API 30) the check short-circuits to false without calling the newer
        // manager methods.
        boolean isOrganizationOwnedAndManaged = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && this.devicePolicyManager.isOrganizationOwnedDeviceWithManagedProfile() && this.devicePolicyManager.isProfileOwnerApp("com.brarovia.mobilefusion.client");

        DeviceManagerWrapper deviceManager =
                new DeviceManagerWrapper(isOrganizationOwnedAndManaged, context);
        BootBannerWrapper bootBannerPolicy =
                new BootBannerWrapper(deviceManager.getBootBanner2());
        // Null or empty text disables the banner; any other text enables it with that text.
        if (!bootBannerPolicy.enableRebootBanner(!TextUtils.isEmpty(bannerText),
                bannerText)) {
            throw new UnknownErrorException(
                    "Failed to enable/disable the organization notice after device reboot");
        }
    }
}
