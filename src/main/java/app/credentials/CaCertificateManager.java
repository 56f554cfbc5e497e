/*
 * Stores, reads and clears a CA certificate in one of two places: the platform credential store
 * under an alias, or as Base64 text on the given CertProfile. Each call picks the place again: the
 * credential store is used only when the caller's flag is true and the direct-boot profile names
 * "AndroidKeyStore" as its secure storage provider (ignoring case). Otherwise the profile is used.
 * Callers exchange Base64 text in both cases, and passing null to storeCaCertificate clears the
 * certificate.
 */
package app.credentials;

import android.util.Base64;

import com.garrobex.ema.service.persistence.CertProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.ema.service.platform.common.certificate.CredentialStore;

import java.io.ByteArrayInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

import errors.CertificateStoreException;
import credential.CredentialStoreException;

public class CaCertificateManager {
    private final PlatformManager platformManager;
    private final Db db;

    public CaCertificateManager(PlatformManager platformManager, Db db) {
        this.platformManager = platformManager;
        this.db = db;
    }

    void storeCaCertificate(CertProfile profile, boolean useAndroidKeyStoreOption, String alias, String caCertificate) throws CredentialStoreException {

        if (caCertificate == null) {
            clearCaCertificate(profile, useAndroidKeyStoreOption, alias);
        } else {
            // Base64 text is decoded to bytes and parsed as X.509, and a parse failure is rethrown
            // with the alias in its message.
            if (usesAndroidKeyStore() && useAndroidKeyStoreOption) {
                final CredentialStore credentialStore = platformManager.getCredentialStore();
                try {
                    final Certificate caCert = CertificateFactory
                            .getInstance("X.509")
                            .generateCertificate(new ByteArrayInputStream(Base64.decode(caCertificate, Base64.DEFAULT)));
                    credentialStore.storeCertificate(alias, caCert);
                } catch (CertificateException ex) {
                    throw new CertificateStoreException("Cannot generate CA certificate from data provided for alias " + alias);
                }
            } else {
                // On this path the text is saved as given without parsing, so malformed data is
                // not caught here.
                profile.setCertData(caCertificate);
            }
        }
    }


    String getCaCertificate(CertProfile profile, boolean useAndroidKeyStoreOption, String alias) throws CredentialStoreException {
        if (usesAndroidKeyStore() && useAndroidKeyStoreOption) {
            final Certificate caCert = platformManager.getCredentialStore().getCertificate(alias);
            if (caCert != null) {
                try {
                    // DEFAULT flags wrap the Base64 output into lines, so this text may not match
                    // the stored input character for character.
                    return new String(Base64.encode(caCert.getEncoded(), Base64.DEFAULT));
                } catch (CertificateEncodingException e) {
                    throw new CertificateStoreException("Cannot retrieve CA certificate data", e);
                }
            }
            // An alias with no certificate gives null, the same as a profile with no data.
            return null;
        } else {
            return profile.getCertData();
        }
    }

    public void clearCaCertificate(CertProfile profile, boolean useAndroidKeyStoreOption, String alias) throws CredentialStoreException {
        if (usesAndroidKeyStore() && useAndroidKeyStoreOption) {
            platformManager.getCredentialStore().removeCertificate(alias);
        } else {
            profile.setCertData(null);
        }
    }

    boolean usesAndroidKeyStore() {
        // Loaded on every call, so a changed provider name takes effect at once.
        final DirectBootProfile directBootProfile = (DirectBootProfile) db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        return "AndroidKeyStore".equalsIgnoreCase(directBootProfile.getSecureStorageProviderName());
    }
}
