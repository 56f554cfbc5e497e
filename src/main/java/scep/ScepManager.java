/*
 * Keeps the device's SCEP-enrolled certificates in step with CA profiles pushed from the
 * management server. applyCaProfiles saves each new or changed profile, enrolls it at once and
 * notifies the listeners. It then either reconciles directly or schedules a reconciliation job,
 * and finally deletes stored profiles missing from the push. reconcile walks every stored profile
 * and enrolls again the ones that are unenrolled, due for renewal or forced by the trigger.
 * Enrollment generates a key pair, resolves the SCEP URL, enrolls through ScepService, installs
 * the chain as a user certificate and persists the profile state; the fixed Cirrus profile also
 * gets access granted to the collected container applications.
 */
package scep;

import app.jobs.JobScheduler;
import app.jobs.JobType;

import android.net.Uri;
import android.text.TextUtils;

import app.device2.CertificateConfig;
import app.device2.NetworkException;
import device.ProfileValidator;
import app.device2.ServiceException;
import app.exceptions.DeviceException;
import device.ValidationException;

import com.garrobex.android.scep.ScepException;
import com.garrobex.android.scep.ScepProfile;
import com.garrobex.android.scep.ScepResult;
import com.garrobex.android.scep.ScepResultCode;
import com.garrobex.android.scep.ScepService;
import com.garrobex.ema.service.core.clientfactory.MDMInterfaceFactory;
import com.garrobex.ema.service.core.config.ConfigSignatureType;
import com.garrobex.ema.service.persistence.CaProfile;
import com.garrobex.ema.service.persistence.Profile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.ema.service.platform.common.applications.ApplicationManager;
import com.garrobex.ema.service.platform.common.certificate.CredentialStore;
import com.garrobex.emalib.util.BDMIUtils;
import com.garrobex.emalib.util.CertType;
import com.garrobex.emalib.util.CryptoHelper;
import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.RequestException;
import com.brarovia.mdm.v1.dto.CaProfiles;
import com.brarovia.mdm.v1.dto.ConfigGroup;

import notifications.NotificationHelper;

import app.credentials.CertAccessManager;
import app.credentials.CertificateInstaller;
import app.credentials.CertificateSetListener;

import activation.VpnProfileManager;

import app.proxy.TransportException;

import certstore.CertStoreException;
import errors.PasswordRequiredException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import logging.ReportLogger;

public class ScepManager {

    private static final ReportLogger logger = ReportLogger.getInstance();

    protected final PlatformManager platformManager;
    private final CertificateInstaller certificateStore;
    private final Db database;
    private final JobScheduler scheduler;
    private final CertAccessManager accessManager;
    private final MDMInterfaceFactory mdmFactory;
    /**
     * Each listener receives the set of profile names whose certificate was enrolled, in one call
     * per applyCaProfiles or reconcile pass that enrolled at least one.
     */
    private final CertificateSetListener[] listeners;
    private final NotificationHelper notifier;
    private final VpnProfileManager vpnManager;

    /**
     * Built once in the constructor and used to parse each DER-encoded certificate of an
     * enrollment result.
     */
    private CertificateFactory certificateFactory;

    /**
     * Endpoint and certificate alias used when granting or revoking an application's access to a
     * certificate; cirrusTarget returns a new instance on every call, so changing one instance's
     * public fields affects no other caller.
     */
    public static class ServiceTarget {
        public String host;
        public int port;
        public String profileName;

        ServiceTarget(String host, int port, String profileName) {
            this.host = host;
            this.port = port;
            this.profileName = profileName;
        }
    }

    public ScepManager(Db database, CertificateInstaller certificateStore, CertAccessManager accessManager,
                       PlatformManager platformManager, MDMInterfaceFactory mdmFactory, JobScheduler scheduler,
                       VpnProfileManager vpnManager,
                       CertificateSetListener[] listeners, NotificationHelper notifier) {
        this.database = database;
        this.certificateStore = certificateStore;
        this.accessManager = accessManager;
        this.platformManager = platformManager;
        this.vpnManager = vpnManager;
        this.mdmFactory = mdmFactory;
        this.scheduler = scheduler;
        this.listeners = listeners;
        this.notifier = notifier;
        // If no X.509 factory is available the failure is only logged and construction still
        // completes.
        try {
            certificateFactory = CertificateFactory.getInstance("X.509");
        } catch (CertificateException e) {
            logger.log(ReportLogger.errorLevel, getClass(), "Unable to get the X.509 certificate instance");
        }
    }

