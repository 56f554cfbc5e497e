package app.credentials;

import app.jobs.JobScheduler;
import app.jobs.JobRequest;
import app.jobs.JobType;

import securestorage.StorageFactory;

import scep.ReconcileTrigger;

import activation.GoodDynamicsActivation;

import app.device2.CertificateConfig;
import app.device2.ConfigUtils;
import app.device2.DeviceInfo;
import app.device2.InvalidParameterException2;
import app.device2.InvalidPasswordException;
import app.device2.NetworkException;
import app.device2.ServiceException;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Pair;

import app.smartcredential.SmartCredentialException;
import com.garrobex.ema.entrust.SmartCredentialImportException;
import com.garrobex.ema.entrust.SmartCredentialManager;
import com.garrobex.ema.service.core.bdmicommand.config.CertEnumeration;
import com.garrobex.ema.service.core.clientfactory.MDMInterfaceFactory;
import com.garrobex.ema.service.core.config.ConfigSignatureType;
import com.garrobex.ema.service.persistence.CaProfile;
import com.garrobex.ema.service.persistence.CertProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.EnrolProfile;
import com.garrobex.ema.service.persistence.MiscDataProfile;
import com.garrobex.ema.service.persistence.PlatformDataProfile;
import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.ema.service.platform.common.certificate.CredentialStore;
import com.garrobex.ema.ui.entrust.SmartCredentialListActivity;
import com.garrobex.ema.uiservicecontract.CertificateWithPasswordStateDate;
import com.garrobex.ema.uiservicecontract.SmartCredentialData;
import com.garrobex.ema.uiservicecontract.SmartCredentialParameter;
import com.garrobex.emalib.util.BDMIUtils;
import com.garrobex.emalib.util.CertType;
import com.garrobex.emalib.util.ServerException;
import com.garrobex.emalib.util.ManagementModes;
import com.garrobex.emalib.util.KeyStoreUtils;
import com.garrobex.emalib.util.SecureCharValue;
import com.solmetro.gd.pki.Credential;
import com.solmetro.gd.pki.CredentialException;
import com.solmetro.gd.pki.CredentialsProfile;
import com.brarovia.mdm.v1.dto.Certificate;
import com.brarovia.mdm.v1.dto.CertificateCredential;
import com.brarovia.mdm.v1.dto.CertificateCredentialList;
import com.brarovia.mdm.v1.dto.CertificateCredentialProfile;
import com.brarovia.mdm.v1.dto.CertificateCredentialProfiles;
import com.brarovia.mdm.v1.dto.Certificates;
import com.brarovia.mdm.v1.dto.ConfigItem;
import com.brarovia.mdm.v1.dto.ItemListValue;

import util.StringTriple;

import notifications.NotificationHelper;

import app.gd.ActivationApi;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import errors.CertInstallException;
import kiosk.GenericKioskException;
import errors.InvalidCertificateException;
import errors.NotSupportedException;
import errors.PasswordRequiredException;

import logging.AuditLogger;
import logging.ReportLogger;

import securestorage.StorageInitException;

/**
 * Handles installing CA and User certificates and certificate credential profiles
 */
public class CertificateInstaller {

    private final ReportLogger logger = ReportLogger.getInstance();

    private final ActivationApi activationApi;
    private final NotificationHelper notifier;
    /**
     * Used in two places: upgradeSecureStorageToTima calls it to initialise secure storage, and
     * installCaCertificatesAsync uses it to create the key store backend that it hands to
     * platformManager.
     */
    private final StorageFactory taskRunner;
    /**
     * notifyCertificateSetChanged calls these in array order, passing the names of certificates
     * that were installed or changed.
     */
    private final CertificateSetListener[] listeners;
    private final Db db;
    private final MDMInterfaceFactory mdmFactory;
    private final JobScheduler scheduler;
    private final PlatformManager platformManager;
    /**
     * Caches certificate PEM per profile and native id, with a flag that separates CA entries from
     * the others; updateProfileState clears this cache and fills it again on every status change.
     */
    private final CaCertificateManager caCertificateManager;
    /**
     * Maps the aliases of installed user certificates to their profile names; installCertificate
     * registers an alias and uninstallProfile removes it.
     */
    private final CertAccessManager profileStore;
    /**
     * Helper for smart credential work: parsing chains, building the encrypted key container,
     * importing into the credentials SDK, filtering profiles by group and reading config items.
     */
    private final CertificateHelper credentialsSink;
    /**
     * Read for isDynamicsEnabled in applyCredentialProfile, and passed to the communication
     * callback that registerCertificateListener sets up.
     */
    private final GoodDynamicsActivation configStore;

    /**
     * Only stores the collaborators and makes no calls, so the instance can be used as soon as the
     * injected objects can.
     */
    public CertificateInstaller(Db db, CertAccessManager profileStore, JobScheduler scheduler, PlatformManager platformManager,
                                ActivationApi activationApi, MDMInterfaceFactory mdmFactory, NotificationHelper notifications,
                                CertificateSetListener[] listeners, GoodDynamicsActivation configStore,
                                CaCertificateManager caCertificateManager, CertificateHelper credentialsSink,
                                StorageFactory taskRunner) {
        this.db = db;
        this.profileStore = profileStore;
        this.scheduler = scheduler;
        this.platformManager = platformManager;
        this.activationApi = activationApi;
        this.mdmFactory = mdmFactory;
        this.notifier = notifications;
        this.listeners = listeners;
        this.caCertificateManager = caCertificateManager;
        this.credentialsSink = credentialsSink;
        this.configStore = configStore;
        this.taskRunner = taskRunner;
    }

    /**
     * Deletes every smart credential that SmartCredentialManager holds. Then, because a null list
     * matches no name, it uninstalls and deletes every saved CREDENTIAL_CERT profile. Returns true
     * when at least one such profile existed.
     */
    private boolean installCredentialCerts(boolean check) throws CertInstallException {
        SmartCredentialManager.getInstance().deleteAllCredentials();
        return installProfilesOfType(DbEnum.CREDENTIAL_CERT, CertType.USER, ConfigSignatureType.CREDENTIALCERT_PROFILE, check, null);
    }

    /**
     * Uninstalls and deletes every saved CA_CERT profile, and returns true if there was at least
     * one.
     */
    private boolean installCaCerts(boolean check) throws CertInstallException {
        return installProfilesOfType(DbEnum.CA_CERT, CertType.CA, ConfigSignatureType.CERTIFICATE, check, null ) ;
    }

    /**
     * Only profiles flagged for the native key store were copied into it, so the others need no
     * removal. The native entry is keyed by certificate name, not by profile name.
     */
    private void removeFromNativeKeyStore(CertProfile certProfile) throws CertInstallException {
        if (certProfile.requireApplyIntoNativeKeyStore()) {
            platformManager.getCredentialStore().removeCertificate(certProfile.getCertName());
        }
    }

    /**
     * Removes saved USER_CERT and CA_CERT profiles whose names are not among the pushed
     * certificate ids. processCertificates installs the new entries afterwards.
     */
    private boolean installCertificateEntries(Certificates certificates) throws CertInstallException {
        boolean installedChanged = false;
        List<String> certForPushList = new ArrayList<>();
        //build list of certificates to install or update
        for (Certificate c : certificates.getCertificate()) {
            certForPushList.add(c.getCertificateId());
        }
        // This guard matters because installProfilesOfType treats an empty list like null and
        // would then remove every profile of the type.
        if (!certForPushList.isEmpty()) {
            installedChanged = installProfilesOfType(DbEnum.USER_CERT, CertType.USER, ConfigSignatureType.CERTIFICATE, true, certForPushList);
            // The compound |= still evaluates its right side, so CA profiles are pruned even when
            // user profiles have already changed.
            installedChanged |= installProfilesOfType(DbEnum.CA_CERT, CertType.CA, ConfigSignatureType.CERTIFICATE, true, certForPushList);
        }
        return installedChanged;
    }

    /**
     * Exports one smart credential profile into the credentials SDK. Nothing happens unless the
     * SDK knows a profile with the same name whose state is neither None nor Deleted. The key is
     * looked up through the profile's smart credential name and cert type, the chain is fetched,
     * and all of it goes to credentialsSink along with the importAfterAuth flag. The finally block
     * wipes the private key value, so it is cleared even when the import throws.
     */
    private void exportCredentialProfile(CertProfile certProfile, boolean importAfterAuth)
            throws IOException, CertificateException {
        CredentialsProfile p = CredentialsProfile.getMap().get(certProfile.getProfileName());
        if (p != null && isCredentialsProfileActive(p)) {
            // Declared outside the try so that the finally block can wipe whatever key was
            // obtained.
            Pair<SecureCharValue, byte[]> keyAndCert = null;
            try {
                String alias = SmartCredentialManager.getInstance().getCredentialIdByName(certProfile.getSmartCredentialName());
                keyAndCert = SmartCredentialManager.getInstance().getKeyAndCert(alias, certProfile.getSmartCredentialCertType());
                List<String> certChain = SmartCredentialManager.getInstance().getCertificates(alias);
                credentialsSink.importCertificate(certProfile.getProfileName(), keyAndCert.first, keyAndCert.second, certChain, importAfterAuth);
            } finally {
                if (keyAndCert != null && keyAndCert.first != null) {
                    keyAndCert.first.wipe();
                }
            }
        }
    }

    /**
     * Logs the exception, then returns its message, or the fallback when the message is null or
     * empty. Example: an exception whose message is "Missing cert type value" returns that text,
     * not the fallback.
     */
    private String errorMessageOr(Exception e, String fallback) {
        logger.logException(e);
        String cause = e.getMessage();
        return !TextUtils.isEmpty(cause) ? cause : fallback;
    }

    /**
     * From Android 10 (Q) onward no readiness check is made. On older versions the credential
     * store must report READY; otherwise PasswordRequiredException is thrown, and
     * processPendingCertificates turns that into a password notification.
     */
    private void checkCertificateStoreReady() throws CertInstallException {
        if (DeviceInfo.getSdkVersion() >= Build.VERSION_CODES.Q) {
            return;
        }

        if (platformManager.getCredentialStore().getState(true) != CredentialStore.State.READY) {
            throw new PasswordRequiredException("Certificate store is not in a ready state");
        }
    }

    /**
     * Reads the push registration id from the enrolment profile. importSmartCredential sets it as
     * the device id on the smart credential parameter.
     */
    private String getFcmRegistrationId() {
        EnrolProfile enroll = (EnrolProfile) db.getProfileByType(DbEnum.ENROL_DATA);
        return enroll.getFCMRegistrationId();
    }

    /**
     * Builds an install config for each CA_CERT profile whose status is INSTALLED, reading its PEM
     * from the CA cache; profiles in other states are skipped. reinstallCaCertificates takes this
     * snapshot before it resets the store.
     */
    private List<CertificateConfig> getInstalledCaCertificates() throws CertInstallException {
        List<CertProfile> caProfiles = db.getProfiles(DbEnum.CA_CERT);
        List<CertificateConfig> installedCaCertificates = new ArrayList<>(caProfiles.size());

        for (CertProfile caProfile : caProfiles) {
            String caName = caProfile.getProfileName();
            CertType certType = CertType.valueOf(caProfile.getCertType());
            CertProfile.CertificateInstallStatus status = caProfile.getInstallStatus();
            boolean isTunnelCert = caProfile.getUserOwnCert();
            if (status == CertProfile.CertificateInstallStatus.INSTALLED) {
                String cert = caCertificateManager.getCaCertificate(caProfile, true, caName);
                installedCaCertificates.add(new CertificateConfig(caName, cert, certType, null, true, isTunnelCert, caProfile.getHideCertFromUser()));
            }
        }
        return installedCaCertificates;
    }

