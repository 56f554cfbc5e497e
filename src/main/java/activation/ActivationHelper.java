/*
 * Records activation progress in Db profiles and installs client credentials into the platform
 * CredentialStore. In activate, the migrated path accepts the EULA, stores the bundle in the
 * enrolment and direct boot profiles and marks the platform activated. It then installs the client
 * keystore and truststore from the bundle, or a CSR-issued certificate chain. The other path only
 * marks the platform activated and, outside the CSR flow, restores keystores. ServiceContainer is
 * reinitialized partway through both keystore paths, so credential store lookups after that point
 * go through the new container.
 */
package activation;

import app.ServiceContainer;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import app.device2.ServiceException;

import com.garrobex.ema.service.core.enrollment.EnrollmentUtil;
import com.garrobex.ema.service.persistence.BulkProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.EULAProfile;
import com.garrobex.ema.service.persistence.EnrolProfile;
import com.garrobex.ema.service.persistence.MiscDataProfile;
import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.ema.service.platform.common.certificate.CredentialStore;
import com.garrobex.emalib.util.BDMIUtils;
import com.garrobex.emalib.util.StringCrypto;
import com.garrobex.emalib.util.KeyStoreUtils;
import com.brarovia.mdm.v1.dto.CertificateSigningResponse;
import com.brarovia.mdm.v1.dto.EnrolmentState;
import com.brarovia.mdm.v1.dto.StringList;

import state.ActivationState;

import errors.ActivationException;
import errors.CertInstallException;
import credential.CredentialStoreException;
import errors.InvalidCertificateException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import x1.XmlPayloadUtils;

import logging.ReportLogger;

public class ActivationHelper {

    /**
     * One shared ReportLogger instance. Failures that the keystore installers and
     * saveActivationTime swallow are sent here.
     */
    private final ReportLogger logger = ReportLogger.getInstance();