    /**
     * Prefers a URI written into the profile itself; only when it is null or empty is the server
     * queried, which yields null on a request failure, and enroll2 turns that null into a
     * missing-dependency error.
     */
    private String resolveScepUrl(ScepProfile profile) {
        String scepUri = profile.getUri();
        if (!TextUtils.isEmpty(scepUri)) {
            logger.log(ReportLogger.debugLevel, getClass(), "Found the scep Uri in profile, " + scepUri);
            return scepUri;
        }
        logger.log(ReportLogger.debugLevel, getClass(), "Getting the Scep service url from server.");
        return fetchScepUrlFromServer(profile.getScepProfileName());
    }

    /**
     * Decompose the certificate chain into a certificate array and find the earliest date in the chain
     */
    private Date storeCertificateChain(String certificateAlias, ScepResult result, KeyPair keyPair, int keyType,
                                       boolean hideFromUser)
        throws CertificateException, CertStoreException {
        // Decompose the scep Result into a certificate array
        if (result.certificateChain == null || result.certificateChain.length == 0) {
            // An absent or empty chain is rejected before any parsing, so earliestDate never
            // receives an empty array.
            throw new CertStoreException("Empty Certificate Chain");
        }

        final Certificate[] certs = new Certificate[result.certificateChain.length];
        final Date[] dates = new Date[certs.length];
        for (int i = 0; i < certs.length; i++) {
            // Each chain entry is parsed as X.509 and its notAfter stored in the matching slot of
            // dates, keeping certs and dates index-aligned.
            Certificate certificate = certificateFactory.generateCertificate(new ByteArrayInputStream(result.certificateChain[i]));
            certs[i] = certificate;
            dates[i] = ((X509Certificate) certificate).getNotAfter();
        }

        // Create a Keystore with key Store Type PKCS12
        final byte[] certificateChainData;
        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            // The private key and parsed chain are packed into an in-memory PKCS12 keystore under
            // the profile's alias and serialized to bytes, which are then carried to the installer
            // inside CertificateConfig.
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(null);
            ks.setKeyEntry(certificateAlias, keyPair.getPrivate(), "".toCharArray(), certs);
            ks.store(baos, "".toCharArray());
            baos.close();
            certificateChainData = baos.toByteArray();
        } catch (NoSuchAlgorithmException | KeyStoreException | IOException e) {
            throw new CertStoreException(ErrorCode.ERROR_ENROLL_CERTIFICATE, "Error encoding PKCS12 SCEP Chain." , e);
        }

