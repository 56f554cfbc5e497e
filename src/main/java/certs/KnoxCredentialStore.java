package certs;

import app.device2.CertificateConfig;

import com.garrobex.ema.service.platform.common.certificate.CredentialStore;

import credential.CredentialStoreException;

import java.security.KeyStoreException;

/**
 * A credential store kept by Knox for a Knox space. The Knox profile and VPN managers take it, so
 * the store built for a Knox activation type must be one.
 */
public interface KnoxCredentialStore extends CredentialStore {
    /** Takes the package off the list of apps that may use the stored certificates without asking. */
    void removeExemptPackage(boolean containerScoped, String packageName);

    void addExemptPackage(boolean containerScoped, String packageName);

    /** The stored entry for the alias, a store failure reported as a key store one. */
    default CertificateConfig getCertificateConfig(String alias) throws KeyStoreException {
        try {
            return getEntry(alias);
        } catch (CredentialStoreException e) {
            throw new KeyStoreException(e);
        }
    }
}
