package app.jobs;

public class CertificateStatusCheckJob {
}