        // Installed as a user certificate, passing on the profile's hide-from-user flag and key
        // type.
        CertificateConfig certificateConfig = new CertificateConfig(certificateAlias, certificateChainData,
            CertType.USER, "", false, false, hideFromUser, keyType, certs);
        certificateStore.installUserCertificate(certificateConfig);
        // The returned date is the earliest expiry across the whole chain, not just the leaf, so
        // renewal is judged against whichever certificate lapses first.
        return earliestDate(dates);
    }

    /**
     * Checks that each required key is present with the expected type, then caps rsaStrength: 4096
     * passes, 32768 is rejected. Any failure becomes a ScepConfigurationException naming the
     * problem, and updateProfileIfChanged calls this before touching the database, so a profile
     * failing these checks is never saved.
     */
    private void validateProfileParams(Map<String, String> profileParams) throws ScepConfigurationException {
        try {
            ProfileValidator.requireInteger(profileParams.get("automaticRenewal"), "automaticRenewal");
            ProfileValidator.requireString(profileParams.get("certificateThumbprint"), "certificateThumbprint");
            ProfileValidator.requireInteger(profileParams.get("keyAlgorithm"), "keyAlgorithm");
            ProfileValidator.requireInteger(profileParams.get("requestEncryptionAlgorithm"), "requestEncryptionAlgorithm");
            ProfileValidator.requireInteger(profileParams.get("requestHashFunction"), "requestHashFunction");
            ProfileValidator.requireInteger(profileParams.get("rsaStrength"), "rsaStrength");
            ProfileValidator.requireString(profileParams.get("subject"), "subject");
            int rsaStrength = Integer.parseInt(profileParams.get("rsaStrength"));
            if (rsaStrength > 16384) {
                logger.log(ReportLogger.errorLevel, getClass(), "RSA strength (" + rsaStrength + ") isn't supported. The maximum supported strength is 16384");
                throw new ScepConfigurationException("Invalid SCEP Profile: RSA strength isn't supported");
            }
        } catch (ValidationException e) {
            throw new ScepConfigurationException("Invalid SCEP Profile: " + e.getMessage(), e);
        }
    }

    /**
     * The crypto provider is taken from the RSA key pair generator and handed to ScepService with
     * an MDM-backed client; the CA store readiness is read once, at creation. Every failure is
     * wrapped as a ScepException with an unknown result code.
     */
    private ScepService createScepService()
            throws ScepException {
        Provider p;
        try {
            p = new CryptoHelper().getRsaKeyPairGenerator().getProvider();
        } catch (NoSuchAlgorithmException e) {
            throw new ScepException(ScepResultCode.SCEP_ERR_UNKOWN, "No Such Algororithm for RSA", e);
        }
        try {
            MdmScepClient client = new MdmScepClient(platformManager, certificateStore.isCaStoreReady());
            return new ScepService(client, p);
        } catch (ScepException | DeviceException | TransportException e) {
            throw new ScepException(ScepResultCode.SCEP_ERR_UNKOWN, "Failed to get the ScepService instance", e);
        }
    }


    /**
     * Returns the enrolled alias, or null when nothing was enrolled. A matching stored signature
     * returns early with no validation or database access. Otherwise the parameters are validated
     * and a fresh CaProfile is built from the group; it is saved and enrolled only when no profile
     * existed before or profileChanged finds a difference.
     */
    private String updateProfileIfChanged(String profileName, String signature, Map<String, String> profileParams, ConfigGroup configGroup)
            throws ScepConfigurationException {
        if (ConfigSignatureType.CA_PROFILE.isMatch(signature, profileName)) {
            logger.log(ReportLogger.infoLevel, getClass(), "SCEP Profile [" + profileName + "] signature has not changed");
            return null;
        }
        logger.log(ReportLogger.infoLevel, getClass(), "SCEP Profile [" + profileName + "] new parameters");
        validateProfileParams(profileParams);
        String profileNameUpdatedStatus = null;
        CaProfile oldProfile = (CaProfile) database.getProfile(profileName, DbEnum.CA_PROFILE);
        CaProfile profile = new CaProfile(profileName, DbEnum.CA_PROFILE);
        profile.loadConfigItems(configGroup.getItems().getItem());
        profile.setSignature(signature);
        if (oldProfile == null || profileChanged(profile, oldProfile)) {
            database.saveProfile(profile);
            profileNameUpdatedStatus = enroll2(profile);
            // The signature is stored after enroll2 whatever its outcome, so a later push with the
            // same signature is skipped even if this enrollment failed.
            ConfigSignatureType.CA_PROFILE.store(signature, profileName);
        }
        return profileNameUpdatedStatus;
    }

    /**
     * Linear scan for the minimum; for example, notAfter values 400, 90 and 3650 days away yield
     * the 90-day one. Needs at least one element, which storeCertificateChain guarantees.
     */
    private Date earliestDate(Date[] dates) {
        Date d = dates[0];
        if (dates.length > 1) {
            for (int i = 1; i < dates.length; i++) {
                if (dates[i].before(d)) {
                    d = dates[i];
                }
            }
        }
        return d;
    }

    /**
     * Both callers invoke this at most once per pass and only with a non-empty set.
     */
    private void notifyHandlers(Set<String> profileNameUpdated) {
        for (CertificateSetListener handler : listeners) {
            handler.onCertificatesChanged(profileNameUpdated);
        }
    }

    /**
     * Whole days to expiry come from integer division, which truncates toward zero: 30.8 days left
     * gives 30, so with 30 renewal days the profile is due. An expired certificate gives zero or a
     * negative count and so counts as due for any non-negative renewal setting.
     */
    private boolean isRenewalDue(CaProfile caProfile) {
        final Date expiryDate = caProfile.getNotAfterDate();
        Calendar c = Calendar.getInstance();
        Date today = c.getTime();
        long daysToExpiry = (expiryDate.getTime() - today.getTime()) / 86400000; // 1000 * 60 * 60 * 24
        boolean due = daysToExpiry <= caProfile.getAutomaticRenewalDays();
        logger.log(ReportLogger.debugLevel, getClass(), "Days to expiry: " + daysToExpiry + ", automatic renewal days: " + caProfile.getAutomaticRenewalDays());

        if (due) {
            logger.log(ReportLogger.debugLevel, getClass(), "SCEP Automatic Renewal Scheduled for " + caProfile.getScepProfileName());
        }
        return due;
    }

    /**
     * Enrolls one profile end to end and returns its alias, the SCEP profile name, or null on
     * failure. A new key pair is generated on every attempt from the profile's key type and
     * strength. On success the earliest chain expiry and ENROLLED state are saved and the alias is
     * registered with the access manager. On failure the state becomes ERROR with the message
     * saved and the alias removed.
     */
    private String enroll2(CaProfile caProfile) {

        try {
            KeyPair keyPair = new CryptoHelper().getKeyPairGenerator(caProfile.getKeyType(), caProfile.getKeyStrength(), null).genKeyPair();
            String serviceUrl = resolveScepUrl(caProfile);
            if (serviceUrl == null) {
                throw new ScepException(ScepResultCode.SCEP_ERR_MISSING_DEPENDENCY, "Null Value for SCEP Server URI.");
            }
            logger.log(ReportLogger.debugLevel, getClass(), "SCEP Profile [" + caProfile.getScepProfileName() + "] service URI [" + serviceUrl + "]");
            // The resolved URL is written back so it is persisted with the profile and compared by
            // profileChanged on later pushes.
            caProfile.setRaUrl(serviceUrl);
            ScepService scepService = createScepService();
            ScepResult result = scepService.enroll(serviceUrl, caProfile, keyPair);

            // We are about to replace a certificate, first we should delete the existing certificate.
            if (caProfile.getEnrollmentState() == CaProfile.EnrollmentState.ENROLLED && result.certificateChain != null) {
                removeCertificate(caProfile);
            }

            String certificateAlias = caProfile.getScepProfileName();
            boolean hideCertFromUser = caProfile.getHideCertFromUser();
            Date expiryDate = storeCertificateChain(certificateAlias, result, keyPair, caProfile.getKeyType(), hideCertFromUser);
            logger.log(ReportLogger.debugLevel, getClass(), "Found the earliest expiry date in the certificate chain: " + CaProfile.EXPIRY_DATE_FORMATTER.format(expiryDate));
            caProfile.setExpiryDate(expiryDate);
            caProfile.setState(CaProfile.EnrollmentState.ENROLLED);
            database.saveProfile(caProfile);
            accessManager.registerAlias(certificateAlias, caProfile.getCertificateId());

            // The Cirrus profile is recognised only by its alias matching cirrusTarget's profile
            // name.
            if (TextUtils.equals(certificateAlias, cirrusTarget().profileName)) {
                logger.log(ReportLogger.infoLevel, getClass(), "Cirrus SCEP detected. All container applications will be whitelisted.");
                grantCirrusAccess();
            }
            logger.log(ReportLogger.infoLevel, getClass(), "SCEP Profile [" + caProfile.getScepProfileName() + "] enrollment successful");
            return certificateAlias;
        } catch (CertStoreException | ScepException | CertificateException |
                NoSuchAlgorithmException | InvalidAlgorithmParameterException e) {
            logger.log(ReportLogger.errorLevel, getClass(), "SCEP Profile [" + caProfile.getScepProfileName() + "] enrollment failed: " + e.getMessage());
            caProfile.setState(CaProfile.EnrollmentState.ERROR);
            caProfile.setErrorReason(e.getMessage());
            // This check runs after ERROR is set, so for a password-required failure the RECEIVED
            // state replaces it before the single save below and the user is notified.
            if (e instanceof PasswordRequiredException) {
                notifier.onPasswordForCertInstall();
                logger.log(ReportLogger.infoLevel, getClass(), "Sent notification for workspace password needed for pending SCEP certificate installation");
                caProfile.setState(CaProfile.EnrollmentState.RECEIVED);
            }
            // The profile is saved on every failure path, so the error reason and state are kept
            // in the database.
            database.saveProfile(caProfile);
            accessManager.removeAlias(caProfile.getScepProfileName());
        }
        return null;
    }

    /**
     * Builds the relative path config/caProfiles/<encoded name>/url; Uri.encode escapes the name,
     * so a space becomes %20. Request or network failures are logged and yield null.
     */
    private String fetchScepUrlFromServer(String profileName) {
        try {
            String uri = "config/caProfiles/" + Uri.encode(profileName) + "/url";
            return mdmFactory.getInterface().getConfigValue(uri);
        } catch (RequestException | NetworkException e) {
            logger.log(ReportLogger.errorLevel, getClass(), "Failed to get SCEP Server URL: " + e.getMessage());
        }

        return null;
    }

    /**
     * Deletes all certificates for CA profiles that don't exist in the given list of profiles.
     */
    private void removeStaleProfiles(CaProfiles profiles) {
        // Group ids are normalised exactly as in applyCaProfiles, empty ones becoming the
        // placeholder name, so names match what profiles were saved under. A null list leaves
        // names empty, which deletes every stored CA profile.
        List<String> names = new ArrayList<>();
        if (profiles != null) {
            for (ConfigGroup cg : profiles.getCaProfile()) {
                String groupId = cg.getGroupId();
                names.add(TextUtils.isEmpty(groupId) ? "Unknown profile" : groupId);
            }
        }

        // Matching uses getProfileName; any stored profile whose name is absent loses its
        // certificate, database row, signature and alias.
        List<Profile> caProfiles = database.getProfiles(DbEnum.CA_PROFILE);
        for (Profile pojo : caProfiles) {
            if (!names.contains(pojo.getProfileName())) {
                deleteProfile((CaProfile) pojo);
            }
        }
    }

    /**
     * Remove the certificate bound to a certain profile
     */
    private void removeCertificate(CaProfile profile) {
        // Store errors are only logged, so callers such as deleteProfile continue with the rest of
        // their cleanup.
        try {
            platformManager.getCredentialStore().removeCertificate(profile.getScepProfileName());
        } catch (CertStoreException e) {
            logger.log(ReportLogger.warningLevel,
                    getClass(),
                    "Failed to delete SCEP Profile [" + profile.getScepProfileName()  + "] : " + e.getMessage());
        }
    }


    /**
     * Gates every grant and revoke, so no access change is attempted when the Cirrus certificate
     * or its encoded data is missing.
     */
    private boolean isCirrusCertPresent() {
        final ServiceTarget target = cirrusTarget();

        try {
            CertificateConfig config = platformManager.getCredentialStore().getEntry(target.profileName);
            if (config != null) {
                // The entry holds the certificate data when one is stored. Any store error counts
                // as absent.
                return config.encoded != null;
            }
        } catch (CertStoreException e) {
        }

        return false;
    }

    private boolean differs(String str1, String str2) {
        return !TextUtils.equals(str1, str2);
    }

    /**
     * Compares the fields that affect enrollment with null-safe string equality; expiry date and
     * enrollment state are not compared, so a profile differing only in those counts as unchanged.
     */
    private boolean profileChanged(CaProfile newProfile, CaProfile oldProfile) {
        return differs(newProfile.getSubjectAlternativeNameDerBase64(), oldProfile.getSubjectAlternativeNameDerBase64()) ||
            differs(newProfile.getSubjectDerBase64(), oldProfile.getSubjectDerBase64()) ||
            differs(newProfile.getCaCertificateFingerprintHex(), oldProfile.getCaCertificateFingerprintHex()) ||
            differs(newProfile.getCaIdentifier(), oldProfile.getCaIdentifier()) ||
            differs(newProfile.getRaUrl(), oldProfile.getRaUrl()) ||
            differs(newProfile.getUri(), oldProfile.getUri()) ||
            newProfile.getKeyStrength() != oldProfile.getKeyStrength() ||
            newProfile.getKeyType() != oldProfile.getKeyType() ||
            newProfile.getKeyUsage() != oldProfile.getKeyUsage() ||
            newProfile.getKeyExtUsage() != oldProfile.getKeyExtUsage() ||
            newProfile.getHideCertFromUser() != oldProfile.getHideCertFromUser() ||
            newProfile.getHashType() != oldProfile.getHashType() ||
            newProfile.getEncryptionType() != oldProfile.getEncryptionType();
    }

    /**
     * Apps are granted one by one and a failure for one app is logged without stopping the rest;
     * nothing happens when the certificate is absent or no payloads are collected.
     */
    private void grantCirrusAccess() {
        // Grant all container applications access to the Cirrus certificate
        if (isCirrusCertPresent()) {
            logger.log(ReportLogger.infoLevel, getClass(), "Granting access to all container applications to use the IDP certificate ...");
            final List<ApplicationManager.AppPayloadInfo> payloadInfos = platformManager.getApplicationManager().collectPayloads(
                    ApplicationManager.CollectMode.COLLECT_ALL, false, null);
            if (!payloadInfos.isEmpty()) {
                final ServiceTarget target = cirrusTarget();
                for (ApplicationManager.AppPayloadInfo info : payloadInfos) {
                    try {
                        platformManager.getCredentialStore().allowAccessToCertificate(info.appName, target.host, target.port, target.profileName);
                    } catch (CertStoreException e) {
                        logger.log(ReportLogger.infoLevel, getClass(), "Unable to grant access to use the IDP certificate for application " + info.appName);
                    }
                }
            }
        }
    }



    /**
     * Removes the certificate first, then the database row, stored signature and alias; clearing
     * the signature makes a later push with this profile name go through validation and enrollment
     * again.
     */
    private void deleteProfile(CaProfile config) {
        logger.log(ReportLogger.infoLevel, getClass(), "Deleting SCEP Profile [" + config.getProfileName() + "]");

        removeCertificate(config);
        // delete the profile from the database
        database.deleteProfile(config);
        ConfigSignatureType.CA_PROFILE.remove(config.getProfileName());
        accessManager.removeAlias(config.getScepProfileName());
    }

    /**
     * Revokes a single app's access to the Cirrus IDP certificate.
     *
     * @param appName The appName that is having it's access revoked.
     */
    public void revokeAppAccess(final String appName) {
        if (isCirrusCertPresent()) {
            try {
                final ServiceTarget target = cirrusTarget();
                // Store errors are logged and swallowed, so the caller gets no signal that the
                // revoke failed.
                platformManager.getCredentialStore().removeAccessToCertificate(appName, target.host, target.port, target.profileName);
            } catch (CertStoreException e) {
                logger.log(ReportLogger.infoLevel, getClass(), "Unable to remove permission to use the IDP certificate for application " + appName);
            }
        }
    }

    /**
     * Grants a single catalog app access to the Cirrus IDP certificate.
     *
     * @param appName The appName that is being granted access.
     */
    public void grantCatalogAccess(final String appName) {
        // Mirrors revokeAppAccess: skipped silently when the Cirrus certificate is absent, and a
        // store error is only logged.
        if (isCirrusCertPresent()) {
            try {
                final ServiceTarget target = cirrusTarget();
                platformManager.getCredentialStore().allowAccessToCertificate(appName, target.host, target.port, target.profileName);
            } catch (CertStoreException e) {
                logger.log(ReportLogger.infoLevel, getClass(), "Unable to grant permission to use the IDP certificate for catalog application " + appName);
            }
        }
    }

    /**
     * Host, port and alias are fixed; enroll2 compares this alias to detect the Cirrus profile.
     */
    public ServiceTarget cirrusTarget() {
        return new ServiceTarget("idp.example", 443, "__Cirrus_SCEP_Profile__");
    }

    /**
     * Applies a pushed list of CA profiles and returns the message of the last profile that failed
     * with a ServiceException, or null. Each group is keyed by its group id, with empty ids mapped
     * to a placeholder; changed profiles are enrolled at once and their names collected for one
     * listener notification. Reconciliation then runs inline or as a scheduled job. Stale-profile
     * removal and VPN reconfiguration run even when profiles is null.
     */
    public String applyCaProfiles(CaProfiles profiles, boolean enrollSynchronously) {
        String error = null;
        if (profiles != null) {
        	Set<String> profileNameUpdated = new HashSet<String>();
            for (ConfigGroup configGroup : profiles.getCaProfile()) {
                String confGroupId = configGroup.getGroupId();

                if (TextUtils.isEmpty(confGroupId)) {
                    confGroupId = "Unknown profile";
                }
                Map<String, String> params = BDMIUtils.getBdmiPropertiesMap(configGroup);
                try {
                    // A failing profile is logged and the loop moves on, so one invalid profile
                    // does not block the others.
                    String profileNameEnrolled = updateProfileIfChanged(confGroupId, configGroup.getSignature(), params, configGroup);
                    if (profileNameEnrolled != null) {
                    	profileNameUpdated.add(profileNameEnrolled);
                    }
                } catch (ServiceException e) {
                    logger.log(ReportLogger.errorLevel, getClass(), "Failed to Save CA Profile [" + confGroupId + "] : " + e.getMessage());
                    error = e.getMessage();
                }
            }
            if (!profileNameUpdated.isEmpty()) {
            	notifyHandlers(profileNameUpdated);
            }
            if (enrollSynchronously) {
                // Reconcile synchronously instead of scheduling a job
                try {
                    // An inline reconcile with no specific trigger only enrolls profiles that are
                    // unenrolled or due for renewal; a certificate store error is logged instead
                    // of propagating.
                    reconcile(ReconcileTrigger.NO_SPECIFIC_TRIGGER);
                } catch (CertStoreException e) {
                    logger.logException(ReportLogger.warningLevel, getClass(), "Skipping SCEP Reconciliation. Certificate error.", e);
                }
            } else {
                scheduler.schedulePoll(JobType.SCEP_RECONCILIATION);
            }
        }
        removeStaleProfiles(profiles);
        // Runs after stale profiles have been deleted.
        vpnManager.reconfigureAllVpnProfiles();
        return error;
    }

    /**
     * Deletes all persisted profiles and certificates.
     */
    public void deleteAllProfiles() {
        // Unlike deleteProfile, certificates and aliases are removed per profile but the table and
        // all stored signatures are cleared in bulk afterwards, and no listener is notified.
        List<Profile> caProfiles = database.getProfiles(DbEnum.CA_PROFILE);
        for (Profile pojo : caProfiles) {
            CaProfile config = (CaProfile) pojo;
            removeCertificate(config);
            accessManager.removeAlias(config.getScepProfileName());
        }
        database.clearProfiles(DbEnum.CA_PROFILE);
        ConfigSignatureType.CA_PROFILE.removeAll();
    }

    /**
     * Returns early unless the credential store reports READY. With NO_SPECIFIC_TRIGGER an
     * enrolled profile not yet due is skipped; with USER_TRIGGER a profile whose name already has
     * a store entry is skipped; with OS_UPGRADE_TRIGGER neither skip applies, so every profile is
     * enrolled again. Enrolled names go to the listeners in one call.
     */
    public void reconcile(ReconcileTrigger trigger) throws CertStoreException {
        CredentialStore ks = platformManager.getCredentialStore();
        CredentialStore.State ksState = ks.getState(true);
        // We should skip reconciliation when the keystore is locked.
        if (ksState != CredentialStore.State.READY) {
            logger.log(ReportLogger.warningLevel, getClass(), "CertificateStore LOCKED. Skipping SCEP Reconciliation.");
            return;
        }

        Set<String> profileNameEnrolled = new HashSet<String>();
        for (Profile pojo : database.getProfiles(DbEnum.CA_PROFILE)) {
            CaProfile profile = (CaProfile) pojo;

            // Short-circuit evaluation means isRenewalDue is consulted only for enrolled profiles.
            boolean neitherNeedRenewNorTriggeredByUser = (profile.isEnrolled() && !isRenewalDue(profile)) && trigger.equals(ReconcileTrigger.NO_SPECIFIC_TRIGGER);
            if (neitherNeedRenewNorTriggeredByUser) {
                logger.log(ReportLogger.debugLevel, getClass(), "Skipped as profile is enrolled, neither need to renew nor triggered by user.");
                continue;
            }
            boolean skippedOTAProvisionedCerts = trigger.equals(ReconcileTrigger.USER_TRIGGER) && ks.hasEntry(profile.getProfileName());
            if (skippedOTAProvisionedCerts) {
                logger.log(ReportLogger.debugLevel, getClass(), "Skipped as certificate is already stored in the certificateManager.");
                continue;
            }

            String name = enroll2(profile);
            if (name != null) {
                profileNameEnrolled.add(name);
            }
        }

        if (!profileNameEnrolled.isEmpty()) {
            notifyHandlers(profileNameEnrolled);
        }
    }

}
