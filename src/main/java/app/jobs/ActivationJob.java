/*
 * Runs one device activation as a job and turns the outcome into a result Bundle. computeResult
 * wraps runActivation, which takes one of three routes. If the device is already activated, it
 * returns at once. If a management type is already known, it either runs full-control phase two or
 * completes activation inside the work-profile container. Otherwise it enrolls with the server,
 * sends device info, shows the organization notice, then calls performActivation and
 * completeActivation. The steps share the Db profiles, the two static notice flags and the class
 * monitor that waitForUserAction and notifyWaiters use, and every failure goes through
 * handleActivationError before surfacing as a ServiceFailureException.
 */
package app.jobs;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Base64;

import app.ServiceContainer;
import appmanager.ApplicationException;
import util.PlatformCompat;
import app.config.ActivationConfigException;
import app.config.ActivationException;
import app.config.ActivationException2;
import app.config.ConfigException;
import app.config.InitializationException2;
import app.config.InvalidActivationException;
import app.config.KnoxLicenseException;
import app.config.PersonalSideActionException;
import app.config.ResourceProvider;
import z.EmaException;
import app.device2.ServiceFailureException;
import app.device2.ActivationChecker;
import app.device2.ConfigUtils;
import app.device2.NetworkException;
import app.device2.ServiceException;
import core.EnrollmentException;
import credential.CredentialStoreException;
import logging.ReportLogger;
import credentials.KeyStoreEntry;
import x1.KnoxServiceException;
import x1.XmlPayloadUtils;
import policy.PolicyException;
import app.proxy.ServerConfig;
import app.retrieval.ConfigRetrievalException;
import config.ConfigRetriever;
import state.ActivationState;
import app.timeout.ActivationTimeoutException;
import features.SecurityStateUtils;

import com.garrobex.ema.service.EMADeviceAdminService;
import com.garrobex.ema.service.core.config.ConfigSignatureType;
import com.garrobex.ema.service.core.enrollment.Enrollment;
import com.garrobex.ema.service.core.enrollment.EnrollmentUtil;
import enrollment.EnrollmentHelper;
import provisioning.ActivationValidator;
import capabilities.ServerCapabilitiesRequester;
import prefs.SecurePrefsException;
import common.KnoxKeyException;
import server.ResponseSendException;
import account.AccountException;
import keystore.SecureStorageException;
import com.garrobex.ema.service.core.enrollment.VolatileActivationData;
import com.garrobex.ema.service.persistence.BulkProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.EULAProfile;
import com.garrobex.ema.service.persistence.EnrolProfile;
import com.garrobex.ema.service.persistence.MiscDataProfile;
import com.garrobex.ema.service.persistence.ServerCapabilitiesProfile;
import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.ema.service.platform.common.certificate.CredentialStore;
import com.garrobex.ema.ui.ActivationPauseActivity;
import com.garrobex.ema.ui.OrganizationNoticeActivity;
import com.garrobex.ema.ui.task_manager.ReturnData;
import com.garrobex.ema.uiservicecontract.EnrollmentPendingStateData;
import com.garrobex.emalib.util.CryptoUtils;
import com.garrobex.emalib.util.TransportException;
import com.garrobex.emalib.util.MdmException;
import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.KeyStoreUtils;
import com.garrobex.emalib.util.KnoxLicenseKeyType;
import com.garrobex.emalib.util.ManagementModes;
import com.garrobex.emalib.util.SecureCharValue;
import com.brarovia.mdm.v1.dto.CertificateSigningResponse;
import com.brarovia.mdm.v1.dto.Certificates;
import com.brarovia.mdm.v1.dto.EnrollmentStateType;
import com.brarovia.mdm.v1.dto.L10NMessages;
import com.brarovia.mdm.v1.dto.StringList;
import com.brarovia.mobilefusion.client.R;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

/**
 * One instance handles one launch intent; the per-run state lives in the Db profiles and in
 * gdActivationRequired, while the notice flags and the wait monitor are class-wide and so shared
 * by all instances.
 */
public class ActivationJob extends ResultJob {
    /**
     * Kept so that runActivation and restorePlayServicesState can both read the "ExtraData" bundle
     * nested inside the launch extras.
     */
    private final Intent intent;
    /**
     * Set only at the end of completeActivation and copied by buildResultBundle into
     * lockTaskActive; on every other route it keeps its default of false.
     */
    private boolean gdActivationRequired;
    /**
     * Public and static so that code outside the job can set it while the job waits;
     * fetchOrganizationNotice resets it to false before asking, and runActivation reads it
     * afterwards to decide whether to return clearAndReset's bundle.
     */
    public static boolean orgNoticeDeclined = false;
    /**
     * Reset to false by showOrganizationNotice before the notice screen opens. If it is still
     * false when the wait ends, whether through notifyWaiters or the 15-minute timeout, activation
     * is aborted with PersonalSideActionException.
     */
    public static boolean orgNoticeAccepted = false;

    /**
     * The launch parameters go to the superclass and are also kept in this job's own field for
     * later extras lookups.
     */
    public ActivationJob(Intent launchParameters, Job.CompletionHandler completionHandler, JobPriority jobPriority) {
        super(launchParameters, completionHandler, jobPriority);
        intent = launchParameters;
    }

    /**
     * Enroll the device with a server.
     */
    private boolean activateWithServer(ResourceProvider resourceProvider, Bundle extras, ReturnData retVal, Enrollment enrollment, Db db) throws ServiceFailureException, NetworkException, MalformedURLException, CredentialStoreException, EnrollmentException {
        // This check comes before any profile write, so an unavailable credential store aborts
        // enrollment without touching the Db.
        if (!ServiceContainer.getInstance().getPlatformManager().getCredentialStore().isAvailable()) {
            throw new EnrollmentException("EMA Certificate not supported.");
        }
        // A missing "Server" extra makes the startsWith call below throw NullPointerException,
        // which runActivation's catch-all maps to ERROR_CANNOT_BE_ACTIVATED_AT_THIS_TIME.
        String server = extras.getString("Server");
        String name = extras.getString("Login");

        if (server.startsWith("http://") || server.startsWith("https://")) {
            EnrolProfile profile = (EnrolProfile) db.getProfile(DbEnum.ENROL_DATA);
            profile.setIsDarksiteServer(true);
            db.saveProfile(profile);
        }

        // Host and tenant are stored in the direct boot profile before the enroll call, so they
        // persist even if enrollment then fails.
        String str = ConfigUtils.extractHost(server);
        String extractTenantId = ConfigUtils.extractTenantId(server);

        DirectBootProfile directBootProfile = (DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA);
        directBootProfile.setEnrollmentReferenceIdentifier(str);
        directBootProfile.setTenantId(extractTenantId);

        db.saveProfile(directBootProfile);

        // Certificate state is cleared before a new client certificate is requested, so a trust
        // claim from an earlier attempt cannot carry over.
        SecurityStateUtils.clearCertificateState();

        ServerConfig serverConfig = ServiceContainer.getInstance().getBelviVexPolicy().resolveConnection(server);

        // This reads the same "Server" extra again and normalizes it. The normalized form, not the
        // raw string, is what enrollDevice sends and checks for an "https" prefix.
        final String serverId = ConfigUtils.normalizeUrl(extras.getString("Server"));

        sendProgress(resourceProvider.getString(R.string.activation_stage_securing));

        // If the transport fails, enrollDevice throws. In that case neither the user name nor the
        // management data below is saved.
        KeyStoreEntry certificate = enrollDevice(extras, retVal, enrollment, db, serverId, name, serverConfig);

        // The management URL list always has one element: the provider from the entry when it is
        // non-empty, otherwise the raw server string. For example, an empty provider with server
        // "host" gives ["host"].
        String[] strings = !TextUtils.isEmpty(certificate.getProvider()) ?
                new String[]{certificate.getProvider()} :
                new String[]{server};
        final List<String> managementServerUrls = Arrays.asList(strings);

        saveEnrolmentUser(db, name, certificate);
        saveManagementData(db, certificate, managementServerUrls);
        // The trust flag is returned to runActivation as activationRequired and reaches
        // performActivation as its disableWorkerThread argument.
        boolean needsResponse = certificate.isTrusted();
        if (needsResponse) {
            ServiceContainer.getInstance().getDeviceInfoCache().clearCache();
        }

        // The store password serves as the key-entry alias here, and saveManagementData also saves
        // it as the direct boot token. Later keystore loading decrypts with that token.
        storeCertificates(certificate.getStorePassword(), certificate.getPrivateKey(), certificate.getCertificateChain(), certificate.getCertificate());
        SecurityStateUtils.storeSecurityTrustClaim(certificate.getSecurityState());
        // Code 0 reports success to discovery feedback; the failure path in enrollDevice sends the
        // transport error code instead.
        new EnrollmentHelper().sendDiscoveryFeedback(ServiceContainer.getInstance(), extras, 0);

        return needsResponse;
    }

