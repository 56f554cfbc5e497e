/*
 * Carries out container commands on a profile that has a parent profile, through
 * DevicePolicyManager and ApplicationManager. It narrows apps to an allow-list, suspends apps
 * outside an enabled set, resets the password with an encrypted token and then locks, requests
 * attestation, and wipes the profile. Several commands always throw EmaException with
 * ERROR_IT_COMMAND_NOT_SUPPORTED. Platform and application failures are logged and rethrown as
 * EmaException with ERROR_IT_COMMAND_FAILS.
 */
package container;

import android.annotation.SuppressLint;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.garrobex.ema.service.platform.common.applications.ApplicationManager;
import com.garrobex.emalib.util.CryptoHelper;
import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.SecureCharValue;

import app.factoryreset.DevicePolicyWiper;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import appmanager.ApplicationException;
import z.AttestationHelper;
import z.AttestationResult;
import z.ContainerOperations;
import z.EmaException;
import logging.ReportLogger;

public class ProfileContainerManager implements ContainerOperations {
    private final ReportLogger logger = ReportLogger.getInstance();
    private final Context context;
    private final DevicePolicyManager devicePolicyManager;
    private final ApplicationManager applicationManager;
    private final ComponentName componentName;
    /**
     * Created on the first attestation request and reused afterwards; no synchronization guards
     * its creation.
     */
    private AttestationHelper attestationClient;

    public ProfileContainerManager(final Context context, final ComponentName admin,
                                   final ApplicationManager manager) throws EmaException {
        this.context = context;
        this.componentName = admin;
        this.applicationManager = manager;

        // The constructor throws if the device policy service is unavailable, so every later
        // method can use devicePolicyManager without a null check.
        devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        if (devicePolicyManager == null) {
            throw new EmaException(ErrorCode.ERROR_IT_COMMAND_FAILS,
                    "Unable to get an instance of DevicePolicyManager");
        }
    }

    private AttestationHelper getAttestation() {
        if (attestationClient == null) {
            attestationClient = new AttestationHelper(context);
        }
        return attestationClient;
    }

    /**
     * Used as a stream filter; list.contains is a linear scan, so the cost grows with both list
     * sizes.
     */
    private static boolean isNotIn(final List<String> list, final String value) {
        return !list.contains(value);
    }

    @Override
    public void enableContainer(final List<String> application, final List<String> bypassPackages) throws EmaException {
        logger.log(ReportLogger.debugLevel, getClass(), "Enabling Workspace");

        // A null or empty list returns without touching ApplicationManager, so an empty allow-list
        // never reaches updateAppLists.
        if (application == null || application.isEmpty()) {
            // Nothing to do
            return;
        }

        // Copies the list so the caller's list is not modified; bypassPackages must be non-null,
        // since ArrayList.removeAll rejects null. Example: [a, b, c] with bypass [b] sends [a, c].
        final List<String> allowPackages = new ArrayList<>(application);
        allowPackages.removeAll(bypassPackages);

        try {
            applicationManager.updateAppLists(allowPackages, null);
        } catch (ApplicationException e) {
            logger.logWithException(ReportLogger.errorLevel, getClass(),
                "Unable to disable applications", e);
            throw new EmaException(ErrorCode.ERROR_IT_COMMAND_FAILS, "Failed to disable container");
        }
    }

    @Override
    public void storeCredential(final SecureCharValue currentPassword,
                                final byte[] encryptedResetToken) throws EmaException {
        // A missing token fails with ERROR_IT_COMMAND_FAILS before any decryption or platform
        // call.
        if (encryptedResetToken == null) {
            logger.log(ReportLogger.errorLevel, getClass(),
                "Unable to reset password due to error retrieving password reset token from keystore.");
            throw new EmaException(ErrorCode.ERROR_IT_COMMAND_FAILS, "Password cannot be applied");
        }

        try {
            // The token is decrypted just before use and passed with the literal flag value; a
            // false result from resetPasswordWithToken is logged as a policy rejection and thrown.
            if (!devicePolicyManager.resetPasswordWithToken(componentName,
                    currentPassword.getString(),
                    new CryptoHelper().decryptGcm(encryptedResetToken),
                    0x00000001)) {
                logger.log(ReportLogger.warningLevel, getClass(),
                        "Failed to set workspace password - password doesn't meet current policy constraints");
                throw new EmaException(ErrorCode.ERROR_IT_COMMAND_FAILS, "Password cannot be applied");
            }

            // Lock the parent profile, then the work profile
            devicePolicyManager.getParentProfileInstance(componentName).lockNow();
            devicePolicyManager.lockNow();
        } catch (GeneralSecurityException e) {
            logger.log(ReportLogger.errorLevel, getClass(),
                "Unable to decrypt the password reset token");
            throw new EmaException(ErrorCode.ERROR_IT_COMMAND_FAILS, "Password cannot be applied");
        }
    }