    /**
     * Installs the first credential in the server list through installCertificateData. The server
     * type is mapped through CertEnumeration, and the password, which may be null, is wrapped.
     * Returns installCertificateData's message, which is null unless the data was rejected. When
     * the list holds no usable credential, the profile is recorded as an INVALID USER credential
     * and an error message is returned.
     */
    private String installCredentialFromData(CertProfile certProfile, String id, CertificateCredentialList data,
                                             boolean is_tunnel_certificate) throws CertInstallException {
        String logMsg = null;
        CertCredentialLoader loader = new CertCredentialLoader(mdmFactory);
        CertificateCredential credential = loader.firstCredential(data);
        if (credential != null) {
            CertType certType = CertEnumeration.valueOfType(credential.getType()).getCertType();
            // A null server password is still wrapped, so installCertificateData always receives a
            // non-null SecureCharValue from here.
            SecureCharValue password = new SecureCharValue(credential.getPassword() != null ? credential.getPassword().toCharArray() : null);
            logMsg = installCertificateData(certProfile, id, certType, credential.getData(), password, ConfigSignatureType.CREDENTIALCERT_PROFILE, is_tunnel_certificate);
            // The password is wiped once installCertificateData has returned and no longer needs
            // it.
            password.wipe();
        } else {
            logMsg = "Invalid certificate list data for credential profile " + certProfile.getProfileName();
            logger.log(ReportLogger.errorLevel, CertificateInstaller.class, logMsg);
            recordInstallResult(certProfile, ConfigSignatureType.CREDENTIALCERT_PROFILE, id, CertType.USER, CertProfile.CertificateInstallStatus.INVALID, is_tunnel_certificate);
        }
        return logMsg;
    }

    /**
     * Copies a smart credential into the native store. credentialsSink packs the key, the
     * certificate and the parsed chain into an encrypted container. That container is installed as
     * a USER certificate with an empty password under the profile's cert name, and then wiped.
     * When the flag is set (the caller passes true in AFW-managed mode), each chain certificate is
     * also installed as a CA entry.
     */
    private void installSmartCredentialKeys(Map<String, X509Certificate> x509certs, CertProfile certProfile, Pair<SecureCharValue, byte[]> keyAndCert, boolean installUnderBdmiDo)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException,
            InvalidKeySpecException, CertInstallException
    {
        SecureCharValue p12Data = credentialsSink.encryptCertificate(keyAndCert.first, keyAndCert.second, x509certs);
        installUserCertificate(new CertificateConfig(certProfile.getCertName(), p12Data.getUtf8Bytes(), CertType.USER, new SecureCharValue(""), false, false, false, 0, null));
        p12Data.wipe();

        if (installUnderBdmiDo) {
            for (X509Certificate x509 : x509certs.values()) {
                // Each chain certificate goes in under the profile's cert name, with type CA.
                installUserCertificate(new CertificateConfig(certProfile.getCertName(), x509.getEncoded(), CertType.CA, new SecureCharValue(""), false));
            }
        }
    }

    /**
     * Retries every NOT_INSTALLED profile of one type, skipping ENTRUST profiles, which are
     * handled through smart credentials. Signature type and cert type are rebuilt from the strings
     * that updateProfileState saved, and the PEM comes from the cache. Credential profiles may
     * fetch their PEM and password from the server. installCertificate records each outcome, and
     * the returned list holds the native ids that became INSTALLED.
     */
    private List<String> installPendingProfiles(DbEnum profileType) throws CertInstallException {
        List<String> successInstalls = new ArrayList<>();
        final List<CertProfile> pendingCertificates = db.getProfiles(profileType);

        if (pendingCertificates != null && !pendingCertificates.isEmpty()) {
            CertCredentialLoader loader = new CertCredentialLoader(mdmFactory);
            for (CertProfile p : pendingCertificates) {
                if (p.getInstallStatus() == CertProfile.CertificateInstallStatus.NOT_INSTALLED
                        && p.getCertificateProviderType() != CertProfile.CertificateProviderType.ENTRUST) {
                    String profileName = p.getProfileName();
                    CertType certType = null;
                    String nativeId = profileName;
                    String password = null;
                    String logMsg = null;
                    String serverHasPwd = null;

                    try {
                        ConfigSignatureType profileTypeObj = ConfigSignatureType.valueOf(p.getCertSignatureName());
                        certType = CertType.valueOf(p.getCertType());

                        String pem = caCertificateManager.getCaCertificate(p, (certType == CertType.CA), profileName);
                        // Only credential profiles may lack a cached PEM, because their data can
                        // be fetched again from the server. For any other type this is a broken
                        // profile, and the IllegalArgumentException marks it INVALID in the catch
                        // below.
                        if (pem == null && p.getType() != DbEnum.CREDENTIAL_CERT) {
                            throw new IllegalArgumentException("No certificate data present for certificate " + profileName);
                        }

                        nativeId = profileName;
                        // Credential profiles are installed under their certificate name rather
                        // than their profile name; updateProfileState saved that name when the
                        // profile went pending.
                        if (p.getType() == DbEnum.CREDENTIAL_CERT) {
                            nativeId = p.getCertName();
                            if (nativeId == null) {
                                throw new IllegalArgumentException("No certificate name present for credential profile " + profileName);
                            }

                            serverHasPwd = p.getCertCredentialServerHasPassword();

                            // updateProfileState writes the server-password flag whenever it
                            // caches a credential PEM. A cached PEM without the flag therefore
                            // means the saved profile is inconsistent.
                            if (pem != null && serverHasPwd == null) {
                                throw new IllegalArgumentException("No server password information present for credential profile " + profileName);
                            }

                            if (pem != null) {
                                // parseBoolean is true only for "true", in any case. For "false"
                                // or any other text the password stays null and the certificate is
                                // tried without one.
                                if (Boolean.parseBoolean(serverHasPwd)) {
                                    password = loader.loadCredential(profileName).second;
                                }
                            } else {
                                Pair pemAndPassword = loader.loadCredential(profileName);
                                pem = (String) pemAndPassword.first;
                                password = (String) pemAndPassword.second;
                            }
                        }

                        boolean isTunnelCertificate = p.getUserOwnCert();

                        char[] passwordChars = null;
                        if (password != null) {
                            passwordChars = password.toCharArray();
                        }
                        SecureCharValue passwordValue = new SecureCharValue(passwordChars);

                        // installCertificate saves the new status itself, so the profile needs no
                        // further update here after either success or failure.
                        CertProfile.CertificateInstallStatus installStatus = installCertificate(new CertificateConfig(nativeId, pem, certType, passwordValue, true, isTunnelCertificate, p.getHideCertFromUser()),
                                profileTypeObj, p, pem);
                        if (installStatus == CertProfile.CertificateInstallStatus.INSTALLED) {
                            successInstalls.add(nativeId);
                            logMsg = "Certificate " + nativeId + " is installed";
                            AuditLogger.getInstance().onFlagCleared(5, true, logMsg);
                        }
                        passwordValue.wipe();
                    } catch (NullPointerException | IllegalArgumentException e) {
                        logger.log(ReportLogger.errorLevel, CertificateInstaller.class, "Invalid persisted certificate profile for " + profileName, e);
                        caCertificateManager.clearCaCertificate(p, (certType == CertType.CA), nativeId);
                        p.setInstallStatus(CertProfile.CertificateInstallStatus.INVALID);
                        db.saveProfile(p);
                    } catch (ServerException e) {
                        // A server-busy reply leaves the profile NOT_INSTALLED and untouched, so
                        // the next pass retries it. Any other server error marks the profile
                        // INVALID.
                        if (e.errorType != ServerException.Reason.SERVER_BUSY) {
                            logger.log(ReportLogger.errorLevel, CertificateInstaller.class, "Cannot retrieve certificate credential data from server for " + profileName, e);
                            caCertificateManager.clearCaCertificate(p, (certType == CertType.CA), nativeId);
                            p.setInstallStatus(CertProfile.CertificateInstallStatus.INVALID);
                            db.saveProfile(p);
                        } else {
                            logger.log(ReportLogger.infoLevel, CertificateInstaller.class,
                                    "Server busy response when retrieving certificate credential data for " + profileName, e);
                        }
                    } catch (NetworkException e) {
                        // Network errors are treated as transient, and the profile stays pending
                        // for a later pass.
                        logger.log(ReportLogger.infoLevel, CertificateInstaller.class,
                                "Transient network error retrieving certificate credential data for " + profileName, e);
                    }
                }
            }
        }
        return successInstalls;
    }

    /**
     * Records a status without certificate data. The null PEM means nothing is cached, and the
     * true passed for isEmptyPwdOk has no effect, because the server-password flag is written only
     * together with a PEM.
     */
    private void recordInstallResult(CertProfile certProfile, ConfigSignatureType profileType, String nativeId,
                                       CertType certType, CertProfile.CertificateInstallStatus status,
                                       boolean is_tunnel_certificate) throws CertInstallException {
        updateProfileState(certProfile, profileType, nativeId, null, certType, true, status, is_tunnel_certificate);
    }


    /**
     * The one place where a profile's install outcome is persisted. Params and any cached PEM are
     * cleared first, so each call starts from an empty cache; then the status and the fields the
     * retry paths need are set, and the profile is saved. CA profiles keep their type and PEM when
     * INSTALLED or NOT_INSTALLED; other profiles keep them only while NOT_INSTALLED. Example: a
     * credential with no password goes pending with isEmptyPwdOk true, so the flag is stored as
     * "false" and the retry does not ask the server for a password.
     */
    private void updateProfileState(CertProfile p, ConfigSignatureType profileType, String nativeId, String pem,
                                    CertType certType, boolean isEmptyPwdOk,
                                    CertProfile.CertificateInstallStatus status, boolean isTunnelCert) throws CertInstallException {
        p.clearParams();
        caCertificateManager.clearCaCertificate(p, (certType == CertType.CA), nativeId);

        p.setInstallStatus(status);
        if (certType == CertType.CA) {
            if (status == CertProfile.CertificateInstallStatus.INSTALLED || status == CertProfile.CertificateInstallStatus.NOT_INSTALLED) {
                p.setCertType(certType.toString());
                // Always cache CA PEM
                if (pem != null) {
                    caCertificateManager.storeCaCertificate(p, true, nativeId, pem);
                }
            }
            // The signature name is stored only for pending profiles, because the retry paths
            // rebuild the ConfigSignatureType from it with valueOf.
            if (status == CertProfile.CertificateInstallStatus.NOT_INSTALLED) {
                p.setCertSignatureName(profileType.toString());
            }
        } else {
            // Credential profiles are reinstalled under this native id, so it is saved as the cert
            // name whatever the status.
            if (p.getType() == DbEnum.CREDENTIAL_CERT) {
                p.setCertName(nativeId);
            }
            // Installed user certificates keep no PEM. Only pending ones need their data cached
            // for a later retry.
            if (status == CertProfile.CertificateInstallStatus.NOT_INSTALLED) {
                p.setCertType(certType.toString());
                p.setCertSignatureName(profileType.toString());
                // Always cache PEM
                if (pem != null) {
                    caCertificateManager.storeCaCertificate(p, false, nativeId, pem);
                    if (p.getType() == DbEnum.CREDENTIAL_CERT) {
                        // Cache whether server has password for certificate credential
                        p.setCertCredentialServerHasPassword(String.valueOf(!isEmptyPwdOk));
                    }
                }
            }
        }

        // Written for every status, so the flag follows the latest install attempt.
        p.setUserOwnCert(isTunnelCert);

        db.saveProfile(p);
    }