    /**
     * Saves the client certificate for the profile owner.
     *
     * @param certificatePassword token identifying the stored key
     * @param certificate         Response received from server from requesting the CSR
     * @throws CredentialStoreException if any error occurs storing items
     */
    private void installClientCertificate(String certificatePassword, String certificate) throws CredentialStoreException {
        // The certificate manager is reset before validation, so the reset happens even when the
        // response is then rejected.
        ServiceContainer.getInstance().getPlatformManager().resetCertificateManager();

        if (TextUtils.isEmpty(certificate)) {
            throw new CredentialStoreException("Failed to retrieve client certificate for Profile Owner");
        }

        // A response that fails to parse, or that carries any non-zero code, is rejected before
        // any certificate is decoded.
        CertificateSigningResponse response = XmlPayloadUtils.fromXml(CertificateSigningResponse.class, certificate);
        if (response == null || response.getCode() != 0) {
            throw new CredentialStoreException("Invalid client certificate for Profile Owner");
        }

        try {
            ArrayList<Certificate> certificates = new ArrayList<>();
            StringList certificateChain = response.getClientCertificateChain();
            // A non-empty chain takes precedence over the single-certificate field. Each item is
            // Base64-decoded into an X.509 certificate and kept in response order.
            if (certificateChain != null && certificateChain.getItem() != null && certificateChain.getItem().size() > 0) {
                for (String item : certificateChain.getItem()) {
                    Certificate clientCertificate = CertificateFactory.getInstance("X.509").
                            generateCertificate(new ByteArrayInputStream(Base64.decode(item, Base64.DEFAULT)));
                    certificates.add(clientCertificate);
                }
            } else if (!TextUtils.isEmpty(response.getClientCertificate())) {
                Certificate clientCertificate = CertificateFactory.getInstance("X.509").
                        generateCertificate(new ByteArrayInputStream(Base64.decode(response.getClientCertificate(), Base64.DEFAULT)));
                certificates.add(clientCertificate);
            } else {
                // When neither field is present, this only logs a warning; the empty list then
                // fails the check below.
                logger.log(ReportLogger.warningLevel, ActivationJob.class, "CSR Response did not specify a client certificate");
            }

            // Both a client certificate and a root certificate are required before anything is
            // stored.
            if (certificates.size() == 0 || response.getRootCertificate() == null) {
                throw new CredentialStoreException("Invalid client certificate for Profile Owner");
            }

            Certificate rootCertificate = CertificateFactory.getInstance("X.509").
                    generateCertificate(new ByteArrayInputStream(Base64.decode(response.getRootCertificate(), Base64.DEFAULT)));

            PlatformManager platformManager = ServiceContainer.getInstance().getPlatformManager();
            // The private key is looked up under the same token that becomes the alias of the new
            // key entry, so the entry pairs that key with the returned chain.
            PrivateKey key = (PrivateKey) platformManager.getCredentialStore().getPrivateKey(certificatePassword);
            storeCertificates(certificatePassword, key, certificates, rootCertificate);
        } catch (CertificateException e) {
            throw new CredentialStoreException("Invalid client certificate for Profile Owner", e);
        }
    }


    /**
     * Reads isSynchronousAuthLaunch from the launch intent's ExtraData. The restore call runs only
     * when the launch extras exist; if ExtraData is missing, it passes false.
     */
    private void restorePlayServicesState(Enrollment enrollment) {
        Bundle activationState = intent.getExtras();
        boolean isSyncRequest = false;
        if (activationState != null) {
            Bundle extra = activationState.getBundle("ExtraData");
            if (extra != null) {
                isSyncRequest = extra.getBoolean("isSynchronousAuthLaunch", false);
            }
            enrollment.restorePlayServicesUpdates(isSyncRequest);
        }
    }

    /**
     * Used only on the migration route: stores the extras in the enrol profile and marks it as the
     * first work-profile boot that needs a server enrollment session id.
     */
    private void saveEnrolmentBundle(Bundle extras, Db db, EnrolProfile enrolProfile) {
        enrolProfile.setBundle(extras);
        enrolProfile.setIsFirstAfwBootup(true);
        enrolProfile.setServerEnrollmentSessionIdRequired(true);
        db.saveProfile(enrolProfile);
    }

    private void acceptEula(Bundle extras, Db db) {
        // Stored or new: the work profile's client takes the EULA over from the personal side's extras.
        EULAProfile eulaProfile = (EULAProfile) db.getProfileByType(DbEnum.EULA);
        // No check of the EULA content is made; the migrated extras are stored and the EULA is
        // marked as accepted in a single save.
        eulaProfile.setBundle(extras);
        eulaProfile.setIsAccepted(true);
        db.saveProfile(eulaProfile);
    }

    /**
     * Returns progress 1 with no result fields. runActivation returns the same shape when the
     * device is already activated, when full control moves to phase two, and when
     * performActivation returns false.
     */
    private Bundle stopPersonalScope() {
        logger.log(ReportLogger.infoLevel, ActivationJob.class, "Stop enrollment in Personal scope");
        EnrollmentPendingStateData enrollmentStateData = new EnrollmentPendingStateData();
        enrollmentStateData.setProgress(1);

        Bundle retVal = new Bundle();
        retVal.putParcelable("enrollmentStateData", enrollmentStateData);
        return retVal;
    }

    /**
     * Zero-touch data is stored only when all three extras are non-empty. For example, URL and stc
     * without "CACFPrint" leave the bulk profile untouched. The URL is checked but not saved.
     */
    private void storeZeroTouchData(Bundle extras, Db db) {
        if (extras != null) {
            String url = extras.getString("URL");
            String stc = extras.getString("stc");
            String cacfPrint = extras.getString("CACFPrint");
            boolean bulkEnrollmentRequired = !TextUtils.isEmpty(cacfPrint) &&
                    !TextUtils.isEmpty(url) &&
                    !TextUtils.isEmpty(stc);

            if (bulkEnrollmentRequired) {
                BulkProfile bulkProfile = (BulkProfile) db.getProfile(DbEnum.BULK_DATA);
                bulkProfile.setZeroTouchEnrollment(true);
                bulkProfile.setSTC(stc);
                bulkProfile.setCACertificateThumbPrint(cacfPrint);
                db.saveProfile(bulkProfile);
                logger.log(ReportLogger.infoLevel, ActivationJob.class, "Google Zero Touch provisioning");
            }
        }
    }

