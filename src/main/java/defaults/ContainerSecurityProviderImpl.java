/*
 * Implements the container operations for a device with no managed container, where attestation is
 * the only working operation. Apart from isContainerLocked, which reports false, each other method
 * throws EmaException with ERROR_IT_COMMAND_NOT_SUPPORTED and a USER_PRIVACY message.
 * requestAttestation chooses the attestation call by type and hands it to an AttestationHelper
 * that is built lazily from the stored context.
 */
package defaults;

import android.content.Context;

import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.SecureCharValue;

import java.util.List;

import z.AttestationHelper;
import z.AttestationResult;
import z.ContainerOperations;
import z.ContainerOperations.AttestationType;
import z.EmaException;

/* Container security provider that only supports attestation; every other operation is rejected */
public class ContainerSecurityProviderImpl implements ContainerOperations {
    /**
     * The context is kept only so the attestation helper can be built on demand.
     */
    private final Context context;
    /**
     * Null until the first attestation request, when getClient sets it.
     */
    private AttestationHelper attestationClient;
    public ContainerSecurityProviderImpl(Context context) {
        this.context = context;
    }

    /**
     * Builds the helper on the first call and returns the same instance afterwards, so it is only
     * built if attestation is actually used.
     */
    private AttestationHelper getClient() {
        if (this.attestationClient == null) {
            this.attestationClient = new AttestationHelper(this.context);
        }
        return this.attestationClient;
    }

    @Override
    public void enableContainer(List<String> items, List<String> extraItems) throws EmaException {
        // Throwing NOT_SUPPORTED instead of returning quietly lets callers tell that the operation
        // did not happen.
        throw new EmaException(ErrorCode.ERROR_IT_COMMAND_NOT_SUPPORTED, "Failed to enable container : USER_PRIVACY");
    }

    @Override
    public void storeCredential(SecureCharValue password, byte[] data) throws EmaException {
        throw new EmaException(ErrorCode.ERROR_IT_COMMAND_NOT_SUPPORTED, "Failed to set workspace password and lock the workspace : USER_PRIVACY");
    }

    @Override
    public void commitChanges() throws EmaException {
        throw new EmaException(ErrorCode.ERROR_IT_COMMAND_NOT_SUPPORTED, "Failed to reset the Enterprise Container password : USER_PRIVACY");
    }

    @Override
    public List<String> disableContainer(List<String> items) throws EmaException {
        throw new EmaException(ErrorCode.ERROR_IT_COMMAND_NOT_SUPPORTED, "Failed to disable container : USER_PRIVACY");
    }

    @Override
    public void verifyCredential(SecureCharValue password, byte[] data) throws EmaException {
        throw new EmaException(ErrorCode.ERROR_IT_COMMAND_NOT_SUPPORTED, "Password cannot be applied : USER_PRIVACY");
    }

    @Override
    public void wipeDevice(boolean first, boolean second, boolean third, String value) throws EmaException {
        throw new EmaException(ErrorCode.ERROR_IT_COMMAND_NOT_SUPPORTED, "Failed to wipe device data : USER_PRIVACY");
    }

    /**
     * False: this provider has no container, so none is ever locked.
     */
    @Override
    public boolean isContainerLocked() {
        return false;
    }

    @Override
    public void releaseResources() throws EmaException {
        throw new EmaException(ErrorCode.ERROR_IT_COMMAND_NOT_SUPPORTED, "Failed to lock the device : USER_PRIVACY");
    }

    @Override
    public void getThird() throws EmaException {
        throw new EmaException(ErrorCode.ERROR_IT_COMMAND_NOT_SUPPORTED, "Failed to lock the container : USER_PRIVACY");
    }

    @Override
    public void setAttestationKey(String value) throws EmaException {
        throw new EmaException(ErrorCode.ERROR_IT_COMMAND_NOT_SUPPORTED, "Failed to reboot the device : USER_PRIVACY");
    }

    @Override
    public AttestationResult requestAttestation(AttestationType type, String nonce, long number) throws EmaException {
        AttestationResult result;
        // PLAY_INTEGRITY passes both the nonce and the number, while SAFETY_NET uses only the
        // nonce and ignores the number. Any other type, including null, falls to the last branch
        // and throws NOT_SUPPORTED.
        if(type == AttestationType.PLAY_INTEGRITY) {
            result = this.getClient().attestPlayIntegrity(nonce, number);
        } else if(type == AttestationType.SAFETY_NET) {
            result = this.getClient().attestSafetyNet(nonce);
        } else {
            throw new EmaException(ErrorCode.ERROR_IT_COMMAND_NOT_SUPPORTED, "Failed to retrieve attestation data");
        }
        return result;
    }
}
