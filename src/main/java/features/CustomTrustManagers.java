/*
 * Builds the TrustManager array for TLS connections from a key store it assembles itself:
 * optionally the Android system CAs, then every CA certificate profile in the database, taken
 * either from the platform credential store or from Base64 data kept in the profile. Certificates
 * are keyed by profile name, so a later entry with an existing alias replaces the earlier one. If
 * assembling the store throws any of the caught checked exceptions, the whole custom store is
 * dropped and the factory is initialised with null, which selects the platform default trust
 * store.
 */
package features;

import com.garrobex.ema.service.persistence.CertProfile;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.emalib.util.KeyStoreUtils;

import app.ServiceContainer;

import app.device2.TrustManagerException;

import credential.CredentialStoreException;

import logging.ReportLogger;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

import org.apache.commons.codec.binary.Base64;

public class CustomTrustManagers {

    private static final ReportLogger logger = ReportLogger.getInstance();

    /**
     * Load default CA store
     *
     * @param keyStore key store to add the default CA certificates to
     * @throws IOException              if load operation failed
     * @throws KeyStoreException        if the store is not initialized
     * @throws NoSuchAlgorithmException if the store is not initialized
     * @throws CertificateException     if any of the certificates in the store cannot be loaded
     */
    private static void loadDefaultCaStore(final KeyStore keyStore) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {

        // Android exposes its system CA certificates as a key store of this type, which has no
        // file of its own and is therefore loaded with a null stream and password.
        final KeyStore androidCaStore = KeyStore.getInstance("AndroidCAStore");
        androidCaStore.load(null, null);

        final Enumeration<String> aliases = androidCaStore.aliases();
        String alias;
        while (aliases.hasMoreElements()) {
            alias = aliases.nextElement();
            // Each certificate is copied under its original alias, so database profiles added
            // afterwards with the same name overwrite it.
            keyStore.setCertificateEntry(alias, (X509Certificate) androidCaStore.getCertificate(alias));
        }

        logger.log(ReportLogger.infoLevel, CustomTrustManagers.class, "Loaded default Android CA store");
    }

    /**
     * Loads the stored CA certificates into the trust managers. If they cannot be loaded,
     * the default trust store is used.
     *
     * @return array of the TrustManager instances
     */
    public static TrustManager[] getTrustManagers(PlatformManager platformManager, boolean useServiceCA, boolean useSecureStorage) throws TrustManagerException {
        logger.log(ReportLogger.infoLevel, CustomTrustManagers.class, "Getting custom trust managers list");
        try {
            // The factory is created before the custom store is built, so a missing default
            // algorithm fails through the outer catch instead of falling back.
            final TrustManagerFactory tmfac = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            KeyStore trustKeyStore = null;

            try {
                final KeyStoreUtils keyStoreUtils = new KeyStoreUtils();
                final KeyStore customTrustKeyStore = keyStoreUtils.readKeyStore(null, null);

                // When false, system CAs are not added, so a successfully built store trusts only
                // what readKeyStore returned plus the database CAs.
                if (useServiceCA) {
                    loadDefaultCaStore(customTrustKeyStore);
                }

                final List<CertProfile> caProfiles = ServiceContainer.getInstance().getDb().getProfiles(DbEnum.CA_CERT);
                final CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");

                for (final CertProfile caProfile : caProfiles) {

                    // Secure storage looks the certificate up by profile name; a null result is
                    // logged and that profile is skipped rather than aborting the loop.
                    if (useSecureStorage) {
                        final Certificate certificate = platformManager.getCredentialStore().getCertificate(caProfile.getProfileName());
                        if (certificate != null) {
                            customTrustKeyStore.setCertificateEntry(caProfile.getProfileName(), certificate);
                            logger.log(ReportLogger.infoLevel, CustomTrustManagers.class, "CA certificate with alias " + caProfile.getProfileName() + " was added to custom trust managers list from the private storage");
                        } else {
                            logger.log(ReportLogger.warningLevel, CustomTrustManagers.class, "Cannot retrieve CA certificate with alias " + caProfile.getProfileName() + " from the private storage");
                        }
                    } else {
                        if (caProfile.getCertData() != null) {
                            // Cert data is Base64 text; it is decoded and parsed as a single X.509
                            // certificate, and a parse failure throws CertificateException, which
                            // discards the entire custom store.
                            final byte[] bytCert = Base64.decodeBase64(caProfile.getCertData().getBytes());
                            final InputStream is = new ByteArrayInputStream(bytCert);

                            final Certificate certificate = certificateFactory.generateCertificate(is);

                            customTrustKeyStore.setCertificateEntry(caProfile.getProfileName(), certificate);
                            logger.log(ReportLogger.infoLevel, CustomTrustManagers.class, "CA certificate with alias " + caProfile.getProfileName() + " was added to custom trust managers list from DB");
                        } else {
                            logger.log(ReportLogger.warningLevel, CustomTrustManagers.class, "CA certificate with alias " + caProfile.getProfileName() + " cannot be added to custom trust managers list because it contains no data.");
                        }
                    }
                }

                // Assigned only after every profile is processed, so a failure partway leaves
                // trustKeyStore null even if some entries were already added.
                trustKeyStore = customTrustKeyStore;
            } catch (KeyStoreException | NoSuchAlgorithmException | IOException | CertificateException | CredentialStoreException e) {
                logger.log(ReportLogger.warningLevel, CustomTrustManagers.class, "Cannot build custom trust store, using default trust store: " + e);
                // Fall back to the default trust store
            }

            // A null key store makes the factory use the default trust store.
            tmfac.init(trustKeyStore);
            return tmfac.getTrustManagers();

        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            // Reached only for failures outside the inner try, such as the factory's algorithm
            // lookup or its init.
            throw new TrustManagerException("Error getting HTTPClient", e);
        }
    }
}
