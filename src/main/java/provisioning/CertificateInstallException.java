package provisioning;

/**
 * A certificate could not be installed through the device policy manager; a kind of provisioning failure.
 */
public class CertificateInstallException extends ProvisioningException {
    public CertificateInstallException(String message) {
        super(message);
    }

    public CertificateInstallException(String message, Throwable cause) {
        super(message, null, cause);
    }
}