    /**
     * Records the login and the session-id requirement reported by the enrollment entry,
     * overwriting the enrol profile's values.
     */
    private void saveEnrolmentUser(Db db, String login, KeyStoreEntry certificate) {
        EnrolProfile enrolProfile = (EnrolProfile) db.getProfile(DbEnum.ENROL_DATA);
        enrolProfile.setUserName(login);
        enrolProfile.setServerEnrollmentSessionIdRequired(certificate.isSessionIdRequired());
        db.saveProfile(enrolProfile);
    }

    /**
     * A null management type from the entry leaves the previously stored type in place, while the
     * URL list and token are always overwritten.
     */
    private void saveManagementData(Db db, KeyStoreEntry certificate, List<String> managementServerUrls) {
        DirectBootProfile directBootProfile = (DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA);
        if (certificate.getManagementType() != null) {
            directBootProfile.setManagementType(certificate.getManagementType());
        }

        directBootProfile.setManagementServerUrls(managementServerUrls);
        directBootProfile.setToken(certificate.getStorePassword());
        db.saveProfile(directBootProfile);
    }

    /**
     * Private helper to perform activation for supported platforms (Work/PO mode, Knox, Knox Dual Space,
     * Work/PO Full Control)
     *
     * @param db            instance of Db interface
     * @param enrollment    the enrollment instance
     * @param activationTime activation time read from the extras
     * @return true if further activation phase is required, false otherwise
     * @throws ServiceFailureException in the case of an activation failure
     * @throws CredentialStoreException if any error occurs storing items
     */
    private boolean performActivation(Db db, Enrollment enrollment, boolean suppressFeed, boolean requestTime, String managementKey, boolean suppressError, boolean disableWorkerThread, long activationTime) throws ActivationTimeoutException, ServiceFailureException, NetworkException, MdmException, PolicyException, ConfigRetrievalException, InitializationException2, ActivationException2, ActivationException, ConfigException, KnoxLicenseException, PersonalSideActionException, InvalidActivationException, ApplicationException, CredentialStoreException, EnrollmentException, SecurePrefsException, KnoxKeyException, provisioning.ProvisioningException, app.config.ActivationNoWorkspacePasswordException, errors.ActivationException {
        // The management type comes from the direct boot profile that saveManagementData just
        // wrote, not from the launch extras.
        EnrolProfile enrolProfile = (EnrolProfile) db.getProfile(DbEnum.ENROL_DATA);
        DirectBootProfile directBootProfile = (DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA);
        String managementType = directBootProfile.getManagementType();
        // User-privacy mode is flagged as personal DPC before activation starts; the false branch
        // below sets the flag again after clearing the sync profiles.
        if ("AFW_USER_PRIVACY".equalsIgnoreCase(managementType)) {
            enrolProfile.setIsPersonalDpc(true);
            db.saveProfile(enrolProfile);
        }

        PlatformManager platformManager = ServiceContainer.getInstance().getPlatformManager();
        // Full control counts only on platforms that support afw; on other platforms the license
        // and component steps below are skipped.
        boolean fullControl = "AFW_FULL_CONTROL".equalsIgnoreCase(managementType) && platformManager.supportsAfw();
        if (fullControl) {
            // When a Knox license type is set, CA certificates are fetched first, if the server
            // offers that route, and then the license key is applied.
            if (directBootProfile.getKnoxLicenseType() != KnoxLicenseKeyType.none) {
                ServerCapabilitiesProfile serverCapabilities = (ServerCapabilitiesProfile) db.getProfile(DbEnum.SERVER_CAPABILITIES);
                if (serverCapabilities.isCaCertificateRouteAvailable()) {
                    // Retrieve CA certificates
                    ConfigRetriever configRetriever = new ConfigRetriever(false);
                    configRetriever.retrieve(Certificates.class, ConfigSignatureType.CA_CERTIFICATES);
                }
                ServiceContainer.getInstance().createEnrollmentExecutor().applyKnoxLicenseKey(enrolProfile.isDarksiteServer());
            }

            // The device admin service component is disabled before activate runs in full-control
            // mode.
            ServiceContainer.getInstance().getPlatformManager().getComponentToggler().setComponentEnabled(false, EMADeviceAdminService.class);

            if (directBootProfile.getKnoxLicenseType() == KnoxLicenseKeyType.kpedualdar) {
                ServiceContainer.getInstance().getKnoxHelper().configureBelviVex();
            }
        }

        // A false return from activate marks the platform as activated and ends this phase.
        // runActivation then returns stopPersonalScope's bundle instead of running
        // completeActivation.
        if (!enrollment.activate(managementType, suppressFeed, requestTime, managementKey, suppressError, disableWorkerThread, activationTime)) {
            EnrollmentUtil.setPlatformActivated(db, ServiceContainer.getInstance().getPlatformManager(), true);

            // In user-privacy mode with the worker thread enabled, the sync profiles are cleared.
            // The enrol profile is then loaded again and flagged, instead of reusing the reference
            // read at the top.
            if (("AFW_USER_PRIVACY".equalsIgnoreCase(managementType) && !disableWorkerThread)) {
                db.clearSyncProfiles();
                enrolProfile = (EnrolProfile) db.loadProfile(DbEnum.ENROL_DATA);
                enrolProfile.setIsPersonalDpc(true);
                db.saveProfile(enrolProfile);
            }

            // Full control runs the post-password step even on this early-return branch;
            // !disableWorkerThread again selects the worker-thread mode.
            if ("AFW_FULL_CONTROL".equalsIgnoreCase(managementType)) {
                enrollment.activateContinuePostPassword(managementType, !disableWorkerThread);
            }
            return false;
        }

        // Knox space modes need a sufficient workspace password. In dual-space and user-privacy
        // modes, the container switcher activity is launched first, then waitForKnoxPassword runs
        // before activation continues.
        if (ManagementModes.isKnoxSpace(managementType) && !ServiceContainer.getInstance().getPlatformManager().getPolicyManager().isPasswordSufficient()) {
            logger.log(ReportLogger.infoLevel, ActivationJob.class, "Password not sufficient - Waiting for user to set workspace password");

            if ("KNOX_DUAL_SPACE".equalsIgnoreCase(managementType) || "KNOX_USER_PRIVACY".equalsIgnoreCase(managementType)) {
                Intent intent = new Intent();
                intent.setComponent(new ComponentName("com.samsung.android.knox.containeragent", "com.samsung.android.knox.containeragent.switcher.SwitchToKnoxIconI"));
                ServiceContainer.getInstance().getPlatformManager().getActivityLauncher().startActivityInteractive(intent);
            }

            enrollment.waitForKnoxPassword(managementType);
        }

        // Reaching this point means activate returned true; the true return tells runActivation to
        // go on to completeActivation.
        enrollment.activateContinuePostPassword(managementType, !disableWorkerThread);
        return true;
    }

