package provisioning;

import com.garrobex.emalib.util.ErrorCode;

/**
 * A failure while provisioning the device or its profiles. Without a code it carries UNKNOWN_ERROR.
 * The work-profile and device-owner credential store throws its install failures as this kind
 * (CertificateInstallException, KeyPairInstallException), so they are certificate install failures
 * that the certificate installer records on the profile. Every caller passes no message arguments.
 */
public class ProvisioningException extends errors.CertInstallException {
    public ProvisioningException(String message) {
        super(message);
    }

    public ProvisioningException(ErrorCode code, String message, String[] args) {
        super(code, message, null);
    }

    public ProvisioningException(String message, String[] args, Throwable cause) {
        super(message, cause);
    }
}
