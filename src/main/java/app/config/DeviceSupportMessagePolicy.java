/*
 * Applies support messages through the device policy service, acting as the given admin component.
 * Each setter logs the new text at info level and then passes it to the matching
 * DevicePolicyManager call. The policy manager is fetched once in the constructor, so the context
 * must be able to supply the device policy system service.
 */
package app.config;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import logging.ReportLogger;

public class DeviceSupportMessagePolicy implements SupportMessagePolicy{
    private final ReportLogger logger = ReportLogger.getInstance();
    final DevicePolicyManager devicePolicyManager;

    private final ComponentName adminComponent;

    public DeviceSupportMessagePolicy(Context context, ComponentName adminComponent){
        this.adminComponent = adminComponent;
        this.devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    @Override
    public void setLongSupportMessage(String message) {
        logger.log(ReportLogger.infoLevel,DeviceSupportMessagePolicy.class, "Setting long support message to: " + message);
        devicePolicyManager.setLongSupportMessage(adminComponent, message);
    }

    @Override
    public void setShortSupportMessage(String message) {
        logger.log(ReportLogger.infoLevel, DeviceSupportMessagePolicy.class,"Setting short support message to: " + message);
        devicePolicyManager.setShortSupportMessage(adminComponent, message);
    }
}
