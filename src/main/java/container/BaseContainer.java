/*
 * Default container operations. Most commands throw ERROR_IT_COMMAND_NOT_SUPPORTED, and the rest
 * act on the whole device: password-and-lock and plain lock go through DeviceLockHelper, wipe goes
 * through the device security policy, and Play Integrity or SafetyNet attestation goes through a
 * lazily created AttestationHelper. Subclasses override the container-specific commands and keep
 * these defaults for the rest. A new DeviceManagerWrapper is built from the stored context each
 * time a policy is needed.
 */
package container;

import android.annotation.SuppressLint;
import android.content.Context;

import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.SecureCharValue;
import com.samsung.android.knox.devicesecurity.DeviceSecurityPolicy;
import com.samsung.android.knox.devicesecurity.PasswordPolicy;

import app.knox.policy.DeviceManagerWrapper;
import app.knox.policy.DeviceSecurityPolicyWrapper;
import app.knox.policy.PasswordPolicyWrapper;
import app.knox.policy.RestrictionPolicyAdapter;

import z.AttestationHelper;
import z.AttestationResult;
import z.ContainerOperations;
import z.ContainerOperations.AttestationType;
import z.EmaException;

import logging.ReportLogger;

import java.util.List;

public class BaseContainer implements ContainerOperations {
    protected static ReportLogger log = ReportLogger.getInstance();

    protected String containerFeature;
    protected Context context;
    /**
     * Created on first use by getAttestor and then reused for every later attestation request.
     */
    private AttestationHelper attestor;

    public BaseContainer(Context context, String containerFeature) {
        this.context = context;
        this.containerFeature = containerFeature;
    }

    @Override
    public void enableContainer(List<String> applications, List<String> feature) throws EmaException {
        throw new EmaException(ErrorCode.ERROR_IT_COMMAND_NOT_SUPPORTED, "Failed to enable container");
    }

    @SuppressLint("WrongConstant")
    protected DeviceManagerWrapper getPolicyHelper() {
        // Returns a new wrapper on each call, so no policy handle is kept between commands.
        return new DeviceManagerWrapper(context);
    }

    @Override
    public void storeCredential(SecureCharValue password, byte[] passwordRef) throws EmaException {
        throw new EmaException(ErrorCode.ERROR_IT_COMMAND_NOT_SUPPORTED, "Failed to set workspace password and lock the workspace");
    }

    AttestationHelper getAttestor() {
        if (attestor == null) {
            attestor = new AttestationHelper(context);
        }
        return attestor;
    }

    @Override
    public void commitChanges() throws EmaException {
        throw new EmaException(ErrorCode.ERROR_IT_COMMAND_NOT_SUPPORTED, "Failed to reset the Enterprise Container password");
    }

    @Override
    public List<String> disableContainer(List<String> applications) throws EmaException {
        throw new EmaException(ErrorCode.ERROR_IT_COMMAND_NOT_SUPPORTED, "Failed to disable container");
    }

    @Override
    public void verifyCredential(SecureCharValue password, byte[] passwordRef) throws EmaException {
        // Applies the password through DeviceLockHelper and locks the device only if that
        // succeeds; the container feature decides whether a password can be applied at all.
        DeviceLockHelper.setPasswordAndLock(context, password, passwordRef, containerFeature);
    }

    @Override
    public AttestationResult requestAttestation(AttestationType attestationType, String nonce, long cloudProjectNumber) throws EmaException {
        // Only Play Integrity and SafetyNet are handled here; any other type, such as KNOX,
        // reaches the exception below.
        if (attestationType == AttestationType.PLAY_INTEGRITY) {
            return getAttestor().attestPlayIntegrity(nonce, cloudProjectNumber);
        } else if (attestationType == AttestationType.SAFETY_NET) {
            return getAttestor().attestSafetyNet(nonce);
        }

        throw new EmaException(ErrorCode.ERROR_IT_COMMAND_NOT_SUPPORTED, "Failed to retrieve attestation data");
    }

    @Override
    public void getThird() throws EmaException {
        throw new EmaException(ErrorCode.ERROR_IT_COMMAND_NOT_SUPPORTED, "Failed to lock the container");
    }

    @Override
    public void setAttestationKey(String attestationKeyValue) {
        PasswordPolicy policyHelper = getPolicyHelper().getPasswordPolicy();
        // Passes the key value to the password policy wrapper's reboot call.
        new PasswordPolicyWrapper(policyHelper).reboot(attestationKeyValue);
    }

    @Override
    public void releaseResources() throws EmaException {
        DeviceLockHelper.lockDevice(context);
    }

    @Override
    public void wipeDevice(boolean wipeWorkspaceOnly,
                           boolean disableMDMAdmin,
                           boolean disableAdmin,
                           String factoryResetCode) throws EmaException {

        // Factory reset is allowed before the wipe request is issued.
        new RestrictionPolicyAdapter(getPolicyHelper().getRestrictionPolicy2()).allowFactoryReset(true);

        DeviceSecurityPolicy devicePolicy = getPolicyHelper().getDeviceSecurityPolicy();
        // Mode 3 is sent when only the workspace is to be wiped and mode 1 otherwise; the
        // MDM-admin, admin and reset-code arguments are not used here.
        new DeviceSecurityPolicyWrapper(devicePolicy).wipeDevice(wipeWorkspaceOnly ? 3 : 1);
    }

    @Override
    public boolean isContainerLocked() {
        // The base container keeps no lock state, so it always reports unlocked.
        return false;
    }
}