    /**
     * Imports one smart credential into each of the given profiles. The chain is parsed once. For
     * each profile, the status is set to NOT_INSTALLED, the signature is stored and the smart
     * credential name is recorded. ENTRUST profiles flagged for the native key store are copied
     * there in the modes that isKnoxSpace or isAfwManaged accept, and when activationApi reports
     * activation the profile is also exported. A profile ends INSTALLED only if every step
     * succeeds.
     */
    private void importSmartCredentialList(String credentialAlias, String smartCredentialName, List<CertProfile> profiles)
            throws GeneralSecurityException, SmartCredentialImportException {
        List<String> chain = SmartCredentialManager.getInstance().getCertificates(credentialAlias);
        Map<String, X509Certificate> x509certs = credentialsSink.parseCertificates(chain);
        String deviceMode = db.getDeviceMode();
        boolean installUnderDo = ManagementModes.isAfwManaged(deviceMode);
        // This wider mode test decides whether keys are copied at all; the narrower AFW-only flag
        // above decides whether chain certificates are added as CA entries.
        boolean installUnderBdmiDo = (ManagementModes.isKnoxSpace(deviceMode) || ManagementModes.isAfwManaged(deviceMode));

        boolean isGd = activationApi.isActivated();

        // exportAfterAuth counts export calls starting from 1, so exportAfterAuth++ ==
        // profiles.size() is true only for the last profile. Example: with three profiles the
        // comparisons are 1==3, 2==3 and 3==3, so only the third export passes true.
        for (int i = 0, exportAfterAuth = 1; i < profiles.size(); i++) {
            CertProfile profile = profiles.get(i);
            try {
                // Set first so that if a step below fails, the finally save leaves the profile as
                // NOT_INSTALLED rather than with its old status.
                profile.setInstallStatus(CertProfile.CertificateInstallStatus.NOT_INSTALLED);

                // The type is rebuilt from the saved signature name;
                // configureSmartCredentialProfile sets that name to CREDENTIALCERT_PROFILE.
                ConfigSignatureType profileTypeObj = ConfigSignatureType.valueOf(profile.getCertSignatureName());
                profileTypeObj.store(profile.getSignature(), profile.getProfileName());
                profile.setSmartCredentialName(smartCredentialName);

                CertProfile.CertificateProviderType providerType = profile.getCertificateProviderType();
                boolean installOnKeyStore = profile.requireApplyIntoNativeKeyStore();

                // All three conditions must hold: the ENTRUST provider, the profile's native key
                // store flag, and one of the two management modes.
                if (providerType == CertProfile.CertificateProviderType.ENTRUST && installOnKeyStore && installUnderBdmiDo) {
                    Pair<SecureCharValue, byte[]> keyAndCert = null;
                    String certType = profile.getSmartCredentialCertType();
                    // The key is fetched outside the inner try, so a failure here propagates
                    // unchanged, with nothing yet to wipe.
                    keyAndCert = SmartCredentialManager.getInstance().getKeyAndCert(credentialAlias, certType);
                    try {
                        installSmartCredentialKeys(x509certs, profile, keyAndCert, installUnderDo);
                    } catch (Exception e) {
                        logger.log(ReportLogger.warningLevel, CertificateInstaller.class, "Could not export smart credentials to native key store: " + e);
                        // The method declares SmartCredentialImportException next to
                        // GeneralSecurityException, and callers catch both side by side.
                        throw new SmartCredentialImportException("Could not export smart credentials to native key store");
                    } finally {
                        if (keyAndCert != null && keyAndCert.first != null) {
                            keyAndCert.first.wipe();
                        }
                    }
                }

                if (isGd) {
                    try {
                        // Any export failure is rethrown as SmartCredentialImportException. That
                        // ends the loop, and the profiles after this one keep their previous
                        // state.
                        exportCredentialProfile(profile, exportAfterAuth++ == profiles.size());
                    } catch (Exception e) {
                        logger.log(ReportLogger.warningLevel, CertificateInstaller.class, "Could not export smart credentials to Good SDK: " + e);
                        throw new SmartCredentialImportException("Could not export smart credentials to Good SDK");
                    }
                }

                profile.setInstallStatus(CertProfile.CertificateInstallStatus.INSTALLED);
            } finally {
                // Saved whatever happened, so the status set above reaches the database even when
                // an exception propagates.
                db.saveProfile(profile);
            }
        }
    }

    /**
     * Copies the smart credential settings from params into the profile and marks it as an ENTRUST
     * credential profile. If a smart credential has already been imported for the same group, it
     * is imported into this profile at once, after the store readiness check. Otherwise the
     * profile is saved as NOT_INSTALLED until a credential is imported. Import failures raise a
     * notification and surface as CertInstallException.
     */
    private void configureSmartCredentialProfile(CertProfile certProfile, Map<String, String> params) throws CertInstallException {
        // parseBoolean gives false when the key is absent, so a missing flag means no copy in the
        // native key store.
        certProfile.setRequireApplyIntoNativeKeyStore(Boolean.parseBoolean(params.get("applyToNativeKeyStore")));
        certProfile.setSmartCredentialGroupName(params.get("groupName"));
        certProfile.setSmartCredentialCertType(params.get("certType"));
        certProfile.setSmartCredentialUrl(params.get("url"));
        certProfile.setCertSignatureName(ConfigSignatureType.CREDENTIALCERT_PROFILE.toString());
        certProfile.setCertificateProviderType(CertProfile.CertificateProviderType.ENTRUST);
        certProfile.setHideCertFromUser(Boolean.parseBoolean(params.get("hideCertFromUser")));

        Pair<String, String> smartCredential = findSmartCredentialByGroup(certProfile.getSmartCredentialGroupName());
        // A credential is found only if another ENTRUST profile in this group was imported before
        // and SmartCredentialManager still resolves its name.
        if (smartCredential != null) {
            try {
                checkCertificateStoreReady();
                importSmartCredentialList(smartCredential.first, smartCredential.second, Collections.singletonList(certProfile));
            } catch (SmartCredentialImportException | GeneralSecurityException e) {
                notifier.onSmartCredentialImportError();
                throw new CertInstallException("Fails to persist smart credential key entries", e);
            }
        } else {
            notifier.clearSmartCredentialNotice();
            certProfile.setInstallStatus(CertProfile.CertificateInstallStatus.NOT_INSTALLED);
            db.saveProfile(certProfile);
        }
    }

    /**
     * Logs the message, with the exception when one is given, unless the message is empty. Then
     * records the status for a USER credential profile without any certificate data.
     */
    private void recordInstallFailure(CertProfile certProfile, String id, CertProfile.CertificateInstallStatus status,
                                      String logMsg, Exception e, boolean isTunnelCertificate) throws CertInstallException {
        if(!TextUtils.isEmpty(logMsg)) {
            if(e != null) {
                logger.log(ReportLogger.infoLevel, CertificateInstaller.class, logMsg, e);
            } else {
                logger.log(ReportLogger.infoLevel, CertificateInstaller.class, logMsg);
            }
        }
        recordInstallResult(certProfile, ConfigSignatureType.CREDENTIALCERT_PROFILE, id, CertType.USER, status, isTunnelCertificate);
    }

    /**
     * Removes smart credentials and credential profiles that the payload no longer lists. A smart
     * credential name is deleted only when no profile in the payload still maps to it. Example:
     * saved profiles A→"s1" and B→"s2", and a payload listing A and C. "s1" is dropped from the
     * set, "s2" is deleted, and profile B is uninstalled and deleted while A stays.
     */
    private boolean removeStaleCredentialProfiles(CertificateCredentialProfiles profiles) throws CertInstallException {
        List<String> knownCertList = new ArrayList<>();
        Set<String> smartCredNames = new HashSet<>();
        Map<String, String> existingMappings = new HashMap<>();
        for (CertProfile profile : (List<CertProfile>) db.getProfiles(DbEnum.CREDENTIAL_CERT)) {
            if (!TextUtils.isEmpty(profile.getSmartCredentialName())) {
                smartCredNames.add(profile.getSmartCredentialName());
                existingMappings.put(profile.getProfileName(), profile.getSmartCredentialName());
            }
        }

        for (CertificateCredentialProfile certProfile : profiles.getCertificateProfile()) {
            knownCertList.add(certProfile.getId());
            if (existingMappings.containsKey(certProfile.getId())) {
                smartCredNames.remove(existingMappings.get(certProfile.getId()));
            }
        }

        // The smart credentials are deleted before any profile is uninstalled below.
        for (String smartCredName : smartCredNames) {
            SmartCredentialManager.getInstance().deleteCredential(smartCredName);
        }

        // The isEmpty test short-circuits, so an empty id list never reaches
        // installProfilesOfType, which would treat it as remove-all.
        return !knownCertList.isEmpty() && installProfilesOfType(DbEnum.CREDENTIAL_CERT, CertType.USER, ConfigSignatureType.CREDENTIALCERT_PROFILE, true, knownCertList);
    }

    /**
     * Only removes: each saved profile of the type whose name is not in knownCertList is passed to
     * uninstallProfile, and a null or empty list selects every profile. Returns true if any
     * profile was removed.
     */
    private boolean installProfilesOfType(final DbEnum type, CertType certType, ConfigSignatureType profileType, boolean check, List<String> knownCertList) throws CertInstallException {
        boolean hasInstalledCerts = false;
        boolean uninstallCerts = !check;
        final List<CertProfile> existingCerts = db.getProfiles(type);
        if (!existingCerts.isEmpty()) {
            for (CertProfile cert : existingCerts) {
                if(knownCertList == null || knownCertList.isEmpty() || !knownCertList.contains(cert.getProfileName())) {
                    if (!uninstallCerts && cert.getInstallStatus() == CertProfile.CertificateInstallStatus.INSTALLED) {
                        uninstallCerts = true;
                    }
                    hasInstalledCerts |= uninstallProfile(cert, certType, profileType);
                }
            }
        }
        return hasInstalledCerts;
    }

    /**
     * Removes one saved profile from the device and the database. Only INSTALLED profiles are
     * taken out of the credential store, and failures there are logged rather than thrown. For any
     * non-null profile, the cached PEM, the database row and the stored signature are then
     * dropped, and true is returned. A null profile, such as findProfile returns for a new id,
     * returns false.
     */
    private boolean uninstallProfile(CertProfile cert, CertType certType, ConfigSignatureType profileType) throws CertInstallException {
        if (cert != null) {
            String profileName = cert.getProfileName();
            if (cert.getInstallStatus() == CertProfile.CertificateInstallStatus.INSTALLED) {
                // Only CA uninstalls are given the cached PEM; user entries get null.
                String pem = certType == CertType.CA ? caCertificateManager.getCaCertificate(cert, true, profileName) : null;
                String id = profileName;
                // The cert name is used as the id when the profile has params and the name is set,
                // which matches the native id that credential profiles were installed under.
                // Otherwise the profile name is used.
                if(cert.hasParams()) {
                    id = !TextUtils.isEmpty(cert.getCertName()) ? cert.getCertName() : profileName;
                }
                try {
                    platformManager.getCredentialStore().uninstallCertificate(new CertificateConfig(id, pem, certType, null, cert.getHideCertFromUser()));
                } catch (CertInstallException e) {
                    logger.log(ReportLogger.warningLevel, CertificateInstaller.class, "Failed to uninstall certificate " + cert.getProfileName() + ", error: " + e.getMessage());
                }
                // Undoes the alias registration that installCertificate made for user
                // certificates.
                if (certType == CertType.USER) {
                    profileStore.removeAlias(id);
                }
                if (cert.getCertificateProviderType() == CertProfile.CertificateProviderType.ENTRUST) {
                    // Certificates applied to the native key store are removed from it as well
                    boolean isSamsungNative = false;
                    String deviceMode = db.getDeviceMode();
                    isSamsungNative = (ManagementModes.isKnoxSpace(deviceMode) || ManagementModes.isAfwManaged(deviceMode));

                    if (isSamsungNative && cert.requireApplyIntoNativeKeyStore() && cert.getInstallStatus() == CertProfile.CertificateInstallStatus.INSTALLED) {
                        platformManager.getCredentialStore().removeCertificate(cert.getCertName());
                    }
                }
            } else {
                logger.log(ReportLogger.infoLevel, CertificateInstaller.class, "Certificate with profile name " + profileName + " is just cached in database, not actually installed");
            }
            // Also runs for pending profiles, so data cached for a retry does not outlive the
            // profile.
            caCertificateManager.clearCaCertificate(cert, certType == CertType.CA, profileName);
            db.deleteProfile(cert);
            // Removes the signature that installCertificate stored under this profile name.
            profileType.remove(profileName);
            String logMsg = "Certificate profile " + profileName + " is removed";
            AuditLogger.getInstance().onFlagCleared(5, true, logMsg);
            return true;
        }
        return false;
    }

