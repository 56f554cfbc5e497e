package z;

import com.garrobex.emalib.util.SecureCharValue;

import java.util.List;

/**
 * What the client can do to the device or the work container of its activation type: enable and
 * disable it, set and check its password, attest the device, lock and wipe. Operations a platform
 * does not allow throw EmaException.
 */
public interface ContainerOperations {

    /**
     * The service that attests the device.
     */
    enum AttestationType {
        SAFETY_NET,
        PLAY_INTEGRITY,
        KNOX
    }

    void enableContainer(List<String> applications, List<String> features) throws EmaException;

    void storeCredential(SecureCharValue password, byte[] passwordRef) throws EmaException;

    void commitChanges() throws EmaException;

    /**
     * @return the applications that were disabled
     */
    List<String> disableContainer(List<String> applications) throws EmaException;

    void verifyCredential(SecureCharValue password, byte[] passwordRef) throws EmaException;

    AttestationResult requestAttestation(AttestationType attestationType, String nonce, long cloudProjectNumber)
            throws EmaException;

    /**
     * Locks the container.
     */
    void getThird() throws EmaException;

    /**
     * Reboots the device; the value is the reason for the reboot.
     */
    void setAttestationKey(String attestationKey) throws EmaException;

    /**
     * Locks the device.
     */
    void releaseResources() throws EmaException;

    void wipeDevice(boolean wipeWorkspaceOnly, boolean disableMdmAdmin, boolean disableAdmin, String reason)
            throws EmaException;

    boolean isContainerLocked();
}