    /**
     * Private helper to restore client and CA keystores from the extras or from backup
     *
     * @param extras            the activation extras
     * @param directBootProfile reference to DirectBoot profile instance
     * @throws CredentialStoreException if any error occurs storing items
     */
    private void restoreKeystores(Bundle extras, DirectBootProfile directBootProfile) throws CredentialStoreException {
        // Both strings stay null when there are no extras, which forces the backup route below.
        String clientKeystore = null;
        String caTruststore = null;

        if (extras != null) {
            clientKeystore = extras.getString("client.keystore");
            caTruststore = extras.getString("client.truststore");
        }
        // The container is reinitialized first, so the credential store used below comes from the
        // fresh instance.
        ServiceContainer.reinitialize();
        // Both serialized stores must be present to use the bundle. If either is empty, for
        // example a truststore without "client.keystore", both stores come from backup instead.
        if (TextUtils.isEmpty(caTruststore) || TextUtils.isEmpty(clientKeystore)) {
            logger.log(ReportLogger.infoLevel, ActivationJob.class, "Serialized keystores not found in bundle, copying from backup");
            KeyStore clientKeyStore = ServiceContainer.getInstance().getPlatformManager().getCredentialStore().getKeyStore();
            KeyStore caKeyStore = ServiceContainer.getInstance().getPlatformManager().getCredentialStore().exportKeyStore();
            // Copy client keystore and trust store to platform
            ServiceContainer.getInstance().getPlatformManager().getCredentialStore().saveKeyStore(clientKeyStore);
            ServiceContainer.getInstance().getPlatformManager().getCredentialStore().loadKeyStore(caKeyStore);
        } else {
            logger.log(ReportLogger.infoLevel, ActivationJob.class, "Serialized keystores found in bundle");
            // The stored direct boot token decrypts both serialized stores. Failures in either
            // loader are only logged, so activation continues.
            loadClientKeystore(directBootProfile.getToken(), clientKeystore);
            loadTruststore(directBootProfile.getToken(), caTruststore);
        }
    }

    /**
     * Private helper to perform completion phase of activation
     *
     * @param managementType   the management type
     * @param resourceProvider the resource provider
     * @param db               instance of Db interface
     * @param enrollment       the enrollment instance
     * @param challengeNonce   the nonce used for SafetyNet attestation
     * @param commonCriteria   flag indicating common criteria enrolment
     * @param extras           extra bundle data
     * @return result of the enrollment
     * @throws ServiceFailureException if activation fails
     * @throws NetworkException           in the case of a network error
     * @throws KnoxLicenseException       if Knox license activation fails
     * @throws CredentialStoreException          if any error occurs storing items
     */
    private ReturnData completeActivation(String managementType, ResourceProvider resourceProvider, Db db, Enrollment enrollment, boolean suppressFeed, boolean management, String challengeNonce, boolean commonCriteria, Bundle extras) throws ServiceFailureException, NetworkException, MdmException, PolicyException, ConfigRetrievalException, ActivationException2, ActivationException, KnoxLicenseException, ActivationConfigException, CredentialStoreException, EmaException, EnrollmentException, InvalidActivationException, SecurePrefsException, KnoxKeyException, ResponseSendException, AccountException, SecureStorageException, config.ConfigRetrievalException {
        // The direct boot profile is read once here, and its Knox license type decides the license
        // step below.
        DirectBootProfile directBootProfile = (DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA);
        long activationTime;
        // The clock is set only when "LT" parses to a value other than -1. An unparsable string
        // leaves the time unchanged.
        if (extras.containsKey("LT")) {
            activationTime = parseActivationTime(extras);
            if (activationTime != -1) {
                ServiceContainer.getInstance().getPlatformManager().setTime(activationTime);
            }
        }

        // For afw-managed modes with a Knox license, this repeats performActivation's sequence: CA
        // certificates are fetched if the route exists, then the license is applied with the
        // darksite flag.
        if (ManagementModes.isAfwManaged(managementType) && directBootProfile.getKnoxLicenseType() != KnoxLicenseKeyType.none) {
            ServerCapabilitiesProfile serverCapabilities = (ServerCapabilitiesProfile) db.getProfile(DbEnum.SERVER_CAPABILITIES);
            if (serverCapabilities.isCaCertificateRouteAvailable()) {
                // Retrieve CA certificates
                ConfigRetriever configRetriever = new ConfigRetriever(false);
                configRetriever.retrieve(Certificates.class, ConfigSignatureType.CA_CERTIFICATES);
            }
            ServiceContainer.getInstance().createEnrollmentExecutor().applyKnoxLicenseKey(((EnrolProfile) db.getProfile(DbEnum.ENROL_DATA)).isDarksiteServer());
        }

        // The order matters here: accounts are configured and the managed profile enabled before
        // attestation. The attestation result then feeds postActivationActions, and polls are
        // scheduled before the profile run.
        ServiceContainer.getInstance().createEnrollmentExecutor().configureEnrollmentAccounts(suppressFeed, management);
        ServiceContainer.getInstance().getPlatformManager().enableManagedProfile();
        // Perform the SafetyNet attestation
        String attestationNonce = ServiceContainer.getInstance().createEnrollmentExecutor().fetchSafetyNetAttestation(challengeNonce);

        ServiceContainer.getInstance().createEnrollmentExecutor().sendBulkEnrollIntent(db);
        sendProgress(resourceProvider.getString(R.string.activation_stage_activated));
        ServiceContainer.getInstance().createEnrollmentExecutor().postActivationActions(managementType, attestationNonce);

        ServiceContainer.getInstance().getJobScheduler().scheduleDefaultPolls();

        sendProgress(resourceProvider.getString(R.string.activation_stage_retrieving_profiles));

        // The profile run's ReturnData becomes the job's result, with the management type stored
        // as its note.
        ReturnData retVal = ServiceContainer.getInstance().createEnrollmentExecutor().runEnrollment(commonCriteria);
        retVal.setNote(managementType);

        // Read after runEnrollment so that the value reflects that run; buildResultBundle reports
        // it as lockTaskActive.
        gdActivationRequired = ServiceContainer.getInstance().createEnrollmentExecutor().isGoodDynamicsPending();

        sendProgress(resourceProvider.getString(R.string.activation_stage_retrieved_profiles));

        return retVal;
    }

    /**
     * Private helper to handle activation errors
     *
     * @param extras          the intent extras
     * @param retVal          the activation result
     * @param enrolInActivity the enrollment instance
     * @param code            the error code
     * @param error           the error message
     * @param data            error related data
     */
    private void handleActivationError(Bundle extras, ReturnData retVal, Enrollment enrolInActivity, ErrorCode code, String error, String[] data) {
        // The failure is written into the caller's ReturnData first; runActivation checks
        // getSuccess after its catch blocks and throws based on that.
        retVal.setSuccess(false);
        retVal.setCode(code.getValue());
        retVal.setMessage(error);

        // Only Knox service and network errors are caught and logged here, so the failure handling
        // and storage clearing below still run after them.
        try {
            ServiceContainer serviceContainer = ServiceContainer.getInstance();
            Db db = serviceContainer.getDb();
            DirectBootProfile directBootProfile = (DirectBootProfile) db.findProfile(DbEnum.DIRECT_BOOT_DATA);
            if (directBootProfile != null) {
                directBootProfile.setActivationStatus(ActivationState.NOT_ACTIVATED);
                db.saveProfile(directBootProfile);
            }
            ActivationChecker.getInstance().setActivated(false);

            // Passes NOT_ENROLLED's ordinal to the MDM interface after the local status has been
            // reset.
            serviceContainer.getMdmFactory().getInterface().getEnrolmentState(EnrollmentStateType.NOT_ENROLLED.ordinal());
        } catch (KnoxServiceException | NetworkException e) {
            logger.logException(e);
        }
        // The error code and its arguments go to the shared failure handler, with zeros for its
        // two numeric arguments.
        new EnrollmentHelper().handleEnrollmentFailure(ServiceContainer.getInstance(), ServiceContainer.getInstance().getDb(), ServiceContainer.getInstance().getPlatformManager().getResourceProvider(), 0, 0, code, data);
        restorePlayServicesState(enrolInActivity);

        // Storage is cleared only for launches that are not synchronous auth launches; a missing
        // bundle counts as not synchronous.
        if (extras == null || !extras.getBoolean("isSynchronousAuthLaunch", false)) {
            // No interaction with the user: clear storage
            clearStorageWithoutUser();
        }
    }

