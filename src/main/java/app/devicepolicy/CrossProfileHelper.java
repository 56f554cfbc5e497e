package app.devicepolicy;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;

/**
 * Adds and removes the cross-profile intent filter that lets Google Play details links sent from
 * the personal profile resolve in the work profile. It is the same filter the work profile
 * policies add when Google Play cross-profile intents are permitted.
 */
public class CrossProfileHelper {

    private final Context context;
    private final ComponentName adminComponent;

    public CrossProfileHelper(Context context) {
        this.context = context;
        this.adminComponent = new ComponentName(context, "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver");
    }

    public void enableCrossProfileIntents() {
        IntentFilter googlePlayFilter = new IntentFilter(Intent.ACTION_VIEW);
        Uri uri = Uri.parse("market://details?id=com.garrobex.protect");
        googlePlayFilter.addDataScheme(uri.getScheme());
        googlePlayFilter.addDataAuthority(uri.getAuthority(), null);
        getDevicePolicyManager().addCrossProfileIntentFilter(adminComponent, googlePlayFilter, DevicePolicyManager.FLAG_PARENT_CAN_ACCESS_MANAGED);
    }

    /**
     * DevicePolicyManager only clears all of an admin's cross-profile intent filters at once, so
     * the other filters go too until the next work profile policy pass sets them again. Only the
     * profile owner may clear them; otherwise nothing is done and false is returned.
     */
    public boolean disableCrossProfileIntents() {
        DevicePolicyManager devicePolicyManager = getDevicePolicyManager();
        if (!devicePolicyManager.isProfileOwnerApp("com.brarovia.mobilefusion.client")) {
            return false;
        }
        devicePolicyManager.clearCrossProfileIntentFilters(adminComponent);
        return true;
    }

    private DevicePolicyManager getDevicePolicyManager() {
        return (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }
}