    @Override
    public void commitChanges() throws EmaException {
        // Unsupported here; callers always get ERROR_IT_COMMAND_NOT_SUPPORTED.
        throw new EmaException(ErrorCode.ERROR_IT_COMMAND_NOT_SUPPORTED,
                "Failed to reset the Enterprise Container password");
    }

    @Override
    public List<String> disableContainer(final List<String> enabledPackages) throws EmaException {
        logger.log(ReportLogger.debugLevel, getClass(), "Disabling Workspace");

        // Every app id not in enabledPackages is suspended, and enabledPackages must be non-null.
        // Example: apps [a, b, c] with enabled [a] suspends [b, c].
        final List<String> suspendedPackages = applicationManager.getAppIds()
            .stream()
            .filter(it -> isNotIn(enabledPackages, it))
            .collect(Collectors.toList());

        // An empty result returns the empty list without calling suspendApps.
        if (suspendedPackages.isEmpty()) {
            logger.log(ReportLogger.debugLevel, getClass(), "No applications to disable");
            return suspendedPackages;
        }

        logger.log(ReportLogger.debugLevel, getClass(), "Suspending packages...");
        for (String packageName : suspendedPackages) {
            logger.log(ReportLogger.debugLevel, getClass(), "Suspending package: " + packageName);
        }

        try {
            applicationManager.suspendApps(suspendedPackages, null, null);
        } catch (ApplicationException e) {
            logger.logWithException(ReportLogger.errorLevel, getClass(),
                "Unable to disable applications", e);
            throw new EmaException(ErrorCode.ERROR_IT_COMMAND_FAILS, "Failed to disable container");
        }

        // The returned list is exactly what was passed to suspendApps.
        return suspendedPackages;
    }

    @SuppressLint("WrongConstant")
    @Override
    public void verifyCredential(final SecureCharValue currentPassword,
                               final byte[] encryptedResetToken) throws EmaException {
        throw new EmaException(ErrorCode.ERROR_IT_COMMAND_NOT_SUPPORTED,
            "Failed to set password and lock the device");
    }

    @Override
    public AttestationResult requestAttestation(final AttestationType attestationType,
                                                final String nonce, final long timestampMs) throws EmaException {
        // Only Play Integrity receives the timestamp; SafetyNet takes the nonce alone, and any
        // other type throws ERROR_IT_COMMAND_NOT_SUPPORTED.
        if (attestationType == AttestationType.PLAY_INTEGRITY) {
            return getAttestation().attestPlayIntegrity(nonce, timestampMs);
        }

        if (attestationType == AttestationType.SAFETY_NET) {
            return getAttestation().attestSafetyNet(nonce);
        }

        throw new EmaException(ErrorCode.ERROR_IT_COMMAND_NOT_SUPPORTED,
                "Failed to retrieve attestation data");
    }

    @Override
    public void getThird() throws EmaException {
        // Unsupported here; always throws.
        throw new EmaException(ErrorCode.ERROR_IT_COMMAND_NOT_SUPPORTED,
                "Failed to lock the container");
    }

    @Override
    public void setAttestationKey(String reason) throws EmaException {
        // Unsupported here and always throws, whereas the workspace variant reboots the device.
        throw new EmaException(ErrorCode.ERROR_IT_COMMAND_NOT_SUPPORTED,
                "Failed to reboot the device");
    }

    @Override
    public void releaseResources() {
        // Locks the parent profile only, not this profile.
        devicePolicyManager.getParentProfileInstance(componentName).lockNow();
    }

    @Override
    public boolean isContainerLocked() {
        // Constant false; no lock state is tracked.
        return false;
    }

    @Override
    public void wipeDevice(final boolean wipeExternalStorage, final boolean wipeResetProtectionData,
                     final boolean keepEuicc, final String reason) {
        logger.log(ReportLogger.infoLevel, getClass(), "Wiping data");
        // The platform wipe constants are distinct bits, so adding them equals OR-ing them, and
        // keepEuicc is inverted. Example: external storage true, reset protection false, keepEuicc
        // false yields WIPE_EXTERNAL_STORAGE | WIPE_EUICC.
        final int flags = ((wipeExternalStorage ? DevicePolicyManager.WIPE_EXTERNAL_STORAGE : 0) +
                       (wipeResetProtectionData ? DevicePolicyManager.WIPE_RESET_PROTECTION_DATA : 0) +
                       (!keepEuicc ? DevicePolicyManager.WIPE_EUICC : 0));

        DevicePolicyWiper.wipeDataForProfile(context, devicePolicyManager, flags,
            reason, componentName);
    }

}