    /**
     * Method for parsing activation time from extra bundle
     *
     * @param extras the extra data bundle retrieved from launch intent
     * @return activation time, or -1 if not present
     */
    private long parseActivationTime(Bundle extras) {
        // For example, LT stored as the String "12345" makes getLong return the default -1, so the
        // String branch parses 12345. LT = "abc" is logged and stays -1. A real long -1 also takes
        // the String branch: getString returns null there, parseLong throws, and the result is -1.
        long activationTime = -1;
        if (extras != null && extras.containsKey("LT")) {
            activationTime = extras.getLong("LT", -1);
            if (activationTime == -1) {
                String activationTimeString = extras.getString("LT");
                try {
                    activationTime = Long.parseLong(activationTimeString);
                } catch (NumberFormatException e) {
                    logger.log(ReportLogger.infoLevel, ActivationJob.class, "Unable to convert LT value from string to long - " + activationTimeString);
                }
            }
            logger.log(ReportLogger.infoLevel, ActivationJob.class, "Setting time value to - " + activationTime);
        }
        return activationTime;
    }

    /**
     * Build bundle containing result of activation attempt
     *
     * @param retVal the activation result
     * @return bundle containing the activation result
     */
    private Bundle buildResultBundle(ReturnData retVal) {
        // Progress 0 marks a finished run. Kiosk state is read at the time of the call, and
        // lockTaskActive comes from gdActivationRequired.
        EnrollmentPendingStateData enrollmentStateData = new EnrollmentPendingStateData();
        enrollmentStateData.setKioskActive(ServiceContainer.getInstance().getKioskModeManager().isKioskActive());
        enrollmentStateData.setProgress(0);
        enrollmentStateData.setLockTaskActive(gdActivationRequired);

        Bundle retVal1 = new Bundle();
        // The success flag, numeric code and message from ReturnData go under the keys the caller
        // reads.
        retVal1.putBoolean("enrollmentResult", retVal.getSuccess());
        retVal1.putInt("enrollmentErrorCode", retVal.getCode());
        retVal1.putString("enrollmentData", retVal.getMessage());
        retVal1.putParcelable("enrollmentStateData", enrollmentStateData);

        return retVal1;
    }

    private void clearPersonalDpcFlag(Db db) {
        // Stored or new: the enrolment screens' activation runs this before any enrolment profile is stored.
        EnrolProfile enrolProfile = (EnrolProfile) db.getProfileByType(DbEnum.ENROL_DATA);
        // Any personal DPC flag from an earlier run is removed, so only performActivation can set
        // it again during this run.
        enrolProfile.removeIsPersonalDpc();
        db.saveProfile(enrolProfile);
    }

    /**
     * Private helper to obtain client certificate with server
     *
     * @param extras          the activation extras
     * @param retVal          the activation result
     * @param enrolInActivity the enrollment instance
     * @param db              instance of Db interface
     * @param server          the server identifier
     * @param name            the authentication name
     * @param config          the server configuration
     * @return object containing data related to device enrollment
     * @throws ServiceFailureException if enrollment fails
     * @throws NetworkException           in the case of a network error
     */
    private KeyStoreEntry enrollDevice(Bundle extras, ReturnData retVal, Enrollment enrolInActivity, Db db, String server, String name, ServerConfig config) throws ServiceFailureException, NetworkException {
        // On API 33 and above, the typed getParcelable overload is used; older releases go through
        // the compat helper with a cast.
        SecureCharValue securePassword = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                ? extras.getParcelable("Password", SecureCharValue.class)
                : (SecureCharValue) PlatformCompat.getParcelable(extras, "Password");

        // The device UUID serves as the session id for the enroll call.
        String sessionId = ServiceContainer.getInstance().getDeviceInfoSender().getDeviceUuid();
        BulkProfile bulkProfile = (BulkProfile) db.getProfile(DbEnum.BULK_DATA);
        try {
            boolean validateServerCert = !(bulkProfile.isBulkEnrollment() || bulkProfile.isZeroTouchEnrollment()) || !server.startsWith("https");
            return ServiceContainer.getInstance().getMdmFactory().createDefaultInterface(new ServerConfig[]{config})
                    .enroll(sessionId, server, name, securePassword, bulkProfile.getAndroidMgmtPerimeterId(), validateServerCert, bulkProfile.isAndroidMgmtEnrollment());
        } catch (TransportException e) {
            // Discovery feedback gets the transport error code before the exception is rethrown as
            // ServiceFailureException. The arguments are copied into a String array, or an empty
            // array when there are none.
            new EnrollmentHelper().sendDiscoveryFeedback(ServiceContainer.getInstance(), extras, e.errorCode.getValue());

            if (e.args != null) {
                throw new ServiceFailureException(e.errorCode, retVal.getMessage(), Arrays.copyOf(e.args, e.args.length, String[].class));
            } else {
                throw new ServiceFailureException(e.errorCode, retVal.getMessage(), new String[0]);
            }
        } finally {
            // The password is wiped on success and on failure alike, after the enroll call has
            // used it.
            if (securePassword != null) {
                securePassword.wipe();
            }
        }
    }

    /**
     * Suspends the activation job until notified or until 15 minutes have passed.
     */
    private void waitForUserAction() {
        // Waits on the class monitor, which notifyWaiters also uses, for at most 900000 ms, which
        // is 15 minutes. An interrupt is only logged, and the method returns as if woken.
        synchronized (ActivationJob.class) {
            try {
                ActivationJob.class.wait(900000);
            } catch (InterruptedException e) {
                logger.logException(e);
            }
        }
    }

