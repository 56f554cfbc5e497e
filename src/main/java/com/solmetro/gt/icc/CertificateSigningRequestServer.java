package com.solmetro.gt.icc;

/**
 * Answers certificate signing requests from other apps.
 */
public interface CertificateSigningRequestServer {
    void sendCSRResponse(String userName, int returnCode, String certificate) throws GTServicesException;

    void setListener(CertificateSigningRequestServerListener listener) throws ListenerAlreadySetException;
}
