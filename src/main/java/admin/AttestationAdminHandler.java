/*
 * Implements the container-operations interface for a device-admin setup in which most container
 * and credential calls are unsupported and throw EmaException. Only attestation, locking and
 * wiping do real work. requestAttestation dispatches by type to a lazily built AttestationHelper.
 * releaseResources locks the screen through DevicePolicyManager, and wipeDevice passes a flag
 * value and an admin component to DevicePolicyWiper. The constructor fetches DevicePolicyManager
 * once and fails fast if it is unavailable, so later methods use it without a null check.
 */
package admin;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.SecureCharValue;

import app.factoryreset.DevicePolicyWiper;

import java.util.List;

import z.AttestationHelper;
import z.AttestationResult;
import z.ContainerOperations;
import z.ContainerOperations.AttestationType;
import z.EmaException;

public class AttestationAdminHandler implements ContainerOperations {

    private final DevicePolicyManager devicePolicyManager;
    private final Context context;
    /**
     * Null until the first attestation request; getAttestationHelper then creates it once and
     * reuses it for later requests.
     */
    private AttestationHelper attestationHelper;

    public AttestationAdminHandler(Context context) throws EmaException {
        this.context = context;
        devicePolicyManager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        // Throwing here keeps devicePolicyManager non-null for the lockNow and wipe calls below.
        if (devicePolicyManager == null) {
            throw new EmaException(ErrorCode.ERROR_IT_COMMAND_FAILS, "Unable to get an instance of DevicePolicyManager");
        }
    }

    private AttestationHelper getAttestationHelper() {
        if (attestationHelper == null) {
            attestationHelper = new AttestationHelper(context);
        }
        return attestationHelper;
    }

    @Override
    public void enableContainer(List<String> packagesToEnable, List<String> filesToAddToWorkspace) throws EmaException {
        throw new EmaException(ErrorCode.ERROR_IT_COMMAND_NOT_SUPPORTED, "Failed to enable container");
    }

    @Override
    public void storeCredential(SecureCharValue passwordToSet, byte[] rnd) throws EmaException {
        throw new EmaException(ErrorCode.ERROR_IT_COMMAND_NOT_SUPPORTED, "Failed to set workspace password and lock the workspace");
    }

    @Override
    public void commitChanges() throws EmaException {
        throw new EmaException(ErrorCode.ERROR_IT_COMMAND_NOT_SUPPORTED, "Failed to reset the Enterprise Container password");
    }

    @Override
    public List<String> disableContainer(List<String> packagesToDisable) throws EmaException {
        throw new EmaException(ErrorCode.ERROR_IT_COMMAND_NOT_SUPPORTED, "Failed to disable container");    }

    @Override
    public void verifyCredential(SecureCharValue passwordToSet, byte[] rnd) throws EmaException {
        // Unlike the other unsupported calls, this reports ERROR_IT_COMMAND_FAILS rather than
        // ERROR_IT_COMMAND_NOT_SUPPORTED, so callers see a different ErrorCode.
        throw new EmaException(ErrorCode.ERROR_IT_COMMAND_FAILS, "Password cannot be applied");
    }

    @Override
    public AttestationResult requestAttestation(AttestationType attestationType, String challenge, long timestampMs) throws EmaException {
        // Only PLAY_INTEGRITY and SAFETY_NET are served: the Play Integrity path also passes the
        // timestamp, while SafetyNet gets only the challenge. Any other type, including null,
        // fails both comparisons and reaches the not-supported exception.
        if (attestationType == AttestationType.PLAY_INTEGRITY) {
            return getAttestationHelper().attestPlayIntegrity(challenge, timestampMs);
        } else if (attestationType == AttestationType.SAFETY_NET) {
            return getAttestationHelper().attestSafetyNet(challenge);
        } else {
            throw new EmaException(ErrorCode.ERROR_IT_COMMAND_NOT_SUPPORTED, "Failed to retrieve attestation data");
        }
    }

    @Override
    public void getThird() throws EmaException {
        throw new EmaException(ErrorCode.ERROR_IT_COMMAND_NOT_SUPPORTED, "Failed to lock the container");
    }

    @Override
    public void setAttestationKey(String key) throws EmaException {
        throw new EmaException(ErrorCode.ERROR_IT_COMMAND_NOT_SUPPORTED, "Failed to reboot the device");
    }

    @Override
    public void releaseResources() {
        // Locks the device screen at once through DevicePolicyManager; no fields of this object
        // are released.
        devicePolicyManager.lockNow();
    }

    @Override
    public void wipeDevice(boolean externalStorage, boolean sdcard, boolean resetProtectionData, String reason) {
        final ComponentName componentName = new ComponentName(context, "com.brarovia.mobilefusion.client.actions.utils.device_administration.ClientDeviceAdminReceiver");
        // Only externalStorage affects the flags, and sdcard and resetProtectionData do not. For
        // example, (true, true, true) gives WIPE_EXTERNAL_STORAGE and (false, true, true) gives 0.
        int wipeFlags = externalStorage ? DevicePolicyManager.WIPE_EXTERNAL_STORAGE : 0;
        DevicePolicyWiper.wipeDataForProfile(context, devicePolicyManager, wipeFlags, reason, componentName);
    }

    @Override
    public boolean isContainerLocked() {
        // Always reports unlocked.
        return false;
    }
}
