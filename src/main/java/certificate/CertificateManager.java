package certificate;

public class CertificateManager {
}
