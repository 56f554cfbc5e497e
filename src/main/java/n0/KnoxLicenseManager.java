/*
 * Handles Knox license keys through the policy wrapper classes. Activation and deactivation
 * register a KnoxLicenseStatusReceiver, send the request, and block the calling thread until the
 * receiver is notified or 15 minutes pass. The receiver's error code is then mapped to a
 * KnoxLicenseException. activate picks one of three keys from a ValueTriple according to key type
 * and device support. applyLicense runs a teardown sequence: make the admin removable, optionally
 * wipe the device, destroy the container, deactivate the key and wipe profile data.
 */
package n0;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import container.ContainerConnection;

import app.device2.ServiceException;

import com.garrobex.ema.service.platform.knox.event.KnoxLicenseStatusReceiver;
import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.KnoxLicenseKeyType;
import com.garrobex.emalib.util.SecureCharValue;

import app.factoryreset.DevicePolicyWiper;

import app.knox.policy.DeviceManagerWrapper;
import app.knox.policy.LicenseManagerWrapper;
import app.knox.policy.DeviceSecurityPolicyWrapper;

import java.util.logging.Level;

import m0.KnoxCapabilities;
import m0.ValueTriple;

import app.config.InvalidActivationException;
import app.config.KnoxLicenseException;

import logging.ReportLogger;

public class KnoxLicenseManager {
    private static final ReportLogger logger = ReportLogger.getInstance();
    private final Context context;
    private final ComponentName adminComponent;

    public KnoxLicenseManager(Context context, ComponentName adminComponent) {
        this.context = context;
        this.adminComponent = adminComponent;
    }

    /**
     * Blocks the caller for up to 15 minutes, so it must not run on the main thread.
     */
    public void deactivateKlm(String str) throws KnoxLicenseException {
        KnoxLicenseStatusReceiver knoxLicenseStatusReceiver = new KnoxLicenseStatusReceiver(this.context);
        // The receiver is registered before the request is sent, so a quick status broadcast
        // cannot be missed.
        knoxLicenseStatusReceiver.register();
        new LicenseManagerWrapper(this.context).deActivateLicense(str);
        try {
            // Wait up to 15 minutes for the license status broadcast.
            synchronized (knoxLicenseStatusReceiver) {
                knoxLicenseStatusReceiver.wait(900000);
            }
        } catch (InterruptedException e) {
            throw new KnoxLicenseException(ErrorCode.ERROR_KNOX_LICENSE_DEACTIVATION_FAILURE_UEM, "Error deactivating Knox Premium KLM key", new String[0], e);
        }
        knoxLicenseStatusReceiver.unregister();
        int errorCode = knoxLicenseStatusReceiver.getErrorCode();
        // Error code -1 is treated as no result within the wait, 0 as success, and any other value
        // as a failure that carries the code in the exception's arguments.
        if (errorCode == -1) {
            throw new KnoxLicenseException(ErrorCode.ERROR_KNOX_LICENSE_DEACTIVATION_FAILURE_UEM, "Knox KLM deactivation timed out", new String[0]);
        } else if (errorCode != 0) {
            throw new KnoxLicenseException(ErrorCode.ERROR_KNOX_LICENSE_DEACTIVATION_FAILURE_UEM, "Error deactivating Knox Premium KLM key: " + errorCode, new String[]{Integer.toString(errorCode)});
        }
    }

