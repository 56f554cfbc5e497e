package com.solmetro.gt.icc;

/**
 * Asks another app to have a certificate signing request signed.
 */
public interface CertificateSigningRequestClient {
    void sendCSRRequest(String userId, String appVersion, String deviceId, String activationCode,
            String serverUrl, String token, String domain, String organization) throws GTServicesException;

    void setListener(CertificateSigningRequestClientListener listener) throws ListenerAlreadySetException;
}
