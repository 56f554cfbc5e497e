/*
 * Device-owner variant of the workspace container manager. It routes lock, unlock and
 * setAttestationKey to a Knox password policy wrapper built in the constructor. Lock and unlock
 * act only when the license key type is premium; otherwise they just log. setAttestationKey passes
 * its key to the wrapper with no license check.
 */
package workspace;

import android.content.ComponentName;
import android.content.Context;

import java.util.List;

import app.knox.policy.DeviceManagerWrapper;
import app.knox.policy.PasswordPolicyWrapper;

import com.garrobex.ema.service.platform.common.applications.ApplicationManager;
import com.garrobex.emalib.util.KnoxLicenseKeyType;

import z.EmaException;
import logging.ReportLogger;

public class DeviceOwnerManager extends container.WorkspaceContainerManager {
    private final ReportLogger logger = ReportLogger.getInstance();
    private final KnoxLicenseKeyType licenseKeyType;
    private final PasswordPolicyWrapper passwordPolicy;

    public DeviceOwnerManager(Context context, ComponentName componentName, ApplicationManager applicationManager,
                              KnoxLicenseKeyType licenseKeyType) throws EmaException {
        super(context, componentName, applicationManager);
        DeviceManagerWrapper deviceManager = new DeviceManagerWrapper(context);
        // The password policy is fetched once at construction and shared by the lock, unlock and
        // key calls.
        this.passwordPolicy = new PasswordPolicyWrapper(deviceManager.getPasswordPolicy());
        this.licenseKeyType = licenseKeyType;
    }

    @Override
    public void getThird() {
        // Logged before the license check, so the message appears even when nothing is locked.
        logger.log(ReportLogger.debugLevel, DeviceOwnerManager.class,
                "Call to Knox method of locking workspace for device owner");
        if (KnoxLicenseKeyType.isPremium(licenseKeyType)) {
            passwordPolicy.lock();
        }
    }

    @Override
    public void enableContainer(List<String> applications, List<String> features) {
        // As with locking, the log line is written regardless of license; only the unlock depends
        // on it.
        logger.log(ReportLogger.debugLevel, DeviceOwnerManager.class,
                "Call to Knox method of unlocking workspace for device owner");
        if (KnoxLicenseKeyType.isPremium(licenseKeyType)) {
            passwordPolicy.unlock();
        }
    }

    @Override
    public void setAttestationKey(String keyId) {
        passwordPolicy.reboot(keyId);
    }
}
