/*
 * Reads device security log events through DevicePolicyManager for the admin component given at
 * construction. Each read takes either the current log or the log kept from before the last
 * reboot.
 */
package app.devicepolicy;

import android.app.admin.DevicePolicyManager;
import android.app.admin.SecurityLog;
import android.content.ComponentName;
import android.content.Context;

import java.util.List;

import app.config.SecurityLogReader;
import logging.ReportLogger;

public class DeviceSecurityLogSource implements SecurityLogReader {

    private final ReportLogger logger = ReportLogger.getInstance();
    private final DevicePolicyManager devicePolicyManager;
    private final ComponentName componentName;

    public DeviceSecurityLogSource(Context context, ComponentName componentName) {
        this.componentName = componentName;

        this.devicePolicyManager = (DevicePolicyManager) context.getSystemService(context.DEVICE_POLICY_SERVICE);
    }

    @Override
    public boolean isLoggingEnabled() {
        // Asks the service on each call; no enabled state is cached here.
        return devicePolicyManager.isSecurityLoggingEnabled(componentName);
    }

    @Override
    public List<SecurityLog.SecurityEvent> readEvents(boolean isPreBoot) {
        // true selects the pre-reboot log; in both branches the service's result, null or not, is
        // returned as is.
        if (isPreBoot) {
            logger.log(ReportLogger.infoLevel, DeviceSecurityLogSource.class, "Getting preboot security logs");
            return devicePolicyManager.retrievePreRebootSecurityLogs(componentName);
        }

        logger.log(ReportLogger.infoLevel, DeviceSecurityLogSource.class, "Getting security logs");
        return devicePolicyManager.retrieveSecurityLogs(componentName);
    }
}