    /**
     * Install the serialized truststore
     *
     * @param token device token
     * @param truststoreData serialized truststore
     */
    private void installTrustStore(String token, String truststoreData) {
        // Any load or install failure is logged and not rethrown, so a bad truststore leaves
        // activation running without it.
        try {
            final KeyStoreUtils keyStores = new KeyStoreUtils();

            // truststoreData is decrypted with the token as key, then read as a Base64 keystore
            // with the empty password.
            KeyStore truststore = keyStores.loadFromBase64(
                    StringCrypto.decryptString(token, truststoreData),
                    KeyStoreUtils.emptyPassword);

            CredentialStore credentialStore = ServiceContainer.getInstance().getPlatformManager().getCredentialStore();
            credentialStore.loadKeyStore(truststore);

        }
        catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException | ServiceException e) {
            logger.logException(e);
        }
    }

    private void installClientCertificate(String token,
                                                 PrivateKey privateKey,
                                                 ArrayList<Certificate> clientCertificate,
                                                 Certificate rootCertificate) throws CredentialStoreException {
        // Stores the private key and the full chain under the token alias, then the root
        // separately under the alias "root". installCsrCertificate reads the key from the same
        // token alias before calling this.
        CredentialStore credentialStore = ServiceContainer.getInstance().getPlatformManager().getCredentialStore();

        // The array keeps the list order, which is the order of the certificates in the response.
        Certificate[] clientCertificateChain = new Certificate[clientCertificate.size()];
        clientCertificate.toArray(clientCertificateChain);

        credentialStore.storeKeyEntry(token, privateKey, clientCertificateChain, false);
        credentialStore.storeCertificate("root", rootCertificate);
    }

    private void installCsrCertificate(String token, String csrJson) throws ActivationException, CertInstallException {
        // A null or empty response fails with ActivationException before any parsing. The
        // certificate-specific InvalidCertificateException is used only for bad content.
        if (TextUtils.isEmpty(csrJson)) {
            throw new ActivationException("Failed to retrieve client certificate for Profile Owner");
        }

        // csrJson is parsed with XmlPayloadUtils.fromXml. A null result or any non-zero code is
        // rejected.
        CertificateSigningResponse csr = XmlPayloadUtils.fromXml(CertificateSigningResponse.class, csrJson);

        if (csr == null || csr.getCode() != 0) {
            throw new InvalidCertificateException("Invalid client certificate for Profile Owner");
        }

        try {
            // Decode the base64 encoded certificate chain
            ArrayList<Certificate> clientCertificates = new ArrayList<>();

            StringList clientCertificateChain = csr.getClientCertificateChain();

            // The chain list wins when it has at least one item. Otherwise the single
            // clientCertificate field is used. If neither is set, only a warning is logged here
            // and the size check below rejects it.
            if (clientCertificateChain != null && clientCertificateChain.getItem() != null && clientCertificateChain.getItem().size() > 0) {
                for (String singleClientCertificateChainElement : clientCertificateChain.getItem() ) {
                    // Each item is Base64-decoded and parsed as X.509. A malformed item raises
                    // CertificateException, which the catch below rethrows as
                    // InvalidCertificateException.
                    Certificate singleCertificateChainCertificate = CertificateFactory.getInstance("X.509").generateCertificate(
                            new ByteArrayInputStream(Base64.decode(singleClientCertificateChainElement, Base64.DEFAULT)));
                    clientCertificates.add(singleCertificateChainCertificate);
                }
            } else if (!TextUtils.isEmpty(csr.getClientCertificate())) {
                Certificate clientCertificate =
                        CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.decode(csr.getClientCertificate(), Base64.DEFAULT)));
                clientCertificates.add(clientCertificate);
            } else {
                logger.log(ReportLogger.warningLevel, ActivationHelper.class ,"CSR Response did not specify a client certificate");
            }

            // A root certificate is required even when a full chain was supplied.
            if (clientCertificates.size() == 0 || csr.getRootCertificate() == null) {
                throw new InvalidCertificateException("Invalid client certificate for Profile Owner");
            }

            Certificate rootCertificate =
                    CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.decode(csr.getRootCertificate(), Base64.DEFAULT)));

            // Retrieve the private key stored under the token
            PrivateKey privateKey = (PrivateKey)ServiceContainer.getInstance().getPlatformManager().getCredentialStore().getPrivateKey(token);
            // The key entry is stored under the token with the client certificates as its chain,
            // and the root is stored under "root".
            installClientCertificate(token, privateKey, clientCertificates, rootCertificate);
        } catch (CertificateException e) {
            throw new InvalidCertificateException("Invalid client certificate for Profile Owner", e);
        }
    }

    /**
     * Apply enrollment bundle
     * @param enrolBundle return bundle
     * @param db database
     * @param enrollProfile enrollment profile
     */
    private void applyEnrolBundle(Bundle enrolBundle, Db db, EnrolProfile enrollProfile) {
        // Besides attaching the bundle, this sets three flags: first AFW bootup, server enrolment
        // session id required and new QR activation flow. The profile is saved once, at the end.
        enrollProfile.setBundle(enrolBundle);
        enrollProfile.setIsFirstAfwBootup(true);
        enrollProfile.setServerEnrollmentSessionIdRequired(true);
        enrollProfile.setNewActivationFlowQr(true);
        db.saveProfile(enrollProfile);
    }

    private void acceptEula(Bundle enrolBundle, Db db) {
        // The EULA profile is marked accepted with the migration bundle attached. The EULA is not
        // shown again on the migrated path.
        EULAProfile eulaProfile = (EULAProfile) db.getProfile(DbEnum.EULA);
        eulaProfile.setBundle(enrolBundle);
        eulaProfile.setIsAccepted(true);
        db.saveProfile(eulaProfile);
    }

    private void flagAccountDetails(EnrolProfile enroll, DirectBootProfile directBootProfile) {
        // Either a stored Google user id or a stored AFW domain type is enough. When both are
        // empty, nothing is changed; the flag is only ever set to true here, never cleared.
        boolean showLater = !TextUtils.isEmpty(enroll.getUserGoogleId()) ||
                !TextUtils.isEmpty(directBootProfile.getAfwDomainType());
        if (showLater) {
            // Google account info is present: apps are managed through Google Play
            ServiceContainer.getInstance().getAppManager().setAppHandlerGpManaged(true);
        }
    }

    private void installKeyStore(String token, String keystoreData) {
        // Same decrypt-and-load steps as installTrustStore, but the result replaces the credential
        // store's keystore through saveKeyStore. Failures are only logged.
        try {
            final KeyStoreUtils keyStores = new KeyStoreUtils();
            KeyStore keystore = keyStores.loadFromBase64(
                    StringCrypto.decryptString(token, keystoreData),
                    KeyStoreUtils.emptyPassword);

            ServiceContainer.getInstance().getPlatformManager().getCredentialStore().saveKeyStore(keystore);

        } catch (IOException | KeyStoreException | NoSuchAlgorithmException | CertificateException | ServiceException e) {
            logger.logException(e);
        }
    }

    /**
     * Loads the keystores from the bundle when both are present there,
     * otherwise sets the currently stored keystores again.
     */
    private void restoreKeyStores(Bundle returnBundle, DirectBootProfile directBootProfile) throws CredentialStoreException {
        String keystoreData = null;
        String truststoreData = null;

        // A null bundle leaves both values null, which forces the fallback branch below.
        if (returnBundle != null) {
            keystoreData = returnBundle.getString("client.keystore");
            truststoreData = returnBundle.getString("client.truststore");
        }

        // Reinitialize the service container
        ServiceContainer.reinitialize();

        // Both serialized stores must be present. If only one is, neither is installed from the
        // bundle, and both are re-saved from the credential store.
        if (TextUtils.isEmpty(truststoreData) ||
                TextUtils.isEmpty(keystoreData)) {
            logger.log(ReportLogger.infoLevel, ActivationHelper.class,
                    "Serialized keystores not found in bundle, copying from backup");

            // The keystore and the exported truststore are read and written straight back through
            // the new container's credential store.
            KeyStore keystore = ServiceContainer.getInstance().getPlatformManager().getCredentialStore().getKeyStore();
            KeyStore truststore = ServiceContainer.getInstance().getPlatformManager().getCredentialStore().exportKeyStore();

            ServiceContainer.getInstance().getPlatformManager().getCredentialStore().saveKeyStore(keystore);
            ServiceContainer.getInstance().getPlatformManager().getCredentialStore().loadKeyStore(truststore);
        }
        else {
            logger.log(ReportLogger.infoLevel, ActivationHelper.class, "Serialized keystores found in bundle");
            // Both installers decrypt with the token stored in the direct boot profile.
            installKeyStore(directBootProfile.getToken(), keystoreData);
            installTrustStore(directBootProfile.getToken(), truststoreData);
        }
    }

    /**
     * After a reboot of an activated device, for the given client package: its polls do not survive
     * the reboot, so they are scheduled again.
     */
    public void onBoot(String packageName) {
        // packageName only appears in the log line. The same default polls are scheduled for every
        // package.
        logger.log(ReportLogger.infoLevel, ActivationHelper.class, "Boot completed for " + packageName + ", scheduling polls");
        ServiceContainer.getInstance().getJobScheduler().scheduleDefaultPolls();
    }

    public void markActivationInProgress(Db db) {
        DirectBootProfile directBootProfile = (DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA);
        // Fetches the stored direct boot profile, sets ACTIVATION_IN_PROGRESS and saves it. The
        // profile must already exist, because getProfile is used rather than getProfileByType.
        directBootProfile.setActivationStatus(ActivationState.ACTIVATION_IN_PROGRESS);
        db.saveProfile(directBootProfile);
    }

    public void saveSerialNumber(Db db, String deviceSerialNumber) {
        // Stored or new: the provisioning's initial phase calls this first, before any direct boot data is stored.
        DirectBootProfile directBootProfile = (DirectBootProfile) db.getProfileByType(DbEnum.DIRECT_BOOT_DATA);
        directBootProfile.setDeviceSerialNumber(deviceSerialNumber);
        db.saveProfile(directBootProfile);
    }

    void setNewActivationFlow(Db db, boolean newActivationFlow) {
        // The QR flow flag can be set either way here. applyEnrolBundle only ever sets it to true.
        EnrolProfile enrolProfile = (EnrolProfile) db.getProfile(DbEnum.ENROL_DATA);
        enrolProfile.setNewActivationFlowQr(newActivationFlow);
        db.saveProfile(enrolProfile);
    }

    public void saveActivationTime(Db db, EnrolmentState state) {
        try {
            //get device activation timestamp
            String strTs = BDMIUtils.findItemListValue(
                    "device.activation.timestamp", state.getProperties());
            // SimpleDateFormat's Z pattern takes numeric offsets such as +0000, so a trailing "Z"
            // is rewritten first. A missing property gives new Date(0), so 0 is stored as the
            // activation time. A parse failure skips the save entirely and is logged by the catch.
            Date activationTime = (strTs == null) ? new Date(0) : new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.ENGLISH).parse(strTs.endsWith("Z") ? strTs.replace("Z", "+0000") : strTs);

            EnrolProfile enrolProfile = (EnrolProfile) db.getProfile(DbEnum.ENROL_DATA);
            enrolProfile.setActivationTime(activationTime.getTime());

            db.saveProfile(enrolProfile);
        }
        catch (Exception e) {
            logger.logException(e);
        }
    }

    public void saveClientVersion(Db db) {
        // Update client version
        MiscDataProfile miscDataProfile = (MiscDataProfile)db.getProfile(DbEnum.MISC_DATA);
        // The stored client version is always the string "100", whatever was stored before.
        miscDataProfile.setClientVersion(String.valueOf(100));
        db.saveProfile(miscDataProfile);
    }

    public void clearPersonalDpcFlag(Db db) {
        // Remove personal DPC flag. Stored or new: secure() calls this before initProfiles.
        EnrolProfile enrolProfile = (EnrolProfile) db.getProfileByType(DbEnum.ENROL_DATA);
        // Stored or new: the enrolment profile is saved back once the personal DPC flag is
        // removed.
        enrolProfile.removeIsPersonalDpc();
        db.saveProfile(enrolProfile);
    }

    public void initProfiles(Db db) {
        // The single-instance profiles the activation steps and the config appliers read are
        // created when missing. Stored ones are loaded and saved back unchanged.
        db.saveProfile(db.loadProfile(DbEnum.DIRECT_BOOT_DATA));
        db.saveProfile(db.loadProfile(DbEnum.ENROL_DATA));
        db.saveProfile(db.loadProfile(DbEnum.MISC_DATA));
        db.saveProfile(db.loadProfile(DbEnum.MACONFIG_DATA));
        db.saveProfile(db.loadProfile(DbEnum.BULK_DATA));
        db.saveProfile(db.loadProfile(DbEnum.PERMISSIONS_DATA));
        // Empty (nothing supported) until the server's capabilities are fetched, as the null-checking readers take it.
        db.saveProfile(db.loadProfile(DbEnum.SERVER_CAPABILITIES));
    }

    public void configureKeyStoreProvider(PlatformManager platformManager, Db db, boolean continuingActivation) throws ActivationException {
        // Only CredentialStoreException is turned into ActivationException; the message keeps the
        // cause's text but not the exception itself.
        try {
        // backup keystore
        KeyStore keystore = null;
        KeyStore truststore = null;
        // The keystore and truststore are captured before the provider name is saved and the cache
        // is initialized. This lets the entries read through the earlier setup be written back
        // afterwards. When continuing an activation, no copy is made.
        if( !continuingActivation ) {
            keystore = platformManager.getCredentialStore().getKeyStore();
            truststore = platformManager.getCredentialStore().exportKeyStore();
        }

        // Set the secure store provider in DirectBoot
        DirectBootProfile directBootProfile = (DirectBootProfile) db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
        // The provider name is saved on both paths, including continued activations.
        directBootProfile.setSecureStorageProviderName("AndroidKeyStore"); // Use AndroidKeyStore by default
        db.saveProfile(directBootProfile);

        if( !continuingActivation ) {
            // Refresh the cache after setting the provider
            ServiceContainer.getInstance().getCacheStorageFactory().initialize();

            CredentialStore credentialStore = platformManager.getCredentialStore();
            credentialStore.saveKeyStore(keystore);
            credentialStore.loadKeyStore(truststore);
        }
        } catch (CredentialStoreException e) {
            throw new ActivationException("Failed to move the keystores to the new provider: " + e.getMessage());
        }
    }

    public void activate(Bundle bundle) throws ActivationException {
        try {
        // Refresh the cache
        ServiceContainer.getInstance().getCacheStorageFactory().initialize();

        // Load profiles
        Db db = ServiceContainer.getInstance().getDb();
        EnrolProfile enrolProfile = (EnrolProfile)db.getProfile(DbEnum.ENROL_DATA);
        DirectBootProfile directBootProfile = (DirectBootProfile)db.getProfile(DbEnum.DIRECT_BOOT_DATA);

        // Are we continuing an activation from a personal account?
        boolean container = (bundle != null && bundle.getBoolean("migrate_database", false));

        logger.log(ReportLogger.debugLevel, ActivationHelper.class, "Bundle null: " + (bundle == null));

        // When true, credentials come from a CSR response instead of serialized keystores.
        boolean isCsrFlow = bundle != null && bundle.getBoolean("shouldSendCsrFromPO");

        if (container) {
            logger.log(ReportLogger.infoLevel, ActivationHelper.class, "Migrating database from personal profile and continuing activation");

            // The EULA and enrolment updates are saved before the platform is marked activated.
            acceptEula(bundle, db);

            applyEnrolBundle(bundle, db, enrolProfile);

            // Store the bundle in the direct boot profile
            directBootProfile.setBundle(bundle);
            db.saveProfile(directBootProfile);

            // Uses the enrolment and direct boot profiles loaded at the top, which are not re-read
            // after the saves above.
            flagAccountDetails(enrolProfile, directBootProfile);

            // Tell platform and manager that we are activated
            EnrollmentUtil.setPlatformActivated(db, ServiceContainer.getInstance().getPlatformManager(), true);

            // Reset the service container
            ServiceContainer.reinitialize();

            // Add keystores from the bundle
            String token = directBootProfile.getToken();

            if (isCsrFlow) {
                // A missing response key yields null, which installCsrCertificate rejects with
                // ActivationException.
                String responseJson = bundle.getString("csr.response.key");
                installCsrCertificate(token, responseJson);
            } else {
                installKeyStore(token, bundle.getString("client.keystore"));
                installTrustStore(directBootProfile.getToken(), bundle.getString("client.truststore"));
            }
        } else {
            // Outside the migration path in the CSR flow, no keystore work happens here at all.
            flagAccountDetails(enrolProfile, directBootProfile);
            EnrollmentUtil.setPlatformActivated(db, ServiceContainer.getInstance().getPlatformManager(), true);
            if (!isCsrFlow) {
                restoreKeyStores(bundle, directBootProfile);
            }
        }
        } catch (CertInstallException e) {
            // Only the message of the CertInstallException is kept in the ActivationException; the
            // cause is not chained.
            throw new ActivationException("Failed to install the client certificates: " + e.getMessage());
        }
    }

    public void saveZeroTouchProfile(Bundle bundle, Db db) {
        // A null bundle means a normal activation, and the bulk profile is left untouched.
        if (bundle == null) {
            //Normal (non ZeroTouch) activation
            return;
        }
        String enrolmentUrl = bundle.getString("URL");
        String stc = bundle.getString("stc");
        String cacThumbPrint = bundle.getString("CACFPrint");

        // All three values must be non-empty. URL only decides whether this counts as zero-touch;
        // unlike stc and CACFPrint, it is not stored.
        boolean isZeroTouchProvisioning = !TextUtils.isEmpty(cacThumbPrint) &&
                !TextUtils.isEmpty(enrolmentUrl) && !TextUtils.isEmpty(stc);

        if (isZeroTouchProvisioning) {
            // The stored bulk profile is fetched, the zero-touch flag, STC and CA thumbprint are
            // set, and it is saved.
            BulkProfile bulkProfile = (BulkProfile) db.getProfile(DbEnum.BULK_DATA);
            bulkProfile.setZeroTouchEnrollment(true);
            bulkProfile.setSTC(stc);
            bulkProfile.setCACertificateThumbPrint(cacThumbPrint);
            db.saveProfile(bulkProfile);
            logger.log(ReportLogger.infoLevel, ActivationHelper.class, "Google Zero Touch provisioning");
        }
    }
}
