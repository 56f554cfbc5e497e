package certs;

/**
 * The saved data of a certificate profile could not be read.
 */
public class CertificateDataException extends Exception {

    public CertificateDataException(String message) {
        super(message);
    }
}
