package provisioning;

/**
 * A key pair could not be installed because the certificate store is not ready; a kind of provisioning failure.
 */
public class KeyPairInstallException extends ProvisioningException {
    public KeyPairInstallException(String message) {
        super(message);
    }
}
