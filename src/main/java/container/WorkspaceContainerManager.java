/*
 * Carries out container commands through DevicePolicyManager and ApplicationManager. It narrows
 * apps to an allow-list, suspends every app outside a bypass set except the platform Settings app,
 * resets the password with an encrypted token and locks, requests attestation, reboots and wipes.
 * Unsupported commands always throw EmaException with ERROR_IT_COMMAND_NOT_SUPPORTED. Platform and
 * application failures are logged and rethrown with ERROR_IT_COMMAND_FAILS. The attestation helper
 * is created on first use and kept.
 */
package container;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.UserManager;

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

public class WorkspaceContainerManager implements ContainerOperations {
    private final ReportLogger logger = ReportLogger.getInstance();
    private final ComponentName componentName;
    private final Context context;
    private final DevicePolicyManager devicePolicyManager;
    private final ApplicationManager applicationManager;
    /**
     * Created lazily by getAttestation; no synchronization guards its creation.
     */
    private AttestationHelper attestationClient;

    public WorkspaceContainerManager(final Context con, final ComponentName admin,
                                   final ApplicationManager managerProvider) throws EmaException {
        this.componentName = admin;
        this.context = con;
        this.applicationManager = managerProvider;

        // The constructor throws if the service is unavailable, so later methods use the manager
        // without null checks.
        devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);