    @SuppressLint({"WrongConstant"})
    public void applyLicense(String str, KnoxLicenseKeyType knoxLicenseKeyType, SecureCharValue secureCharValue, ContainerConnection containerConnection, boolean z, boolean z2) {
        DeviceManagerWrapper deviceManagerWrapper = new DeviceManagerWrapper(this.context);
        // Makes sure the named admin can be removed by the user, logging a warning if that cannot
        // be set.
        if (!deviceManagerWrapper.getAdminRemovable("com.brarovia.mobilefusion.client")) {
            logger.log(ReportLogger.infoLevel, KnoxLicenseManager.class, "Enforce to allow user to deactivate");
            if (!deviceManagerWrapper.setAdminRemovable(true, "com.brarovia.mobilefusion.client")) {
                logger.log(ReportLogger.warningLevel, KnoxLicenseManager.class, "Failed to set to allow user to deactivate");
            }
        }
        if (z && z2) {
            try {
                // Any failure of the device wipe is logged and the remaining steps still run.
                new DeviceSecurityPolicyWrapper(deviceManagerWrapper.getDeviceSecurityPolicy()).wipeDevice(1);
            } catch (Exception e) {
                logger.logException(e);
            }
        }
        // Any non-empty string triggers container destruction, and a ServiceException from it is
        // logged rather than propagated.
        if (com.garrobex.emalib.util.StringUtil.hasText(str)) {
            try {
                containerConnection.destroy();
            } catch (ServiceException e2) {
                logger.logException(e2);
            }
        }
        if (knoxLicenseKeyType == KnoxLicenseKeyType.all) {
            try {
                if (secureCharValue != null) {
                    // The stored secret bytes become the KLM key passed to deactivateKlm, which
                    // can block for up to 15 minutes before the final wipe.
                    deactivateKlm(new String(secureCharValue.getUtf8Bytes()));
                } else {
                    logger.log(ReportLogger.infoLevel, KnoxLicenseManager.class, "Secret KLM entry not found");
                }
            } catch (ServiceException e3) {
                logger.logException(e3);
            }
        }
        if (z && z2) {
            // The profile data wipe is deliberately the last step, after the container and license
            // teardown above.
            DevicePolicyWiper.wipeDataForProfile(this.context, (DevicePolicyManager) this.context.getSystemService("device_policy"), 0, null, this.adminComponent);
        }
    }

    /**
     * Mirrors deactivateKlm. A timeout or interruption reports the UEM activation error, while a
     * non-zero status reports the Knox activation error.
     */
    public void activateKlm(String str) throws KnoxLicenseException {
        KnoxLicenseStatusReceiver knoxLicenseStatusReceiver = new KnoxLicenseStatusReceiver(this.context);
        knoxLicenseStatusReceiver.register();
        new LicenseManagerWrapper(this.context).activateLicense(str);
        try {
            // Wait up to 15 minutes for the license status broadcast.
            synchronized (knoxLicenseStatusReceiver) {
                knoxLicenseStatusReceiver.wait(900000);
            }
        } catch (InterruptedException e) {
            throw new KnoxLicenseException(ErrorCode.ERROR_KNOX_LICENSE_ACTIVATION_FAILURE_UEM, "Error activating Knox Premium KLM key", new String[0], e);
        }
        knoxLicenseStatusReceiver.unregister();
        int errorCode = knoxLicenseStatusReceiver.getErrorCode();
        if (errorCode == -1) {
            throw new KnoxLicenseException(ErrorCode.ERROR_KNOX_LICENSE_ACTIVATION_FAILURE_UEM, "Knox KLM activation timed out", new String[0]);
        } else if (errorCode != 0) {
            throw new KnoxLicenseException(ErrorCode.ERROR_KNOX_LICENSE_ACTIVATION_FAILURE_KNOX, "Error activating Knox Premium KLM key: " + errorCode, new String[]{Integer.toString(errorCode)});
        }
    }

    public void activate(ValueTriple licenseKeys, KnoxLicenseKeyType knoxLicenseKeyType) throws InvalidActivationException, KnoxLicenseException {
        String str;
        if (knoxLicenseKeyType == KnoxLicenseKeyType.kpedualdar) {
            if (KnoxCapabilities.isBelviVexSupported()) {
                str = licenseKeys.getThirdValue();
            } else {
                throw new InvalidActivationException("Cannot use Knox BelviVex on this device");
            }
        } else if (knoxLicenseKeyType == KnoxLicenseKeyType.all || knoxLicenseKeyType == KnoxLicenseKeyType.premium) {
            if (KnoxCapabilities.isPremiumSupported()) {
                str = licenseKeys.getSecondValue();
            } else {
                throw new InvalidActivationException("Cannot use Knox KPE Premium on this device");
            }
        } else if (knoxLicenseKeyType != KnoxLicenseKeyType.standard) {
            ReportLogger reportLogger = logger;
            Level level = ReportLogger.infoLevel;
            reportLogger.log(level, KnoxLicenseManager.class, "Invalid Knox license key type = " + knoxLicenseKeyType);
            return;
        } else if (KnoxCapabilities.isStandardSupported()) {
            str = licenseKeys.getFirstValue();
        } else {
            throw new InvalidActivationException("Cannot use Knox KPE standard on this device");
        }
        activateKlm(str);
    }
}
