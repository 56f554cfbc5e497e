package provisioning;

/**
 * A key pair with its certificate chain could not be installed in the work profile.
 */
public class KeyPairInstallException extends Exception {
    public KeyPairInstallException(String message) {
        super(message);
    }
}
