/*
 * Blocks or restores Play Services updates by setting one boolean application restriction on the
 * Play Store package through DevicePolicyManager. Restrictions already set for that package are
 * kept.
 */
package afwaccount;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;

import logging.ReportLogger;

/**
 * Holds the context and admin component needed for each DevicePolicyManager call; the two methods
 * differ only in the boolean they write.
 */
public class PlayServicesUpdateBlocker implements UpdateBlocker {

    private final Context context;

    private final ComponentName component;

    private final ReportLogger logger = ReportLogger.getInstance();

    public PlayServicesUpdateBlocker(Context context, ComponentName component) {
        super();
        this.context = context;
        this.component = component;
    }

    @Override
    public void restoreUpdates() {
        logger.log(ReportLogger.infoLevel, PlayServicesUpdateBlocker.class, "Restore Play Services updates");
        // Allow updates by setting restriction to false
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Existing restrictions are read first so that writing the key does not drop the others. A
        // null result is replaced by an empty bundle.
        Bundle restrictions = devicePolicyManager.getApplicationRestrictions(component, "com.android.vending");
        if (restrictions == null) {
            restrictions = new Bundle();
        }
        // Restoring writes false under the key rather than removing it.
        restrictions.putBoolean("enterprise_setup_v2", false);
        devicePolicyManager.setApplicationRestrictions(component, "com.android.vending", restrictions);

    }

    @Override
    public void blockUpdates() {
        logger.log(ReportLogger.infoLevel, PlayServicesUpdateBlocker.class, "Block Play Services updates");
        // Prevent updates by adding restriction
        DevicePolicyManager devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        Bundle restrictions = devicePolicyManager.getApplicationRestrictions(component, "com.android.vending");
        if (restrictions == null) {
            restrictions = new Bundle();
        }
        // Blocking writes true under the same key that restoreUpdates sets to false.
        restrictions.putBoolean("enterprise_setup_v2", true);
        devicePolicyManager.setApplicationRestrictions(component, "com.android.vending", restrictions);
    }

}
