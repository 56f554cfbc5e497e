package app.jobs;

public class GetCertificateAliasJob {
}