    /**
     * Uninstalls and deletes every saved USER_CERT profile, and returns true if there was at least
     * one.
     */
    private boolean uninstallUserCertificates(boolean check) throws CertInstallException {
        return installProfilesOfType(DbEnum.USER_CERT, CertType.USER, ConfigSignatureType.CERTIFICATE, check, null);
    }

    /**
     * Installs pending profiles using passwords the user supplied. Each entry in certsData is
     * matched to the NOT_INSTALLED profiles whose cert name equals its alias. The data is decoded
     * from Base64, checked with the supplied password as PKCS#12, and installed. The matched
     * entry's verification state becomes VALID on install, and ERROR when the data is missing,
     * does not open with the password, or the install throws.
     */
    private void installCredentialProfiles(ArrayList<CertificateWithPasswordStateDate> certsData,
                                           KeyStoreUtils keyStoreUtils, List<CertProfile> conCertProfiles)
            throws CertInstallException {
        CertCredentialLoader loader = new CertCredentialLoader(mdmFactory);
        for (CertProfile profile : conCertProfiles) {
            for (CertificateWithPasswordStateDate stateData : certsData) {
                byte[] certBytes = null;
                String profileName = null;
                String nativeId = null;
                CertType certType = null;
                try {
                    // These three checks skip unrelated pairs without touching the entry's
                    // verification state.
                    if (TextUtils.isEmpty(profile.getCertName())) {
                        continue;
                    }
                    // Profiles are matched to user entries by exact, case-sensitive cert name.
                    if (!profile.getCertName().equals(stateData.getAlias())) {
                        continue;
                    }
                    if (profile.getInstallStatus() != CertProfile.CertificateInstallStatus.NOT_INSTALLED) {
                        continue;
                    }
                    certType = CertType.valueOf(profile.getCertType());

                    SecureCharValue password = stateData.getPassword();
                    // Data saved on the profile is preferred, and the cache is read only when that
                    // data is absent.
                    String pem = profile.getCertData();
                    profileName = profile.getProfileName();
                    if (pem == null) {
                        pem = caCertificateManager.getCaCertificate(profile, certType == CertType.CA, profileName);
                        if (pem == null && profile.getType() != DbEnum.CREDENTIAL_CERT) {
                            throw new IllegalArgumentException("No certificate data present for certificate " + profileName);
                        }
                    }

                    if (profile.getType() == DbEnum.CREDENTIAL_CERT) {
                        nativeId = profile.getCertName();
                        if (nativeId == null) {
                            throw new IllegalArgumentException("No certificate name present for credential profile " + profileName);
                        }
                        // For credential profiles the data is always fetched again from the
                        // server, replacing whatever was found above.
                        pem = loader.loadCredential(profileName).first;
                    }

                    if (pem != null) {
                        // An invalid Base64 string throws IllegalArgumentException, and the catch
                        // below then marks the profile INVALID.
                        certBytes = Base64.decode(pem.getBytes(), Base64.DEFAULT);
                    }

                    // Only install when the supplied password opens the certificate data
                    if (certBytes != null && password != null && keyStoreUtils.isValidPkcs12(certBytes, password)) {
                        boolean isTunnelCertificate = profile.getUserOwnCert();
                        String certName = profile.getCertName();
                        boolean hasPassword = !TextUtils.isEmpty(password.getString());
                        boolean hideCertFromUser = profile.getHideCertFromUser();
                        CertificateConfig certConfig = new CertificateConfig(certName, pem, certType, password,
                                hasPassword, isTunnelCertificate, hideCertFromUser);
                        ConfigSignatureType profileType = ConfigSignatureType.valueOf(profile.getCertSignatureName());
                        try {
                            // Only an INSTALLED result sets VALID. A NOT_INSTALLED, INVALID or
                            // NOT_SUPPORTED status returned without an exception leaves the
                            // entry's state unchanged.
                            if (installCertificate(certConfig, profileType, profile, pem) == CertProfile.CertificateInstallStatus.INSTALLED) {
                                stateData.setVerificationState(CertificateWithPasswordStateDate.VerificationState.VALID);
                                String logMsg = "Certificate " + profile.getCertName() + " is installed";
                                AuditLogger.getInstance().onFlagCleared(5, true, logMsg);
                            }
                        } catch (CertInstallException e) {
                            stateData.setVerificationState(CertificateWithPasswordStateDate.VerificationState.ERROR);
                        }
                        password.wipe();
                        continue;
                    }

                    stateData.setVerificationState(CertificateWithPasswordStateDate.VerificationState.ERROR);
                    continue;
                } catch (NullPointerException | IllegalArgumentException e) {
                    logger.log(ReportLogger.errorLevel, CertificateInstaller.class, "Invalid persisted certificate profile for " + profileName, e);
                    caCertificateManager.clearCaCertificate(profile, certType == CertType.CA, nativeId);
                    profile.setInstallStatus(CertProfile.CertificateInstallStatus.INVALID);
                    db.saveProfile(profile);
                } catch (ServerException e) {
                    if (e.errorType != ServerException.Reason.SERVER_BUSY) {
                        logger.log(ReportLogger.errorLevel, CertificateInstaller.class,
                                "Cannot retrieve certificate credential data from server for " + profileName, e);
                        caCertificateManager.clearCaCertificate(profile, certType == CertType.CA, nativeId);
                        profile.setInstallStatus(CertProfile.CertificateInstallStatus.INVALID);
                        db.saveProfile(profile);
                    } else {
                        logger.log(ReportLogger.infoLevel, CertificateInstaller.class,
                                "Server busy response when retrieving certificate credential data for " + profileName, e);
                    }
                } catch (NetworkException e) {
                    logger.log(ReportLogger.infoLevel, CertificateInstaller.class,
                            "Transient network error retrieving certificate credential data for " + profileName, e);
                }
                // Reached only after one of the catch blocks, since every path through the try
                // ends in continue.
                stateData.setVerificationState(CertificateWithPasswordStateDate.VerificationState.ERROR);
            }
        }
    }

    /**
     * Reads the "certType" entry from a list-valued config item, and returns null when the list
     * has no such entry.
     */
    private String getCertTypeItem(ConfigItem item) {
        for (ConfigItem configItem: ((ItemListValue) item.getItemValue()).getValue().getItem()) {
            if(configItem.getItemId().equals("certType")) {
                return BDMIUtils.getItemValueString(configItem);
            }
        }
        return null;
    }

    /**
     * Scans the pending profiles of one type, without installing anything, for user certificates
     * that need a password from the user. Data and password are gathered as installPendingProfiles
     * does, and isConfigValid checks the config. A USER certificate in strict mode with an empty
     * password adds its native id to the result. As a side effect, broken profiles are marked
     * INVALID, while server and network errors leave profiles pending.
     */
    private List<String> findProfilesNeedingPassword(final DbEnum profileType) throws CertInstallException {
        List<String> passwordNeeded = new ArrayList<>();
        final List<CertProfile> profiles = db.getProfiles(profileType);

        if (profiles != null && !profiles.isEmpty()) {
            CertCredentialLoader loader = new CertCredentialLoader(mdmFactory);
            for (CertProfile p : profiles) {
                // Uses the same selection as installPendingProfiles, so the ids returned are among
                // those a later retry would attempt.
                if(p.getInstallStatus() == CertProfile.CertificateInstallStatus.NOT_INSTALLED
                        && p.getCertificateProviderType() != CertProfile.CertificateProviderType.ENTRUST) {
                    String profileName = p.getProfileName();
                    String nativeId = profileName;
                    CertType certType = null;

                    try {
                        certType = CertType.valueOf(p.getCertType());

                        String pem = caCertificateManager.getCaCertificate(p, (certType == CertType.CA), profileName);
                        if (pem == null && p.getType() != DbEnum.CREDENTIAL_CERT) {
                            throw new IllegalArgumentException("No certificate data present for certificate " + profileName);
                        }

                        String password = null;
                        if (p.getType() == DbEnum.CREDENTIAL_CERT) {
                            nativeId = p.getCertName();
                            if (nativeId == null) {
                                throw new IllegalArgumentException("No certificate name present for credential profile " + profileName);
                            }

                            String serverHasPwd = p.getCertCredentialServerHasPassword();
                            if (pem != null && serverHasPwd == null) {
                                throw new IllegalArgumentException("No server password information present for credential profile " + profileName);
                            }

                            if (pem != null) {
                                if (Boolean.parseBoolean(serverHasPwd)) {
                                    password = loader.loadCredential(profileName).second;
                                }
                            } else {
                                Pair pemAndPassword = loader.loadCredential(profileName);
                                pem = (String) pemAndPassword.first;
                                password = (String) pemAndPassword.second;
                            }
                        }

                        boolean isTunnelCertificate = p.getUserOwnCert();
                        char[] passwordChars = null;
                        if (password != null) {
                            passwordChars = password.toCharArray();
                        }
                        SecureCharValue secureCharValue = new SecureCharValue(passwordChars);
                        CertificateConfig certConfig = new CertificateConfig(nativeId, pem, certType, secureCharValue, true, isTunnelCertificate, p.getHideCertFromUser());
                        // An invalid configuration throws CertInstallException instead of
                        // recording a status.
                        boolean canInstallResult = platformManager.getCredentialStore().isConfigValid(certConfig, true);
                        if (!canInstallResult) {
                            throw new CertInstallException("Certificate install parameters are invalid for certificate " + certConfig.alias);
                        }

                        // Example: a credential profile whose server-password flag is "false" gets
                        // no password, so if its config is strict its cert name is returned and
                        // the caller asks the user for a password.
                        if (certConfig.certType == CertType.USER && certConfig.strict && certConfig.getPassword().isEmpty()) {
                            logger.log(ReportLogger.infoLevel, CertificateInstaller.class,
                                    "Query user for password needed for encrypted certificate " + certConfig.alias);
                            passwordNeeded.add(nativeId);
                        }
                    } catch (NullPointerException | IllegalArgumentException e) {
                        logger.log(ReportLogger.errorLevel, CertificateInstaller.class, "Invalid persisted certificate profile for " + profileName, e);
                        caCertificateManager.clearCaCertificate(p, (certType == CertType.CA), nativeId);
                        p.setInstallStatus(CertProfile.CertificateInstallStatus.INVALID);
                        db.saveProfile(p);
                    } catch (ServerException e) {
                        // Every ServerException leaves the profile unchanged here; only
                        // server-busy ones are logged.
                        if (e.errorType == ServerException.Reason.SERVER_BUSY) {
                            logger.log(ReportLogger.infoLevel, CertificateInstaller.class,
                                    "Server busy response when retrieving certificate credential data for " + profileName, e);
                        }
                    } catch (NetworkException e) {
                        logger.log(ReportLogger.infoLevel, CertificateInstaller.class,
                                "Transient network error retrieving certificate credential data for " + profileName, e);
                    }
                }
            }
        }
        return passwordNeeded;
    }