    private void prepareProfiles(Bundle extras) throws CredentialStoreException {
        Db db = ServiceContainer.getInstance().getDb();
        EnrolProfile enrolProfile = (EnrolProfile) db.getProfile(DbEnum.ENROL_DATA);
        DirectBootProfile directBootProfile = (DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA);

        // "migrate_database" selects the migration route; a null bundle counts as not migrated.
        boolean migrated = extras != null && extras.getBoolean("migrate_database", false);
        logger.log(ReportLogger.debugLevel, ActivationJob.class, "Bundle null: " + (extras == null));
        isAllowed(false);

        // "shouldSendCsrFromPO" chooses between installing a CSR response and loading serialized
        // keystores.
        boolean sendCsr = extras != null && extras.getBoolean("shouldSendCsrFromPO");

        // Migration stores the EULA, enrol and direct boot bundles, marks the platform as
        // activated and reinitializes the container before any credential work.
        if (migrated) {
            logger.log(ReportLogger.infoLevel, ActivationJob.class, "Migrating database from personal profile and continuing activation");
            acceptEula(extras, db);
            saveEnrolmentBundle(extras, db, enrolProfile);
            directBootProfile.setBundle(extras);
            db.saveProfile(directBootProfile);
            checkSecureStorage(enrolProfile, directBootProfile);

            EnrollmentUtil.setPlatformActivated(db, ServiceContainer.getInstance().getPlatformManager(), true);
            ServiceContainer.reinitialize();

            // The token read here was saved by saveManagementData during enrollment and decrypts
            // the keys or keystores below.
            String key = directBootProfile.getToken();

            if (sendCsr) {
                String clientCertificate = extras.getString("csr.response.key");
                installClientCertificate(key, clientCertificate);
            } else {
                loadClientKeystore(key, extras.getString("client.keystore"));
                loadTruststore(directBootProfile.getToken(), extras.getString("client.truststore"));
            }
        } else {
            // Without migration, only keystores are restored, and only when no CSR is expected; in
            // the CSR case no credential is loaded at this point.
            checkSecureStorage(enrolProfile, directBootProfile);
            EnrollmentUtil.setPlatformActivated(db, ServiceContainer.getInstance().getPlatformManager(), true);

            if (!sendCsr) {
                restoreKeystores(extras, directBootProfile);
            }
        }
    }

    private void showActivationPause() {
        PlatformManager platformManager = ServiceContainer.getInstance().getPlatformManager();

        // The pause activity is launched before blocking, so notifyWaiters can wake the job, or
        // the wait ends after 15 minutes.
        platformManager.getActivityLauncher().launchActivity(ActivationPauseActivity.class, true, null, false);
        waitForUserAction();
    }

    private void checkActivationPause(Bundle extras) {
        // Pauses only when "PA" is present and true; an absent key or false continues straight
        // away.
        if (extras != null && extras.containsKey("PA") && extras.getBoolean("PA")) {
            showActivationPause();
        }
    }

    private void showOrganizationNotice(String noticeHtml) throws PersonalSideActionException {
        orgNoticeAccepted = false;
        PlatformManager platformManager = ServiceContainer.getInstance().getPlatformManager();

        Bundle extra = new Bundle();
        extra.putString("OrganizationNotice", noticeHtml);

        // The notice text goes to the notice activity under "OrganizationNotice", and the job
        // blocks until notified or until the wait times out.
        platformManager.getActivityLauncher().launchActivity(OrganizationNoticeActivity.class, true, extra, false);
        waitForUserAction();
        if (!orgNoticeAccepted) {
            logger.log(ReportLogger.infoLevel, ActivationJob.class, "User hasn't accepted the organization notice.");
            throw new PersonalSideActionException("User hasn't accepted the organization notice");
        }
    }

    private void checkSecureStorage(EnrolProfile enrolProfile, DirectBootProfile directBootProfile) {
        // Either a stored user id or an afw domain type is enough to mark the app handler as
        // managed; when both are empty, nothing changes.
        boolean secureDirectBoot = !TextUtils.isEmpty(enrolProfile.getUserGoogleId()) || !TextUtils.isEmpty(directBootProfile.getAfwDomainType());

        if (secureDirectBoot) {
            ServiceContainer.getInstance().getAppManager().setAppHandlerGpManaged(true);
        }
    }

    /**
     * Load client keystore from specified serialized keystore
     *
     * @param token        password to use for hydrating keystore
     * @param keystoreData serialized keystore
     */
    private void loadClientKeystore(String token, String keystoreData) {
        try {
            // The token and serialized data are combined into key bytes and read with the empty
            // password. The store replaces the client keystore, and any failure is logged without
            // being rethrown.
            KeyStore clientKeyStore = new KeyStoreUtils().readKeyStore(new ByteArrayInputStream(CryptoUtils.toKeyBytes(token, keystoreData)), KeyStoreUtils.emptyPassword);
            ServiceContainer.getInstance().getPlatformManager().getCredentialStore().saveKeyStore(clientKeyStore);
        } catch (CredentialStoreException | IOException | KeyStoreException | NoSuchAlgorithmException |
                 CertificateException e) {
            logger.logException(e);
        }
    }

    /**
     * Load trust store from specified serialized trust store
     *
     * @param token          password used for hydrating keystore
     * @param caKeystoreData serialized trust store
     */
    private void loadTruststore(String token, String caKeystoreData) {
        try {
            // Same decryption as loadClientKeystore, but the result goes to loadKeyStore, the
            // truststore side of the credential store. Failures are only logged.
            KeyStore trustStore = new KeyStoreUtils().readKeyStore(new ByteArrayInputStream(CryptoUtils.toKeyBytes(token, caKeystoreData)), KeyStoreUtils.emptyPassword);
            ServiceContainer.getInstance().getPlatformManager().getCredentialStore().loadKeyStore(trustStore);
        } catch (CredentialStoreException | IOException | KeyStoreException | NoSuchAlgorithmException |
                 CertificateException e) {
            logger.logException(e);
        }
    }

    private void storeCertificates(String certificatePassword, PrivateKey key, ArrayList<Certificate> certificates, Certificate rootCertificate) throws CredentialStoreException {
        CredentialStore credentialStore = ServiceContainer.getInstance().getPlatformManager().getCredentialStore();
        // The alias doubles as the certificate password, and the chain keeps list order. The root
        // is always stored under the fixed alias "root", so each call replaces the previous root.
        credentialStore.storeKeyEntry(certificatePassword, key, certificates.toArray(new Certificate[certificates.size()]), false);
        credentialStore.storeCertificate("root", rootCertificate);
        credentialStore.unlockEntry(certificatePassword);
    }

    private void setClientVersion(Db db) {
        // Stored or new: a work profile's client has stored nothing before its activation.
        MiscDataProfile miscProfile = (MiscDataProfile) db.getProfileByType(DbEnum.MISC_DATA);
        // The version is stored as the decimal string of 100.
        miscProfile.setClientVersion(String.valueOf(100));
        db.saveProfile(miscProfile);
    }

    /**
     * Wakes at most one thread waiting in waitForUserAction; the monitor is held because notify
     * requires it.
     */
    public static void notifyWaiters() {
        synchronized (ActivationJob.class) {
            ActivationJob.class.notify();
        }
    }

    private void clearStorageWithoutUser() {
        PlatformManager platformManager = ServiceContainer.getInstance().getPlatformManager();
        // Storage is cleared only when no activity task is active; with a pending UI task, the
        // data is kept.
        if (!platformManager.getActivityLauncher().hasActiveTask()) {
            logger.log(ReportLogger.warningLevel, ActivationJob.class, "no interaction with user, clear storage");

            // clearAndReset's result bundle is discarded here; only its Db clearing and EULA
            // acceptance matter.
            clearAndReset();

            // No pending UI task: clear the app cache and stop jobs
            try {
                // Failures while clearing app data or cancelling polls are logged as warnings and
                // do not stop the error path.
                platformManager.getResourceProvider().clearAppData();
                ServiceContainer.getInstance().getJobScheduler().cancelAllPolls();
            } catch (Exception e) {
                logger.log(ReportLogger.warningLevel, ActivationJob.class, "Unable to clear App cache and stop jobs", e);
            }
        }
    }

