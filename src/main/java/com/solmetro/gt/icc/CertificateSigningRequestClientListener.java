package com.solmetro.gt.icc;

/**
 * Receives the answer to a certificate signing request: the result code and, on success, the
 * certificate.
 */
public interface CertificateSigningRequestClientListener {
    void onCSRResponse(int code, String certificate, String appID, String packageName, boolean success);
}