    /**
     * Returns true at the first NOT_INSTALLED profile found among the CA, user and credential
     * profiles.
     */
    private boolean hasPendingProfiles() {
        final DbEnum[] types = {DbEnum.CA_CERT, DbEnum.USER_CERT, DbEnum.CREDENTIAL_CERT};

        for (DbEnum type : types) {
            final List<CertProfile> existingCerts = db.getProfiles(type);
            for (CertProfile cert : existingCerts) {
                if (cert.getInstallStatus() == CertProfile.CertificateInstallStatus.NOT_INSTALLED) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Replaces the saved profile named caName with a fresh one that holds the new signature, then
     * installs the data without a password. Used for both CA and user certificates; the type
     * argument chooses the Db table. Empty data marks the new profile INVALID and returns an error
     * message; otherwise the message comes from installCertificateData.
     */
    private String installCaCertificate(String caName, String signature, DbEnum type,
                                        CertType certType, String cert) throws CertInstallException {
        String logMsg = null;
        CertProfile certProfile = (CertProfile)db.findProfile(caName, type);
        ConfigSignatureType profileType = ConfigSignatureType.CERTIFICATE;

        // uninstallProfile returns false for null, so a first-time certificate needs no special
        // case.
        uninstallProfile(certProfile, certType, profileType);

        // The old row was deleted above, so this creates a new profile with no stale status or
        // cache.
        certProfile = (CertProfile) db.getOrCreateProfile(caName, type);
        certProfile.setSignature(signature);

        // With a null password, canAutoInstall accepts only CA certificates; user certificates
        // from this path go pending with their PEM cached.
        if(!TextUtils.isEmpty(cert)) {
            logMsg = installCertificateData(certProfile, caName, certType, cert, null, profileType, false);
        } else {
            logMsg = "Empty certificate data received for certificate " + caName;
            logger.log(ReportLogger.errorLevel, CertificateInstaller.class, logMsg);
            recordInstallResult(certProfile, profileType, caName, certType, CertProfile.CertificateInstallStatus.INVALID, false);
        }
        return logMsg;
    }

    /**
     * Applies an ENTRUST credential profile from the payload. When configStore.isDynamicsEnabled()
     * is true and the profile is not meant for the native key store, it is skipped and nothing is
     * saved. Otherwise an existing profile is first removed from the native key store, its
     * signature and cert name are refreshed, and configureSmartCredentialProfile completes it.
     * Listeners are told only if it ended INSTALLED.
     */
    private void applyCredentialProfile(CertificateCredentialProfile certProfile, CertProfile savedProfile)
            throws CertInstallException {
        Map<String, String> params = credentialsSink.extractConfigValues(certProfile.getProperties().getItem());

        boolean installOnKeyStore = Boolean.parseBoolean(params.get("applyToNativeKeyStore"));
        if (configStore.isDynamicsEnabled() && !installOnKeyStore) {
            return;
        }

        // Unlike plain credential profiles, an existing ENTRUST profile is not deleted; its saved
        // row is reused and updated.
        if (savedProfile != null) {
            removeFromNativeKeyStore(savedProfile);
        } else {
            savedProfile = (CertProfile) db.getOrCreateProfile(certProfile.getId(), DbEnum.CREDENTIAL_CERT);
        }

        savedProfile.setSignature(certProfile.getSignature());
        savedProfile.setCertName(certProfile.getName());

        configureSmartCredentialProfile(savedProfile, params);
        if (savedProfile.getInstallStatus() == CertProfile.CertificateInstallStatus.INSTALLED) {
            notifyCertificateSetChanged(Collections.singleton(savedProfile.getCertName()));
        }
    }

    /** Returns true if the certificate can be installed */
    private boolean canAutoInstall(CertType certType, SecureCharValue password) {
        // Example: a USER certificate with a null or empty password returns false and goes
        // pending, while a CA certificate returns true whenever the credential store is available.
        return platformManager.getCredentialStore().isAvailable()
                && (certType == CertType.CA || (password != null && !password.isEmpty()));
    }

    /**
     * Finds the smart credential already imported for a group. The first ENTRUST profile whose
     * group name equals groupName, ignoring case, supplies the smart credential name, which is
     * then resolved to an alias. Returns null when that name is empty or no alias exists; later
     * profiles in the same group are not tried. groupName must not be null, because
     * equalsIgnoreCase is called on it.
     */
    private Pair<String, String> findSmartCredentialByGroup(String groupName) {
        String smartCredentialName = null;
        for (CertProfile profile : (List<CertProfile>) db.getProfiles(DbEnum.CREDENTIAL_CERT)) {
            CertProfile.CertificateProviderType providerType = profile.getCertificateProviderType();
            if (CertProfile.CertificateProviderType.ENTRUST == providerType) {
                if (groupName.equalsIgnoreCase(profile.getSmartCredentialGroupName())) {
                    smartCredentialName = profile.getSmartCredentialName();
                    break;
                }
            }
        }

        if (TextUtils.isEmpty(smartCredentialName)) {
            return null;
        }

        // A name can be known without a live credential; an empty alias also gives null.
        String smartCredentialAlias = SmartCredentialManager.getInstance().getCredentialIdByName(smartCredentialName);
        return TextUtils.isEmpty(smartCredentialAlias) ? null : new Pair<>(smartCredentialAlias, smartCredentialName);
    }

    /** Install certificate and return error message if the data is invalid, otherwise null */
    private String installCertificateData(CertProfile certProfile, String id, CertType certType, String data,
                                          SecureCharValue password, ConfigSignatureType profileType, boolean isTunnelCertificate)
            throws CertInstallException {
        // Installs at once when canAutoInstall allows it; otherwise the profile is saved as
        // NOT_INSTALLED with its data cached. Only an INVALID result produces a message, while
        // NOT_INSTALLED and NOT_SUPPORTED return null.
        String logMsg = null;
        if (canAutoInstall(certType, password)) {
            CertProfile.CertificateInstallStatus installStatus = installCertificate(new CertificateConfig(id, data, certType, password,
                    true, isTunnelCertificate, certProfile.getHideCertFromUser()), profileType, certProfile, data);
            if (installStatus == CertProfile.CertificateInstallStatus.INVALID) {
                logMsg = "Cannot auto-install certificate " + id + " due to invalid data";
            }
        } else {
            // This argument sets the credential's server-password flag: a null or empty password
            // stores "false".
            updateProfileState(certProfile, profileType, id, data, certType, password == null || password.isEmpty(),
                    CertProfile.CertificateInstallStatus.NOT_INSTALLED, isTunnelCertificate);
        }
        return logMsg;
    }

    /**
     * Tries to retrieve server credential data and install into Android key store.
     * An error message is returned if the credential is invalid, otherwise null
     */
    private String installCredentialFromServer(String id, CertProfile certProfile, String certName,
                                               boolean isTunnelCertificate) throws CertInstallException {
        // On success, returns installCredentialFromData's message. A server error other than busy
        // records INVALID and returns the server's message or a fallback. A busy reply, a network
        // error or an unavailable store records NOT_INSTALLED and returns null. The pending
        // profile caches no data, so installPendingProfiles later fetches both the data and the
        // password from the server.
        String logMsg;
        Exception se = null;
        CertProfile.CertificateInstallStatus status = CertProfile.CertificateInstallStatus.NOT_INSTALLED;
        // When the store is unavailable the server is not contacted at all, and the log says the
        // data will be fetched later.
        if (platformManager.getCredentialStore().isAvailable()) {
            try {
                final CertificateCredentialList data = mdmFactory.getInterface().getCertificateCredentials(id);
                return installCredentialFromData(certProfile, certName, data, isTunnelCertificate);
            } catch (ServerException e) {
                se = e;
                if (e.errorType != ServerException.Reason.SERVER_BUSY) {
                    String errorMsg = errorMessageOr(e, "Error retrieving certificate credential data from server for " + id);
                    recordInstallResult(certProfile, ConfigSignatureType.CREDENTIALCERT_PROFILE, certName, CertType.USER,
                            CertProfile.CertificateInstallStatus.INVALID, isTunnelCertificate);
                    return errorMsg;
                }
                logMsg = "Server busy response when retrieving certificate credential data for " + id;
            } catch (NetworkException e) {
                se = e;
                logMsg = "Network error when retrieving certificate credential data from server for " + id;
            }
        } else {
            logMsg = "Credential profile for " + id + " will be retrieved later since it requires user interaction";
        }
        recordInstallFailure(certProfile, certName, status, logMsg, se, isTunnelCertificate);
        return null;
    }

    /**
     * Installs one certificate and turns the outcome into a status. Success gives INSTALLED,
     * stores the profile's signature and, for user certificates, registers the alias; each
     * exception type gives its own status. updateProfileState then saves the status together with
     * the PEM, so the returned status is already persisted.
     */
    private CertProfile.CertificateInstallStatus installCertificate(CertificateConfig certObj, ConfigSignatureType profileType,
                                                         CertProfile certProfile, String pem) throws CertInstallException {
        CertProfile.CertificateInstallStatus status;
        String alias = certObj.alias;
        // Captured before the install, so the server-password flag saved by updateProfileState
        // reflects the password that was supplied.
        boolean isEmptyPwdOk = certObj.getPassword().isEmpty();
        try {
            installUserCertificate(certObj);
            status = CertProfile.CertificateInstallStatus.INSTALLED;
            // The signature is stored only on success; failed or pending certificates leave it
            // unset.
            profileType.store(certProfile.getSignature(), certProfile.getProfileName());
            if (certObj.certType == CertType.USER) {
                profileStore.registerAlias(alias, certProfile.getProfileName());
            }
        } catch (InvalidCertificateException e) {
            logger.log(ReportLogger.infoLevel, CertificateInstaller.class, e.getMessage());
            status = CertProfile.CertificateInstallStatus.INVALID;
        } catch (PasswordRequiredException e) {
            // The password notification is raised here for each certificate that hits this case.
            status = CertProfile.CertificateInstallStatus.NOT_INSTALLED;
            notifier.onPasswordForCertInstall();
            logger.log(ReportLogger.infoLevel, CertificateInstaller.class,
                    "Sent notification for workspace password needed for pending certificate installation");
        } catch (NotSupportedException e) {
            logger.log(ReportLogger.infoLevel, CertificateInstaller.class, e.getMessage());
            status = CertProfile.CertificateInstallStatus.NOT_SUPPORTED;
        } catch (GenericKioskException e) {
            // A GenericKioskException leaves the certificate pending without a log entry.
            status = CertProfile.CertificateInstallStatus.NOT_INSTALLED;
        } catch (CertInstallException e) {
            // A generic failure counts as bad server data only when the certificate was eligible
            // to auto-install; otherwise it stays pending. Example: a USER certificate without a
            // password ends NOT_INSTALLED, while a CA certificate with the store available ends
            // INVALID.
            if (canAutoInstall(certObj.certType, certObj.getPassword())) {
                logger.log(ReportLogger.warningLevel, CertificateInstaller.class,
                        "Invalid certificate data sent by server for certificate profile " + alias, e);
                status = CertProfile.CertificateInstallStatus.INVALID;
            } else {
                status = CertProfile.CertificateInstallStatus.NOT_INSTALLED;
            }
        }
        // Runs after every outcome caught above, so the saved profile reflects this attempt.
        updateProfileState(certProfile, profileType, alias, pem, certObj.certType, isEmptyPwdOk, status, certObj.trusted);
        return status;
    }

    private void notifyCertificateSetChanged(Set<String> uidsChanged) {
        for (CertificateSetListener next : listeners) {
            next.onCertificatesChanged(uidsChanged);
        }
    }

    /**
     * Installs each CA certificate in the payload whose signature does not match the stored one,
     * or all of them when installedSignature is empty. Every entry goes to the CA_CERT table
     * whatever its type. The first CertInstallException stops the loop and is only logged. Unlike
     * processCertificates, nothing is pruned here.
     */
    private void installCaCertificates(Certificates certificates, String installedSignature, Void v) {
        try {
            if (certificates == null || certificates.getCertificate() == null || certificates.getCertificate().isEmpty())
                return;

            for (Certificate contractCert : certificates.getCertificate()) {
                String caName = contractCert.getCertificateId();
                String caSignature = contractCert.getSignature();
                if (TextUtils.isEmpty(installedSignature) || !ConfigSignatureType.CERTIFICATE.isMatch(caSignature, caName)) {
                    final CertType certType = CertEnumeration.valueOfType(contractCert.getType()).getCertType();
                    installCaCertificate(caName, caSignature, DbEnum.CA_CERT, certType, contractCert.getData());
                    String logMsg = "Certificate " + caName + " is installed";
                    AuditLogger.getInstance().onFlagCleared(5, true, logMsg);
                }
            }
        } catch (CertInstallException ex) {
            logger.log(ReportLogger.warningLevel, CertificateInstaller.class, "Can't install Ca certs", ex);
        }
    }

    /**
     * True only on API level 30, with a non-null device mode and a direct boot profile that names
     * "TimaKeyStore" (in any case) as the provider; every other case returns false.
     */
    private boolean isTimaUpgradeRequired(String deviceMode){
        if (DeviceInfo.getSdkVersion() == 30 && deviceMode != null) {
            DirectBootProfile p = (DirectBootProfile) db.getFirstProfile(DbEnum.DIRECT_BOOT_DATA);
            if(p != null && p.getSecureStorageProviderName() != null) {
                return p.getSecureStorageProviderName().equalsIgnoreCase("TimaKeyStore");
            } else {
                return false;
            }
        } else {
            logger.log(ReportLogger.infoLevel, CertificateInstaller.class, "SecureStorage doesn't need to be upgraded. Android OS Version = " + Build.VERSION.SDK_INT);
            return false;
        }
    }

    /**
     * A null device mode refuses the upgrade. With a saved provider name, only "DB" (in any case)
     * allows it; with no profile or no name, only unmanaged devices qualify.
     */
    private boolean canUpgradeSecureStorage(String deviceMode) {
        if (deviceMode == null) {
            logger.log(ReportLogger.infoLevel, CertificateInstaller.class, "SecureStorage cannot be upgraded. Android OS Version = " + Build.VERSION.SDK_INT);
            return false;

        }

        DirectBootProfile p = (DirectBootProfile) db.getFirstProfile(DbEnum.DIRECT_BOOT_DATA);
        if (p != null && p.getSecureStorageProviderName() != null) {
            return p.getSecureStorageProviderName().equalsIgnoreCase("DB");
        } else {
            return !ManagementModes.isManagedDevice(deviceMode);
        }
    }

    /**
     * Removes all CA, user and credential certificate profiles. Each step has its own try, so a
     * failure is logged and the next step still runs. The credential step also deletes every smart
     * credential.
     */
    public void removeLegacyCertificates() {
        try {
            installCaCerts(false);
        } catch (CertInstallException | RuntimeException e) {
            logger.log(ReportLogger.warningLevel, CertificateInstaller.class, "Couldn't remove BES-NG CA certificates", e);
        }

        try {
            uninstallUserCertificates(false);
        } catch (CertInstallException | RuntimeException e) {
            logger.log(ReportLogger.warningLevel, CertificateInstaller.class, "Couldn't remove USER certificates", e);
        }

        try {
            installCredentialCerts(false);
        } catch (CertInstallException | RuntimeException e) {
            logger.log(ReportLogger.warningLevel, CertificateInstaller.class, "Couldn't remove certificate credential profiles", e);
        }
    }

    /**
     * Moves the credential store to the "AndroidKeyStore" provider when canUpgradeSecureStorage
     * allows it. The old store is captured before resetCertificateManager, the new provider name
     * is saved, and the store fetched afterwards receives the old store's contents. On
     * CertInstallException the name is set back to "DB" and the manager is reset again.
     */
    public void upgradeSecureStorage() {
        String deviceMode = db.getDeviceMode();
        if (canUpgradeSecureStorage(deviceMode)) {
            DirectBootProfile p = (DirectBootProfile) db.getProfileByType(DbEnum.DIRECT_BOOT_DATA);
            CredentialStore oldStore = null, newStore;
            try {
                oldStore = platformManager.getCredentialStore();

                // The reset happens before the new provider name is saved; the store is fetched
                // only after the save.
                platformManager.resetCertificateManager();

                p.setSecureStorageProviderName("AndroidKeyStore");
                db.saveProfile(p);

                newStore = platformManager.getCredentialStore();
                newStore.saveKeyStore(oldStore.getKeyStore());
                newStore.loadKeyStore(oldStore.exportKeyStore());
                logger.log(ReportLogger.infoLevel, CertificateInstaller.class, "Upgraded secure storage to " + newStore.getStoreName() );
            } catch (CertInstallException e) {
                logger.log(ReportLogger.errorLevel, CertificateInstaller.class, "Upgrade secure storage failed.", e);
                // Restores the previous provider name and resets the manager again, so later calls
                // see that provider.
                p.setSecureStorageProviderName("DB");
                db.saveProfile(p);
                platformManager.resetCertificateManager();
            }

        }
    }

    /**
     * Pairs every saved credential profile with the activation statuses reported by
     * SmartCredentialManager, and credentialsSink builds the resulting list.
     */
    public ArrayList<SmartCredentialData> getSmartCredentials() {
        final List<CertProfile> profiles = db.getProfiles(DbEnum.CREDENTIAL_CERT);
        final Map<String, Pair<Boolean, String>> activationStatuses = SmartCredentialManager.getInstance().getActivationStatuses();
        return credentialsSink.buildSmartCredentials(profiles, activationStatuses);
    }

    /**
     * Activates or updates a smart credential for a group and imports it into the group's enrolled
     * profiles. A missing credential id is resolved from the name, and a missing description falls
     * back to the first profile's URL. After the import, listeners get the cert names of profiles
     * that ended INSTALLED. InvalidCertificateException escapes unwrapped, the other checked
     * failures are wrapped in RuntimeException, and the registration password is wiped in every
     * case.
     */
    public void importSmartCredential(String groupName, SmartCredentialParameter param) {
        try {
            if (TextUtils.isEmpty(groupName)) {
                // Thrown outside the catches below, so it reaches the caller as it is; the finally
                // block still wipes the password.
                throw new IllegalArgumentException("Smart credential group name is null");
            }

            String credentialId = param.getCredentialId();
            String description = param.getDescription();
            String passwordId = param.getName();
            SecureCharValue password = param.getRegistrationPassword();
            String fcmRegId = getFcmRegistrationId();

            List<CertProfile> matchGroupName = credentialsSink.filterEnrolledProfiles(groupName, db.getProfiles(DbEnum.CREDENTIAL_CERT));
            if (matchGroupName.isEmpty()) {
                throw new IllegalArgumentException("Smart credential group name is not found for " + groupName);
            }

            if (TextUtils.isEmpty(description)) {
                description = matchGroupName.get(0).getSmartCredentialUrl();
            }

            if (TextUtils.isEmpty(credentialId)) {
                credentialId = SmartCredentialManager.getInstance().getCredentialIdByName(passwordId);
            }

            // Decided before any call, so an id that SmartCredentialManager does not know is
            // activated and a known one is updated.
            boolean newCredential = !SmartCredentialManager.getInstance().hasSmartCredential(credentialId);

            // Set before validate, so the check sees the device id.
            param.setDeviceId(fcmRegId);
            param.validate();

            if (!newCredential) {
                SmartCredentialManager.getInstance().updateCredential(credentialId, passwordId, description,
                        password, fcmRegId);
            } else {
                if (SmartCredentialManager.getInstance().activateCredential(credentialId, passwordId,
                        description, password, fcmRegId)) {
                    // Only a successful activation of a new credential clears the password notice;
                    // updates leave it in place.
                    notifier.onCertInstallPasswordCleared();
                }
            }

            // Below Android 10, a store that is not ready throws here, after the credential has
            // been activated, and nothing is imported.
            checkCertificateStoreReady();
            importSmartCredentialList(credentialId, passwordId, matchGroupName);

            Set<String> uidsChanged = new HashSet<>();
            for (CertProfile smartCardProfile : matchGroupName) {
                if (smartCardProfile.getInstallStatus() == CertProfile.CertificateInstallStatus.INSTALLED) {
                    uidsChanged.add(smartCardProfile.getCertName());
                }
            }
            notifyCertificateSetChanged(uidsChanged);

        } catch (InvalidCertificateException e) {
            // The explicit type argument makes the compiler treat the checked exception as
            // unchecked. sneakyThrow always throws, so the outer throw never executes.
            throw CertificateInstaller.<RuntimeException>sneakyThrow(e);
        } catch (SmartCredentialImportException | GeneralSecurityException | CertInstallException e) {
            throw new RuntimeException("Importing smart credential fails", e);
        } finally {
            // Runs even when validation or the import throws; the null checks also cover a null
            // param.
            if (param != null && param.getRegistrationPassword() != null)
                param.getRegistrationPassword().wipe();
        }
    }

    /**
     * Deletes a smart credential and resets the ENTRUST profiles that used it, matching the name
     * while ignoring case. Each such profile is removed from the native key store when it is
     * flagged and the mode qualifies. It then loses its smart credential name and is saved as
     * NOT_INSTALLED rather than deleted. When activationApi reports activation, its SDK import is
     * undone, and failures there are only logged.
     */
    public void removeSmartCredential(String credentialId) throws CertInstallException {
        String deviceMode = db.getDeviceMode();
        List<CertProfile> profiles = db.getProfiles(DbEnum.CREDENTIAL_CERT);
        boolean installOnKeyStore = (ManagementModes.isKnoxSpace(deviceMode) || ManagementModes.isAfwManaged(deviceMode));

        // Deleted before the profiles are changed, so a failure while updating profiles leaves the
        // credential already gone.
        SmartCredentialManager.getInstance().deleteCredential(credentialId);
        for (CertProfile profile : profiles) {
            if (profile.getCertificateProviderType() == CertProfile.CertificateProviderType.ENTRUST) {
                if (credentialId.equalsIgnoreCase(profile.getSmartCredentialName())) {
                    // The keys are removed only in the modes where importSmartCredentialList
                    // copies them into the native key store.
                    if (installOnKeyStore && profile.requireApplyIntoNativeKeyStore()) {
                        platformManager.getCredentialStore().removeCertificate(profile.getCertName());
                    }
                    profile.setSmartCredentialName(null);
                    profile.setInstallStatus(CertProfile.CertificateInstallStatus.NOT_INSTALLED);
                    db.saveProfile(profile);
                    if (activationApi.isActivated()) {
                        try {
                            logger.log(ReportLogger.debugLevel, CertificateInstaller.class, "Calling undo Import for " + profile.getProfileName());
                            Credential.undoImport(profile.getProfileName());
                        } catch (CredentialException e) {
                            logger.log(ReportLogger.warningLevel, CertificateInstaller.class, "Failed to remove smart credential from dynamics: " + e.getMessage());
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads the smart credential id, name, password and URL from the launch intent and passes them
     * to importSmartCredential. The finally block wipes the registration id even if parsing or the
     * import fails.
     */
    public void importFromLaunchIntent(String groupName, Intent intent, SecureCharValue fcmRegId)
            throws InvalidParameterException2, InvalidPasswordException {
        try {
            Map<String, Object> loginParams = SmartCredentialManager.getInstance().parseLaunchParams(intent, fcmRegId);

            String credId = (String) loginParams.get("smart.credential.id");
            String credDesc = (String) loginParams.get("smart.credential.name");
            SecureCharValue pass = (SecureCharValue) loginParams.get("smart.credential.pass");
            String regUrl = (String) loginParams.get("smart.credential.url");

            importSmartCredential(groupName, new SmartCredentialParameter(credId, credDesc, pass, regUrl));
        } finally {
            if (fcmRegId != null)
                fcmRegId.wipe();
        }
    }

    /**
     * Applies a certificate payload and returns whether anything changed, together with the last
     * install message. A null or empty payload removes every CA and user profile. Otherwise,
     * profiles missing from the payload are removed, and each certificate whose signature is not
     * yet stored is reinstalled into the CA_CERT or USER_CERT table according to its type. Any
     * change restarts the install nag poll.
     */
    public Pair<Boolean, String> processCertificates(Certificates certificates, String installedSignature) throws CertInstallException {
        boolean hasInstalledCerts = false;
        String lastErrorMessage = null;
        if (certificates == null || certificates.getCertificate().isEmpty()) {
            boolean hasInstalledCaCerts = installCaCerts(true);
            boolean hasInstalledUserCerts = uninstallUserCertificates(true);
            // Both values are already computed, so | behaves the same as || here.
            hasInstalledCerts = (hasInstalledCaCerts | hasInstalledUserCerts);
        } else {
            try {
                hasInstalledCerts = installCertificateEntries(certificates);
                Set<String> uidsChanged = new HashSet<>();
                for (Certificate cert : certificates.getCertificate()) {
                    String caName = cert.getCertificateId();
                    String caSignature = cert.getSignature();
                    // Example: with an empty installedSignature every certificate in the payload
                    // is reinstalled; otherwise only those whose stored signature does not match.
                    if (TextUtils.isEmpty(installedSignature) || !ConfigSignatureType.CERTIFICATE.isMatch(caSignature, caName)) {
                        // The re-enrolment flag comes from the MISC_DATA profile and is read again
                        // for each certificate that needs installing.
                        MiscDataProfile miscData = (MiscDataProfile) db.getProfileByType(DbEnum.MISC_DATA);
                        final CertType certType = CertEnumeration.valueOfType(cert.getType()).getCertType();
                        if (miscData.getReenrolRetrieveConfig()) {
                            // On re-enrolment, skip certificates whose signature is already known
                            if (certType == CertType.CA && ConfigSignatureType.CA_PROFILE.getSignature(caName) != null) {
                                ConfigSignatureType.CA_PROFILE.remove(caName);
                                continue;
                            } else if (ConfigSignatureType.CERTIFICATE.getSignature(caName) != null) {
                                continue;
                            }
                        }

                        // Overwritten for each certificate, so only the last install's message
                        // survives, and a successful last install resets it to null.
                        lastErrorMessage = installCaCertificate(caName, caSignature, certType == CertType.CA ? DbEnum.CA_CERT : DbEnum.USER_CERT, certType, cert.getData());
                        uidsChanged.add(caName);
                        String logResponse = "Certificate " + caName + " is installed";
                        AuditLogger.getInstance().onFlagCleared(5, true, logResponse);
                        hasInstalledCerts = true;
                    }
                }
                if (!uidsChanged.isEmpty()) {
                    notifyCertificateSetChanged(uidsChanged);
                }
            } catch (NullPointerException e) {
                lastErrorMessage = errorMessageOr(e, "NullPointerException error while handling certificates");
            }
        }
        if (hasInstalledCerts) {
            // Cancelling first restarts the nag poll's delay of 3000 each time certificates
            // change.
            scheduler.cancelPoll(JobType.CERT_INSTALL_NAG_POLL);
            scheduler.schedulePollIn(JobType.CERT_INSTALL_NAG_POLL, 3000L);
        }
        return new Pair<>(hasInstalledCerts, lastErrorMessage);
    }

    /**
     * Reads the installed CA certificates before the credential store is reset, then installs each
     * one again; the profiles themselves are not rewritten. A ServiceException becomes a
     * RuntimeException.
     */
    public void reinstallCaCertificates() {
        try {
            List<CertificateConfig> caCertificates = getInstalledCaCertificates();
            platformManager.getCredentialStore().reset();
            for (CertificateConfig caCertificate : caCertificates) {
                installUserCertificate(caCertificate);
            }
        } catch (ServiceException e) {
            throw new RuntimeException("Cannot uninstall all custom user CA certificates from the profile", e);
        }
    }

    /**
     * Any SDK profile state other than None or Deleted counts as active.
     */
    protected boolean isCredentialsProfileActive(CredentialsProfile credProfile) {
        CredentialsProfile.State state = credProfile.getState();
        return (CredentialsProfile.State.GDCredentialsProfileStateNone != state &&
                (CredentialsProfile.State.GDCredentialsProfileStateDeleted != state));
    }

    /**
     * Retries pending CA, user and credential profiles in that order, collecting the native ids
     * that installed. A GenericKioskException stops the remaining types, but ids installed before
     * it are still reported to listeners, and the pending notice is cleared if anything installed.
     */
    public void processPendingInstalls() throws CertInstallException {
        Set<String> updated = new HashSet<>();
        boolean successInstalls = false;

        final DbEnum[] types = {DbEnum.CA_CERT, DbEnum.USER_CERT, DbEnum.CREDENTIAL_CERT};
        for (DbEnum type : types) {
            List<String> uids;
            try {
                uids = installPendingProfiles(type);
                successInstalls |= !uids.isEmpty();
                if (!uids.isEmpty()) {
                    updated.addAll(uids);
                }
            } catch (GenericKioskException e) {
                logger.logException(e);
                break;
            }
        }

        if (!updated.isEmpty()) {
            notifyCertificateSetChanged(updated);
        }

        if (successInstalls) {
            notifier.clearPendingCertificateNotice();
        }
    }

    /**
     * Compares the second field (the SDK level) of both triples as integers, reading 0 when
     * unparsable. For example "29" and "30" log "29 to 30" and trigger reconfiguration, while two
     * unparsable values both read 0 and nothing happens. On a change, signatures are cleared before
     * reconciliation is queued.
     */
    public void performOsUpgradeTasks(StringTriple lastCertData, StringTriple certData) {
        logger.log(ReportLogger.infoLevel, CertificateInstaller.class, "Performing required certificate tasks after OS upgrade.");
        int oldVer = ConfigUtils.parseIntOrDefault(lastCertData.getSecond(), 0);
        int newVer = ConfigUtils.parseIntOrDefault(certData.getSecond(), 0);
        if (oldVer != newVer) {
            String version = oldVer + " to " + newVer;
            logger.log(ReportLogger.infoLevel, CertificateInstaller.class, version + " OS upgrade detected. All certificates will be reconfigured.");
            db.clearCertificateSignatures();
            JobRequest request = new JobRequest(JobType.SCEP_RECONCILIATION);
            request.putExtra("TRIGGER", ReconcileTrigger.OS_UPGRADE_TRIGGER);
            scheduler.scheduleJob(request);
            // Runs only after an SDK level change. The migration itself also requires API level 30
            // and a stored "TimaKeyStore" provider.
            upgradeSecureStorageToTima();
        }
    }

    public void registerCertificateListener() {
        // isCaStoreReady is evaluated once here, so the callback keeps the value from registration
        // time.
        SmartCredentialManager.getInstance().setCommCallback(new HttpCommCallback(configStore, isCaStoreReady(), platformManager));
    }

    /**
     * Offers the user-supplied passwords to the pending profiles of every certificate table,
     * sharing one KeyStoreUtils for the PKCS#12 checks.
     */
    public void installCertificateCredentials(ArrayList<CertificateWithPasswordStateDate> certsData)
            throws CertInstallException {
        final DbEnum[] types = {DbEnum.CA_CERT, DbEnum.USER_CERT, DbEnum.CREDENTIAL_CERT};
        KeyStoreUtils keyStoreUtils = new KeyStoreUtils();
        for (DbEnum type : types) {
            final List<CertProfile> conCertProfiles = db.getProfiles(type);
            // Tables with no profiles are skipped.
            if (conCertProfiles != null && !conCertProfiles.isEmpty())
                installCredentialProfiles(certsData, keyStoreUtils, conCertProfiles);
        }
    }

    /**
     * Migrates the credential store on API level 30 from the "TimaKeyStore" provider to
     * "AndroidKeyStore". The old store is captured first. The new name is then saved, the manager
     * reset and the storage layer initialised before the new store is fetched. Secrets under four
     * fixed aliases, and the entries for every CA profile name and every user and credential cert
     * name, are copied, and only then deleted from the old store. On failure the old provider name
     * is restored and the manager reset.
     */
    public void upgradeSecureStorageToTima() {
        String deviceMode = db.getDeviceMode();
        if (isTimaUpgradeRequired(deviceMode)) {
            DirectBootProfile p = (DirectBootProfile) db.getProfileByType(DbEnum.DIRECT_BOOT_DATA);
            CredentialStore oldStore, newStore;
            try {
                oldStore = platformManager.getCredentialStore();
                p.setSecureStorageProviderName("AndroidKeyStore");
                db.saveProfile(p);

                platformManager.resetCertificateManager();
                // initialize can throw StorageInitException, which the catch below handles in the
                // same way as a store failure.
                taskRunner.initialize();

                newStore = platformManager.getCredentialStore();
                // Recovering all password from oldStore
                Set<String> aliases = new HashSet<>();
                aliases.add("secSamsung");
                aliases.add("Bb2faOTPTokenSeed");
                aliases.add("device.password.token");
                aliases.add("workspace.password.token");
                for (String alias : aliases) {
                    try {
                        SecureCharValue password = oldStore.getPassword(alias);
                        // Null secrets and secrets with null bytes are skipped; a ServiceException
                        // is logged as an alias with no secret and the loop goes on.
                        if (password != null && password.getUtf8Bytes() != null) {
                            newStore.setPassword(alias, password);
                        }
                    } catch (ServiceException e) {
                        logger.log(ReportLogger.infoLevel, CertificateInstaller.class, "The non-exist secret key is not needed to move for alias " + alias);
                    }
                }

                // Recover aliases from profiles
                Set<String> entryAliases = new HashSet<>();
                List<CaProfile> caProfileList = db.getProfiles(DbEnum.CA_PROFILE);
                DbEnum[] dbTypes = new DbEnum[]{DbEnum.USER_CERT, DbEnum.CREDENTIAL_CERT};
                for (CaProfile profile : caProfileList) {
                    entryAliases.add(profile.getProfileName());
                }
                for (DbEnum dbType : dbTypes) {
                    List<CertProfile> certProfileList = db.getProfiles(dbType);
                    for (CertProfile profile : certProfileList) {
                        entryAliases.add(profile.getCertName());
                    }
                }

                // Copy the entries
                for (String alias : entryAliases) {
                    // Every entry under an alias is copied, so an alias that holds several entries
                    // moves completely.
                    List<CertificateConfig> entries = oldStore.getEntryList(alias);
                    for (CertificateConfig entry : entries) {
                        newStore.setEntry(entry);
                    }
                }

                // Cleaning the entries from oldStore
                oldStore.deleteAliases(aliases);
                oldStore.deleteAliases(entryAliases);
                logger.log(ReportLogger.infoLevel, CertificateInstaller.class, "Upgraded secure storage to " + newStore.getStoreName());
            } catch (CertInstallException | StorageInitException e) {
                logger.log(ReportLogger.errorLevel, CertificateInstaller.class, "Upgrade secure storage failed.", e);
                // Only the provider name and the manager are rolled back; anything already copied
                // into the new store stays there.
                p.setSecureStorageProviderName("TimaKeyStore");
                db.saveProfile(p);
                platformManager.resetCertificateManager();
            }
        }
    }

    /**
     * Decides which notification pending profiles need, and returns whether any exist. If some ids
     * need a user password, a password request is sent; otherwise a notification carrying a
     * PendingIntent for CERTS_INSTALL_JOB is shown. A store that is not ready leads to the
     * workspace password notification, and with nothing pending the notice is cleared.
     */
    public boolean processPendingCertificates() throws CertInstallException {
        boolean hasPending = hasPendingProfiles();
        if (hasPending) {
            try {
                // throws PasswordRequiredException when the certificate store is not ready yet
                checkCertificateStoreReady();
                notifier.clearPendingCertificateNotice();

                // getPendingCertificateIds also marks broken pending profiles INVALID as it scans.
                Set<String> uidSet = getPendingCertificateIds();
                if (uidSet != null && uidSet.size() > 0) {
                    notifier.onCertInstallPassword();
                    logger.log(ReportLogger.infoLevel, CertificateInstaller.class,
                            "Sent notification for pending certificates password");
                } else {
                    JobRequest request = new JobRequest(JobType.CERTS_INSTALL_JOB);
                    PendingIntent pendingIntent = scheduler.buildPendingIntent(request);
                    notifier.onCertInstallNotification(pendingIntent);
                    logger.log(ReportLogger.infoLevel, CertificateInstaller.class,
                            "Sent notification for pending certificates installation");
                }
            } catch (PasswordRequiredException e) {
                notifier.onPasswordForCertInstall();
                logger.log(ReportLogger.infoLevel, CertificateInstaller.class,
                        "Sent notification for workspace password needed for pending certificate installation");
            }
        } else {
            notifier.clearPendingCertificateNotice();
        }
        return hasPending;
    }

    /**
     * Applies the credential profiles from a payload and returns whether anything changed,
     * together with the last error message. A null or empty payload removes all credential
     * profiles and smart credentials. Otherwise stale entries are removed, and each profile whose
     * signature is not stored is applied. ENTRUST profiles go through applyCredentialProfile; the
     * others are replaced and installed from inline data or from the server. After a change,
     * pending installs run at once when isDeferred is set; otherwise the nag poll restarts.
     */
    public Pair<Boolean, String> processCredentialProfiles(CertificateCredentialProfiles profiles, boolean isDeferred) throws CertInstallException {
        boolean hasInstalledCerts = false;
        String lastErrorMessage = null;

        if (profiles == null || profiles.getCertificateProfile().isEmpty()) {
            hasInstalledCerts = installCredentialCerts(true);
        } else {
            try {
                //Remove any stale profiles
                hasInstalledCerts = removeStaleCredentialProfiles(profiles);

                for (CertificateCredentialProfile certProfile : profiles.getCertificateProfile()) {
                    String certProfileId = certProfile.getId();
                    String signature = certProfile.getSignature();
                    // A null id is skipped; a matching stored signature means this profile was
                    // applied before.
                    if (certProfileId != null && !ConfigSignatureType.CREDENTIALCERT_PROFILE.isMatch(signature, certProfileId)) {
                        CertProfile savedProfile = (CertProfile) db.findProfile(certProfileId, DbEnum.CREDENTIAL_CERT);
                        String certProfileName = certProfile.getName();
                        CertificateCredentialList data = certProfile.getData();
                        // These defaults apply when the profile has no properties or lacks the
                        // item; when an item id repeats, its last value wins.
                        boolean isTunnelCertificate = false;
                        String logMsg = null;
                        String certType = null;
                        CertProfile.CertificateProviderType providerType = CertProfile.CertificateProviderType.DEFAULT;
                        boolean isHideCertFromUser = false;
                        if (certProfile.getProperties() != null) {
                            for (ConfigItem item : certProfile.getProperties().getItem()) {
                                // Item ids are compared exactly, and unknown ids are ignored.
                                if (item.getItemId().equals("certificate.uploadedByUser")) {
                                    isTunnelCertificate = Boolean.parseBoolean(BDMIUtils.getItemValueString(item));
                                } else if (item.getItemId().equals("certProviderType")) {
                                    providerType = CertProfile.CertificateProviderType.fromValue(BDMIUtils.getItemValueString(item));
                                } else if (item.getItemId().equals("certProviderData")) {
                                    certType = getCertTypeItem(item);
                                } else if (item.getItemId().equals("hideCertFromUser")) {
                                    isHideCertFromUser = Boolean.parseBoolean(BDMIUtils.getItemValueString(item));
                                }
                            }
                        }

                        if (providerType == CertProfile.CertificateProviderType.ENTRUST) {
                            if (TextUtils.isEmpty(certType)) {
                                // errorMessageOr returns the exception's own non-empty message,
                                // "Missing cert type value". The profile is skipped and not saved.
                                lastErrorMessage = errorMessageOr(new InvalidParameterException2("Missing cert type value"),
                                        "Entrust cert type is missing from entrust cert provider");
                                continue;
                            }
                            // ENTRUST profiles set neither hasInstalledCerts nor lastErrorMessage.
                            applyCredentialProfile(certProfile, savedProfile);
                        } else {
                            // Both branches delete the old profile and recreate it with the new
                            // signature; they differ only in where the certificate data comes
                            // from.
                            if (data != null) {
                                uninstallProfile(savedProfile, CertType.USER, ConfigSignatureType.CREDENTIALCERT_PROFILE);
                                // uninstallProfile has just deleted the row, so the recreated
                                // profile starts with no status or cache.
                                savedProfile = (CertProfile) db.getOrCreateProfile(certProfileId, DbEnum.CREDENTIAL_CERT);
                                savedProfile.setSignature(signature);
                                savedProfile.setHideCertFromUser(isHideCertFromUser);
                                logMsg = installCredentialFromData(savedProfile, certProfileName, data, isTunnelCertificate);
                            } else {
                                uninstallProfile(savedProfile, CertType.USER, ConfigSignatureType.CREDENTIALCERT_PROFILE);
                                savedProfile = (CertProfile) db.getOrCreateProfile(certProfileId, DbEnum.CREDENTIAL_CERT);
                                savedProfile.setSignature(signature);
                                savedProfile.setHideCertFromUser(isHideCertFromUser);
                                logMsg = installCredentialFromServer(certProfileId, savedProfile, certProfileName, isTunnelCertificate);
                            }
                            // Set for every non-ENTRUST profile handled, even when the install
                            // failed or is pending, so the follow-up below runs.
                            hasInstalledCerts = true;
                            lastErrorMessage = logMsg;
                        }
                    }
                }
            } catch (NullPointerException e) {
                lastErrorMessage = errorMessageOr(e, "NullPointerException error while processing certificate credential profiles");
            }
        }
        if (hasInstalledCerts) {
            if (isDeferred) {
                // Deferred callers retry pending installs at once instead of scheduling the nag
                // poll.
                processPendingInstalls();
            } else {
                scheduler.cancelPoll(JobType.CERT_INSTALL_NAG_POLL);
                scheduler.schedulePollIn(JobType.CERT_INSTALL_NAG_POLL, 3000L);
            }
        }
        return new Pair<>(hasInstalledCerts, lastErrorMessage);
    }

    /**
     * Takes the union over the CA, user and credential tables; the set removes duplicate ids.
     */
    public Set<String> getPendingCertificateIds() throws CertInstallException {
        final Set<String> uidSet = new HashSet<>();
        final DbEnum[] types = {DbEnum.CA_CERT, DbEnum.USER_CERT, DbEnum.CREDENTIAL_CERT};

        for (DbEnum type : types) {
            final List<String> uids = findProfilesNeedingPassword(type);
            uidSet.addAll(uids);
        }
        return uidSet;
    }

    public boolean isCaStoreReady() {
        return caCertificateManager.usesAndroidKeyStore();
    }

    /** Installs CA certificates asynchronously */
    public void installCaCertificatesAsync(Certificates certificates, String installedSignature) {
        // Hands platformManager a key store backend from taskRunner, and platformManager runs the
        // install with it. installCaCertificates logs CertInstallException itself instead of
        // passing it on.
        platformManager.runWithInstallerCertificateManager(taskRunner.createAndroidKeyStoreBackend(), (v) -> {
            installCaCertificates(certificates, installedSignature, v);
        });
    }

    /**
     * Reads the cached PEM as a CA entry keyed by the profile name.
     */
    public String getProfileCertificate(CertProfile profile) throws CertInstallException {
        return caCertificateManager.getCaCertificate(profile, true, profile.getProfileName());
    }

    /**
     * Reacts to a credentials SDK change for the profile named in the intent. A NOT_INSTALLED
     * profile asks for the smart credential list. Otherwise every enrolled profile of its group is
     * exported again, the last one with importAfterAuth set. Any failure asks for the list with an
     * error code: CERTIFICATE_EXPIRED for an expired certificate, IMPORT_ERROR for anything else.
     */
    public Bundle handleCredentialChange(Intent intent) {
        int error = 0;
        logger.log(ReportLogger.debugLevel, CertificateInstaller.class, "Handling GD SDK credential change event: " + CredentialsProfile.getId(intent));
        CertProfile cert = (CertProfile)db.findProfile(CredentialsProfile.getId(intent), DbEnum.CREDENTIAL_CERT);
        Bundle bundle = new Bundle();
        // An unknown id returns an empty bundle without either key.
        if (cert != null) {
            boolean showImportActivity = false;
            if (cert.getInstallStatus() == CertProfile.CertificateInstallStatus.NOT_INSTALLED) {
                logger.log(ReportLogger.debugLevel, CertificateInstaller.class, "Could not export Good credentials. Credentials profile is not installed.");
                showImportActivity = true;
            } else {
                try {
                    final List<CertProfile> profiles = credentialsSink.filterEnrolledProfiles(cert.getSmartCredentialGroupName(), db.getProfiles(DbEnum.CREDENTIAL_CERT));
                    // Counts the same way as importSmartCredentialList, so only the last export
                    // passes true.
                    for (int i = 0, exportAfterAuth = 1; i < profiles.size(); i++) {
                        CertProfile profile = profiles.get(i);
                        exportCredentialProfile(profile, exportAfterAuth++ == profiles.size());
                    }
                } catch (Exception e) {
                    error = SmartCredentialListActivity.ImportErrorType.IMPORT_ERROR.getError();
                    String logMsg = "Could not export PKCS12 to GD SDK when handling credential change event. ";
                    // Only a CertificateExpiredException thrown directly is recognised; a wrapped
                    // one keeps IMPORT_ERROR.
                    if (e instanceof CertificateExpiredException) {
                        logMsg += "User certificate expired. ";
                        error = SmartCredentialListActivity.ImportErrorType.CERTIFICATE_EXPIRED.getError();
                    }
                    logger.log(ReportLogger.warningLevel, CertificateInstaller.class, logMsg + CredentialsProfile.getId(intent) + ": " + e);
                    showImportActivity = true;
                }
            }
            bundle.putBoolean("show.smart.credentials.list.activity", showImportActivity);
            bundle.putInt("credential_import_error_extra", error);
        }
        return bundle;
    }

    /**
     * Installs into the current credential store; a failure propagates before the platform data is
     * touched. In AFW-managed mode the first success sets the user-certificate-installed flag.
     */
    public void installUserCertificate(CertificateConfig c) throws CertInstallException {
        platformManager.getCredentialStore().installCertificate(c);

        // set installed state to cache only when the certificate is installed successfully
        PlatformDataProfile pdp = db.getPlatformData();
        boolean installedState;
        installedState = pdp.getUserCertificateInstalled();
        String deviceMode = db.getDeviceMode();
        boolean is_knoxdo = ManagementModes.isAfwManaged(deviceMode);
        // Saved only when the mode is AFW-managed and the flag is not yet set, so later installs
        // skip the write.
        if ((is_knoxdo) && (!installedState)) {
            pdp.setUserCertificateInstalled(true);
            db.saveProfile(pdp);
        }
    }

    /**
     * Imports an already known smart credential into the group's enrolled profiles. Unlike
     * importSmartCredential, it skips the store readiness check and the listener notification.
     * Failures become RuntimeException.
     */
    public void importSmartCredentialCerts(String groupName, String smartCredentialName, String credentialAlias) {
        List<CertProfile> matchGroupName = credentialsSink.filterEnrolledProfiles(groupName, db.getProfiles(DbEnum.CREDENTIAL_CERT));
        try {
            importSmartCredentialList(credentialAlias, smartCredentialName, matchGroupName);
        } catch (GeneralSecurityException | SmartCredentialImportException e) {
            throw new RuntimeException("Importing smart credential certificates failed", e);
        }
    }

    /** Rethrows the given exception without wrapping it */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is unchecked because of type erasure, so the original exception is thrown
        // unchanged while callers declare only T.
        throw (T) thrown;
    }
}