    private void fetchOrganizationNotice() throws NetworkException, MdmException, PersonalSideActionException {
        logger.log(ReportLogger.infoLevel, ActivationJob.class, "Attempting to retrieve the organization notice from server");
        // Reset before each fetch so that a decline from an earlier run is not read by
        // runActivation.
        orgNoticeDeclined = false;
        try {
            L10NMessages organizationNotice = ServiceContainer.getInstance().getMdmFactory().getInterface().getLocalizedMessages();
            // An empty selected message skips the notice entirely, and activation then continues.
            final String noticeText = ServiceContainer.getInstance().getConsentBannerManager().selectBannerMessage(organizationNotice, false);
            if (!TextUtils.isEmpty(noticeText)) {
                showOrganizationNotice(noticeText);
            }
        } catch (TransportException e) {
            // Server errors are ignored
            if (e.errorType != TransportException.ErrorType.SERVER_ERROR) {
                throw e;
            }
        }
    }

    private Bundle clearAndReset() {
        ServiceContainer serviceContainer = ServiceContainer.getInstance();
        Db db = serviceContainer.getDb();
        // Sync profiles, geopoints and screenshots are cleared; the EULA is then loaded and marked
        // as accepted.
        db.clearSyncProfiles();
        db.clearGeopoints();
        db.clearScreenshots();

        EULAProfile eulaProfile = (EULAProfile) db.loadProfile(DbEnum.EULA);
        eulaProfile.setIsAccepted(true);
        db.saveProfile(eulaProfile);

        EnrollmentPendingStateData enrollmentStateData = new EnrollmentPendingStateData();
        // Progress 2 is returned when the user declines the organization notice, which differs
        // from stopPersonalScope's progress 1.
        enrollmentStateData.setProgress(2);

        Bundle retVal = new Bundle();
        retVal.putParcelable("enrollmentStateData", enrollmentStateData);

        return retVal;
    }

    private Bundle runActivation() throws ServiceFailureException {
        // Starts as a success; only handleActivationError or a result from completeActivation
        // changes it.
        ReturnData data = new ReturnData(true);
        Enrollment enrollment = new Enrollment();
        PlatformManager platformManager = ServiceContainer.getInstance().getPlatformManager();
        ResourceProvider resourceProvider = platformManager.getResourceProvider();

        Bundle extras = intent.getExtras().getBundle("ExtraData");
        // The pause, which can block for up to 15 minutes, runs before the timeout job is
        // scheduled.
        checkActivationPause(extras);
        ServiceContainer.getInstance().getJobScheduler().scheduleJob(new JobRequest(JobType.ACTIVATION_TIMEOUT_JOB), ActivationTimeoutJob.TIMEOUT_MILLIS);
        try {
            // A disconnected network fails at once, through the catch blocks below, with
            // ERROR_NETWORK_DISCONNECTED.
            if (!ServiceContainer.getInstance().getPlatformManager().getDeviceInfo().isConnected()) {
                throw new ServiceFailureException(ErrorCode.ERROR_NETWORK_DISCONNECTED, "Network must be connected to complete activation", new String[0]);
            } else {
                Db db = ServiceContainer.getInstance().getDb();
                long activationTime;

                clearPersonalDpcFlag(db);

                // An activated device gets progress 1 and no result fields, with no error and no
                // status change.
                if (getActivationStatus2().equals(ActivationState.ACTIVATED)) {
                    logger.log(ReportLogger.infoLevel, ActivationJob.class, "Already activated - finishing activation job");

                    EnrollmentPendingStateData enrollmentStateData = new EnrollmentPendingStateData();
                    enrollmentStateData.setProgress(1);

                    Bundle retVal = new Bundle();
                    retVal.putParcelable("enrollmentStateData", enrollmentStateData);
                    return retVal;
                } else {
                    // Stored or new: the server and QR code screens come here without a discovery, before any direct boot data is stored.
                    DirectBootProfile directBootProfile = (DirectBootProfile) db.getProfileByType(DbEnum.DIRECT_BOOT_DATA);
                    // The status is set to in progress before any activation step; both error
                    // paths later set it back to NOT_ACTIVATED.
                    directBootProfile.setActivationStatus(ActivationState.ACTIVATION_IN_PROGRESS);
                    db.saveProfile(directBootProfile);

                    setClientVersion(db);
                    disableDeviceAdmin();

                    // The stored management type comes first; the "management_type" extra is used
                    // only when no type is stored.
                    String type = db.getDirectBootManagementType();
                    if (TextUtils.isEmpty(type) && extras != null) {
                        type = extras.getString("management_type");
                    }

                    activationTime = parseActivationTime(extras);
                    if (!TextUtils.isEmpty(type)) {
                        // Full control's second phase creates the work profile: its device owner's, not the profile's own client.
                        if ("AFW_FULL_CONTROL".equalsIgnoreCase(type) && ServiceContainer.getInstance().getPlatformManager().supportsAfw()
                                && !ServiceContainer.getInstance().getPlatformManager().isProfileOwner()) {
                            // This returns without reaching the getSuccess check below, so only a
                            // thrown exception can fail this route.
                            return activateFullControl(enrollment, resourceProvider, extras, directBootProfile, activationTime);
                        } else {
                            //when BES is moved to EMA managed profile
                            data = activateAfwContainer(enrollment, extras, resourceProvider, type, db);
                        }
                    } else {
                        // The single-instance profiles the activation steps read (server capabilities), as the first phase's secure() creates them.
                        ServiceContainer.getInstance().getActivationHelper().initProfiles(db);
                        storeZeroTouchData(extras, db);
                        // Server enrollment must finish before capabilities are requested and
                        // device info is sent, since those calls use the enrolled connection.
                        final boolean activationRequired = activateWithServer(resourceProvider, extras, data, enrollment, db);
                        new ServerCapabilitiesRequester().requestServerCapabilities(null);
                        sendProgress(resourceProvider.getString(R.string.activation_stage_secured));

                        // Send device info and retrieve activation data
                        new EnrollmentHelper().refreshDeviceInfo(ServiceContainer.getInstance(), db);
                        // A non-empty attestation nonce marks attestation as triggered in the
                        // direct boot profile; the same nonce later goes to performActivation and
                        // completeActivation.
                        VolatileActivationData vad = new EnrollmentHelper().fetchSupplementalInfo(ServiceContainer.getInstance(), db, null);
                        if (!TextUtils.isEmpty(vad.getSafetyNetAttestationNonce())) {
                            directBootProfile = (DirectBootProfile) db.findProfile(DbEnum.DIRECT_BOOT_DATA);
                            directBootProfile.setSafetyNetAttestationTriggered(true);
                            db.saveProfile(directBootProfile);
                        }

                        // The type is read again because enrollment has just saved the server's
                        // management type.
                        type = db.getDirectBootManagementType();
                        new EnrollmentHelper().sendDeviceInfoForMode(ServiceContainer.getInstance(), type, null);

                        sendProgress(resourceProvider.getString(R.string.activation_stage_activating));

                        // Null extras throw here and are handled by the catch-all as
                        // ERROR_CANNOT_BE_ACTIVATED_AT_THIS_TIME.
                        Objects.requireNonNull(extras);
                        boolean isMultipleSyncActivationSupported = extras.getBoolean("isSynchronousAuthLaunch", false);
                        // "shouldMigrateAccount" becomes performActivation's suppressFeed
                        // argument, and isSynchronousAuthLaunch becomes its requestTime argument.
                        boolean activation = extras.getBoolean("shouldMigrateAccount", false);

                        new ActivationValidator().validateCombination(db, isMultipleSyncActivationSupported);

                        directBootProfile = (DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA);
                        // Activation starts with the license type and the bdmi flag of a freshly
                        // read direct boot profile.
                        ServiceContainer.getInstance().getPlatformManager().startActivation(type, directBootProfile.getKnoxLicenseType(), new m0.ValueTriple(), new HashMap<>(), directBootProfile.isBdmiDirectOnly());
                        enrollment.blockGooglePlayUpdates(isMultipleSyncActivationSupported);

                        // If the notice is shown and not accepted, the PersonalSideActionException
                        // is handled by the catch blocks below.
                        fetchOrganizationNotice();

                        // A decline returns clearAndReset's progress 2 bundle as a normal result,
                        // without calling handleActivationError.
                        if (orgNoticeDeclined) {
                            logger.log(ReportLogger.infoLevel, ActivationJob.class, "User has declined the organization notice");
                            return clearAndReset();
                        }

                        // A false result means activation continues outside this job, so
                        // stopPersonalScope's progress 1 is returned.
                        if (!performActivation(db, enrollment, activation, isMultipleSyncActivationSupported, vad.getSafetyNetAttestationNonce(), false, activationRequired, activationTime)) {
                            return stopPersonalScope();
                        }

                        data = completeActivation(type, resourceProvider, db, enrollment, false, isMultipleSyncActivationSupported, vad.getSafetyNetAttestationNonce(), false, extras);
                        ServiceContainer.getInstance().getActivationTracker().onActivationCompleted();
                    }
                }
            }
        } catch (ServiceException e) {
            // ServiceException supplies its internal message and args; EmaException supplies
            // message and details; any other exception gets a generic code, an empty message and
            // no args.
            logger.logException(e);
            handleActivationError(extras, data, enrollment, e.errorCode, e.internalMessage, e.args);
        } catch (app.device2.EmaException e) {
            logger.logException(e);
            handleActivationError(extras, data, enrollment, e.errorCode, e.message, e.details);
        } catch (Exception e) {
            logger.logException(e);
            handleActivationError(extras, data, enrollment, ErrorCode.ERROR_CANNOT_BE_ACTIVATED_AT_THIS_TIME, "", new String[0]);
        } finally {
            // Runs on every route, including the early returns, so the activation-process mark is
            // always cleared.
            enrollment.setActivationProcessMark(false);
        }

        // Any failure recorded in data resets the stored status and the checker again, then
        // throws. ErrorCode.valueOfInt turns the stored int back into a code, and the data objects
        // are copied into a String array.
        if (!data.getSuccess()) {
            Db db = ServiceContainer.getInstance().getDb();
            DirectBootProfile directBootProfile = (DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA);
            if (directBootProfile != null) {
                directBootProfile.setActivationStatus(ActivationState.NOT_ACTIVATED);
                db.saveProfile(directBootProfile);
            }
            ActivationChecker.getInstance().setActivated(false);

            Object[] dataArgs = data.getData();
            if (dataArgs == null) {
                throw new ServiceFailureException(ErrorCode.valueOfInt(data.getCode()), data.getMessage(), new String[0]);
            } else {
                throw new ServiceFailureException(ErrorCode.valueOfInt(data.getCode()), data.getMessage(), Arrays.copyOf(dataArgs, dataArgs.length, String[].class));
            }
        }
        return buildResultBundle(data);
    }

