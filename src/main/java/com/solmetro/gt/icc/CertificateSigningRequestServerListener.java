package com.solmetro.gt.icc;

/**
 * Decides on a certificate signing request from another app; returns whether it is accepted.
 */
public interface CertificateSigningRequestServerListener {
    boolean onReceiveCertificateSigningRequest(String packageName, String appID, String appName, String appVersion,
            String addressMatch, String csr, String upn, String csrToken);
}