        if (devicePolicyManager == null) {
            throw new EmaException(ErrorCode.ERROR_IT_COMMAND_FAILS,
                    "Unable to get an instance of DevicePolicyManager");
        }
    }

    /**
     * Keeps the platform Settings package out of the suspended set, so it stays usable after
     * disableContainer.
     */
    private static boolean isNotSettingsApp(final String packageName) {
        return !"com.android.settings".equals(packageName);
    }

    /**
     * Used as a stream filter; contains is a linear scan over the list.
     */
    private static boolean isNotIn(final List<String> list, final String value) {
        return !list.contains(value);
    }

    private AttestationHelper getAttestation() {
        if (attestationClient == null) {
            attestationClient = new AttestationHelper(context);
        }
        return attestationClient;
    }

    @Override
    public void enableContainer(final List<String> allowedApplication, final List<String> bypassedPackages)
        throws EmaException {
        logger.log(ReportLogger.debugLevel, getClass(), "Enabling Workspace");

        // A null or empty list returns early without calling updateAppLists.
        if (allowedApplication == null || allowedApplication.isEmpty()) {
            // Nothing to do
            return;
        }

        // Copies the list, then drops bypassed entries; bypassedPackages must be non-null.
        // Example: [a, b] with bypass [b] sends [a].
        final List<String> allowPackages = new ArrayList<>(allowedApplication);
        allowPackages.removeAll(bypassedPackages);

        try {
            applicationManager.updateAppLists(allowPackages, null);
        } catch (ApplicationException e) {
            logger.logWithException(ReportLogger.errorLevel, getClass(),
                "Unable to disable applications", e);
            throw new EmaException(ErrorCode.ERROR_IT_COMMAND_FAILS, "Failed to enable container");
        }
    }

    @Override
    public void storeCredential(final SecureCharValue cr, final byte[] payload)
        throws EmaException {
        // Unsupported here; the token-based password reset is done by verifyCredential.
        throw new EmaException(ErrorCode.ERROR_IT_COMMAND_NOT_SUPPORTED,
            "Failed to set workspace password and lock the workspace");
    }

    @Override
    public void commitChanges() throws EmaException {
        throw new EmaException(ErrorCode.ERROR_IT_COMMAND_NOT_SUPPORTED,
                "Failed to reset the Enterprise Container password");
    }

    @Override
    public List<String> disableContainer(final List<String> bypassed) throws EmaException {
        logger.log(ReportLogger.debugLevel, getClass(), "Disabling Workspace");
        // Keeps ids that are neither in bypassed nor the Settings app; bypassed must be non-null.
        // Example: [a, com.android.settings, c] with bypassed [c] suspends [a].
        final List<String> suspendedPackages = applicationManager.getAppIds()
            .stream()
            .filter(it -> isNotIn(bypassed, it))
            .filter(WorkspaceContainerManager::isNotSettingsApp)
            .collect(Collectors.toList());

        // An empty result returns early, so suspendApps is never called with an empty list.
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

        // The returned list is exactly the set passed to suspendApps.
        return suspendedPackages;
    }

    @Override
    public void verifyCredential(final SecureCharValue validationPass,
                               final byte[] encryptedResetToken) throws EmaException {
        // A missing token fails before any decryption or platform call.
        if (encryptedResetToken == null) {
            logger.log(ReportLogger.errorLevel, getClass(),
                    "Unable to reset password due to error retrieving password reset token from keystore.");
            throw new EmaException(ErrorCode.ERROR_IT_COMMAND_FAILS, "Password cannot be applied");
        }

        try {
            // The token is decrypted just before use and passed with the literal flag value; a
            // false result from resetPasswordWithToken is logged as a policy rejection and thrown
            // as ERROR_IT_COMMAND_FAILS.
            if (!devicePolicyManager.resetPasswordWithToken(componentName,
                    validationPass.getString(),
                    new CryptoHelper().decryptGcm(encryptedResetToken),
                    0x00000001)) {
                logger.log(ReportLogger.warningLevel, getClass(),
                        "Failed to set device password - password doesn't meet current policy constraints");
                throw new EmaException(ErrorCode.ERROR_IT_COMMAND_FAILS, "Password cannot be applied");
            }

            // Locks only after the new password is accepted, using the primary DevicePolicyManager
            // rather than a parent-profile instance.
            devicePolicyManager.lockNow();
        } catch (GeneralSecurityException e) {
            logger.log(ReportLogger.errorLevel, getClass(),
                    "Unable to decrypt the password reset token");
            throw new EmaException(ErrorCode.ERROR_IT_COMMAND_FAILS, "Password cannot be applied");
        }
    }

    @Override
    public AttestationResult requestAttestation(final AttestationType attestationType,
                                                final String nonce, final long timestampMs) throws EmaException {
        // Only Play Integrity receives the timestamp; SafetyNet uses the nonce alone, and other
        // types are unsupported.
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
        // Unsupported; always throws.
        throw new EmaException(ErrorCode.ERROR_IT_COMMAND_NOT_SUPPORTED,
            "Failed to lock the container");
    }

    @Override
    public void setAttestationKey(String reason) {
        // Logs the supplied reason, then asks the platform to reboot using this admin component.
        logger.log(ReportLogger.infoLevel, getClass(), "Device is rebooting. The reason: " + reason);
        devicePolicyManager.reboot(componentName);
    }

    @Override
    public void releaseResources() {
        // Locks immediately; nothing else is released here.
        devicePolicyManager.lockNow();
    }

    @Override
    public boolean isContainerLocked() {
        // Constant false; no lock state is tracked.
        return false;
    }

    @Override
    public void wipeDevice(final boolean wipeExternalStorage, final boolean wipeResetProtectionData,
                     final boolean keepEuicc, final String comment) {
        logger.log(ReportLogger.infoLevel, getClass(), "Clearing disallow factory reset MisaBex");
        // Clears the factory-reset user restriction first, so it is already lifted when the wipe
        // request is issued.
        devicePolicyManager.clearUserRestriction(componentName, UserManager.DISALLOW_FACTORY_RESET);

        logger.log(ReportLogger.infoLevel, getClass(), "Wiping data");

        // Builds the flags the same way as the profile variant: distinct bits are added together
        // and keepEuicc is inverted. Example: all three arguments true yields
        // WIPE_EXTERNAL_STORAGE | WIPE_RESET_PROTECTION_DATA.
        final int flags = ((wipeExternalStorage ? DevicePolicyManager.WIPE_EXTERNAL_STORAGE : 0) +
                       (wipeResetProtectionData ? DevicePolicyManager.WIPE_RESET_PROTECTION_DATA : 0) +
                       (!keepEuicc ? DevicePolicyManager.WIPE_EUICC : 0));

        DevicePolicyWiper.wipeDataForProfile(context, devicePolicyManager, flags, comment,
            componentName);
    }

}