    private Bundle activateFullControl(Enrollment enrollment, ResourceProvider resourceProvider, Bundle extras, DirectBootProfile directBootProfile, long activationTime) throws ActivationTimeoutException, ServiceFailureException, NetworkException, MdmException, PolicyException, ConfigRetrievalException, ActivationException2, ActivationException, KnoxLicenseException, ApplicationException, CredentialStoreException, EnrollmentException, InvalidActivationException, SecurePrefsException, KnoxKeyException, provisioning.ProvisioningException, AccountException {
        // The Knox license is applied before prepareProfiles restores credentials, using the enrol
        // profile's darksite flag.
        if (directBootProfile.getKnoxLicenseType() != KnoxLicenseKeyType.none) {
            ServiceContainer.getInstance().createEnrollmentExecutor().applyKnoxLicenseKey(((EnrolProfile) ServiceContainer.getInstance().getDb().getProfile(DbEnum.ENROL_DATA)).isDarksiteServer());
        }

        prepareProfiles(extras);
        sendProgress(resourceProvider.getString(R.string.activation_stage_activating));
        ServiceContainer.getInstance().getPlatformManager().getComponentToggler().setComponentEnabled(false, EMADeviceAdminService.class);

        if (directBootProfile.getKnoxLicenseType() == KnoxLicenseKeyType.kpedualdar) {
            ServiceContainer.getInstance().getKnoxHelper().configureBelviVex();
        }

        // Phase two gets the extras and the parsed time; the job itself reports only progress 1.
        enrollment.afwFullControlPhaseTwo(extras, activationTime);
        return stopPersonalScope();
    }

    private ReturnData activateAfwContainer(Enrollment enrollment, Bundle extras, ResourceProvider resourceProvider, String type, Db db) throws ServiceFailureException, NetworkException, MdmException, PolicyException, ConfigRetrievalException, ActivationException2, ActivationException, KnoxLicenseException, ActivationConfigException, CredentialStoreException, EmaException, EnrollmentException, InvalidActivationException, SecurePrefsException, KnoxKeyException, ResponseSendException, AccountException, SecureStorageException, config.ConfigRetrievalException {
        logger.log(ReportLogger.debugLevel, ActivationJob.class, "BesClient was moved to configured AFW container");
        prepareProfiles(extras);

        sendProgress(resourceProvider.getString(R.string.activation_stage_activating));

        new ServerCapabilitiesRequester().requestServerCapabilities(null);
        // The synchronous flag becomes completeActivation's management argument, and "NONCE" and
        // "isCommonCriteria" come straight from the extras.
        final boolean multipleSyncActivation = extras.getBoolean("isSynchronousAuthLaunch", false);
        // Without migration this is true. With migration it is true only if "account_migrated" is
        // set, so migrate_database=true with account_migrated=false gives false.
        final boolean isAccountMigrated = !extras.getBoolean("migrate_database", false) || extras.getBoolean("account_migrated", false);
        return completeActivation(type, resourceProvider, db, enrollment, isAccountMigrated, multipleSyncActivation, extras.getString("NONCE"), extras.getBoolean("isCommonCriteria"), extras);
    }

    private void disableDeviceAdmin() {
        PlatformManager platformManager = ServiceContainer.getInstance().getPlatformManager();
        // The admin service is disabled only on standard Knox or afw-capable platforms; otherwise
        // nothing changes.
        if (m0.KnoxCapabilities.isStandardSupported() || platformManager.supportsAfw()) {
            platformManager.getComponentToggler().setComponentEnabled(false, EMADeviceAdminService.class);
            isAllowed(false);
        }
    }

    @Override
    protected boolean canRun() {
        // A failed upgrade prevents the job from running at all.
        return !hasFailedUpgrade();
    }

    @Override
    protected Bundle computeResult() throws ServiceFailureException {
        try {
            // isAllowed(true) is called only after runActivation returns, and isAllowed(false) on
            // any exception. Java's precise rethrow lets the catch of Exception still declare only
            // ServiceFailureException.
            isActionAllowed(true, true);
            final Bundle result = runActivation();
            isAllowed(true);
            return result;
        } catch (Exception e) {
            isAllowed(false);
            throw e;
        }
    }

    @Override
    protected String getJobName() {
        // The fixed name that identifies this job to the job framework.
        return "ActivationJob";
    }
}
