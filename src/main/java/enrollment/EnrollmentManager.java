/*
 * Runs a device activation in two phases through the Db profiles and the shared ServiceContainer.
 * secure() saves the activation extras, enrolls the device through registrationHelper, validates
 * the activation type and provisions, returning the bundle from provisioningHelper. enroll()
 * applies license keys, sets up accounts, gets an optional SafetyNet token, runs
 * postActivationActions, then runEnrollment against the server and builds the result bundle. Both
 * entry points catch every exception, record it in a failed ReturnData via
 * reportActivationFailure, and rethrow it as an EnrollmentException carrying that code, message
 * and parameters. Most steps pass state through DirectBootProfile, EnrolProfile and
 * ServerCapabilitiesProfile, which are read from and saved back to the Db.
 */
package enrollment;

import activation.ServerCapabilitiesChecker;
import activation.ActivationHelper;
import provisioning.ActivationValidator;
import provisioning.ProvisioningHelper;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;
import android.util.Base64;

import app.ServiceContainer;

import z.ContainerOperations.AttestationType;
import z.AttestationResult;
import z.EmaException;

import com.garrobex.ema.service.EMADeviceAdminService;
import com.garrobex.ema.service.core.config.ConfigSignatureType;
import com.garrobex.ema.service.core.config.ConfigTaskIdEnum;
import com.garrobex.ema.service.core.enrollment.EnrollmentUtil;
import com.garrobex.ema.service.core.enrollment.KnoxKeyLicenseManager;
import com.garrobex.ema.service.core.enrollment.VolatileActivationData;
import com.garrobex.ema.service.core.utils.UnmanageReason;
import com.garrobex.ema.service.persistence.BulkProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.EnrolProfile;
import com.garrobex.ema.service.persistence.GoodDynamicsProfile;
import com.garrobex.ema.service.persistence.MaConfigDataProfile;
import com.garrobex.ema.service.persistence.ServerCapabilitiesProfile;
import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.ema.ui.good.ThirdPartyAppAuthorizationActivity;
import com.garrobex.ema.ui.task_manager.ReturnData;
import com.garrobex.emalib.bdmitransport.MDMInterface;
import com.garrobex.emalib.util.ActivationTypes;
import com.garrobex.emalib.util.ManagementModes;
import com.garrobex.emalib.util.ExtendedKeyUsage;
import com.garrobex.emalib.util.EmmRuntimeException;
import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.KnoxLicenseKeyType;
import com.brarovia.mdm.v1.dto.Certificate;
import com.brarovia.mdm.v1.dto.Certificates;
import com.brarovia.mdm.v1.dto.EnrollmentStateType;
import com.brarovia.mdm.v1.dto.EnrolmentState;
import com.brarovia.mdm.v1.dto.MisaBex;
import com.brarovia.mdm.v1.dto.ItemList;
import com.brarovia.mobilefusion.client.R;

import app.config.ActivationException;
import app.config.GooglePlayOutdatedException;
import app.config.InvalidActivationException;
import app.config.KnoxLicenseException;
import app.config.PermissionDeclinedException;
import app.config.ResourceProvider;

import config.ConfigRetrievalException;
import config.ConfigRetriever;

import app.device2.ActivationChecker;
import app.device2.CertificateTrust;
import credential.CredentialStoreException;
import x1.KnoxServiceException;
import common.KnoxKeyException;
import account.AccountException;
import core.EnrollmentException;
import app.device2.NetworkException;
import app.device2.ServiceException;

import java.io.ByteArrayInputStream;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.Collection;
import java.util.Map;
import java.util.Objects;

import app.jobs.Job;
import app.jobs.JobType;

import m0.ValueTriple;

import x1.KnoxLicenseEntry;
import com.garrobex.emalib.util.MdmException;

import prefs.SecurePrefsException;

import logging.AuditLogger;
import logging.ReportLogger;

import keystore.SecureStorageException;

import server.ResponseSendException;

import state.ActivationState;

import app.upgrade.LocationPermissionGranter;
import app.upgrade.OsVersionUpdater;

public class EnrollmentManager {

    /**
     * Many steps go through ServiceContainer.getInstance() rather than this field, so a different
     * container passed to the constructor does not redirect those calls.
     */
    private final ServiceContainer container;
    private final Db database;
    /**
     * Supplies the localized strings used for progress messages and for the
     * unauthorized-configuration error that runEnrollment returns.
     */
    private final ResourceProvider context;

    /**
     * Only secure() uses this, to check the stored combination and the activation type once device
     * info has been sent.
     */
    private final ActivationValidator activationValidator;

    /**
     * Holds the persistence and setup steps shared by secure() and enroll(): client version,
     * serial number, profile initialization, activation time and key store provider configuration.
     */
    private final ActivationHelper activationSetup;

    /**
     * Does the server-facing enrollment work; it also turns failures into ReturnData through
     * handleEnrollmentFailure.
     */
    private final EnrollmentHelper registrationHelper;

    /**
     * Turns the final ReturnData and activation state into the Bundle that secure() and enroll()
     * return.
     */
    private final ProvisioningHelper provisioningHelper;

    /**
     * Resets the policy state and applies the IT policy once it has been retrieved; used by
     * postActivationActions.
     */
    private final PolicyHandler policyHandler;

    private final ReportLogger logger = ReportLogger.getInstance();

    public EnrollmentManager(
        ServiceContainer container,
        Db database,
        ResourceProvider context,
        ActivationValidator activationValidator,
        ActivationHelper activationSetup,
        EnrollmentHelper registrationHelper,
        ProvisioningHelper provisioningHelper,
        PolicyHandler policyHandler
    ) {
        // The constructor only stores its collaborators and checks none of them, so a null
        // argument fails later, at the first step that uses it.
        super();
        this.container = container;
        this.database = database;
        this.context = context;
        this.activationValidator = activationValidator;
        this.activationSetup = activationSetup;
        this.registrationHelper = registrationHelper;
        this.provisioningHelper = provisioningHelper;
        this.policyHandler = policyHandler;
    }

    /**
     * Restarts the event receiver and clears the platform status monitor. postActivationActions
     * calls this after device info has been sent to the server.
     */
    private void resetServices() {
        ServiceContainer.getInstance().getEventReceiver().start();
        ServiceContainer.getInstance().getPlatformManager().getStatusMonitor().reset();
    }

    public boolean isGoodDynamicsPending() {
        // Returns true only when the profile exists and its state is neither UNDETERMINED nor
        // SUCCESSFUL. Any other state counts as pending, and a missing profile gives false.
        GoodDynamicsProfile profile = (GoodDynamicsProfile) database.findProfile(DbEnum.GOOD_DYNAMICS);
        return profile != null &&
            profile.getActivationState() != GoodDynamicsProfile.ActivationStatus.UNDETERMINED &&
            profile.getActivationState() != GoodDynamicsProfile.ActivationStatus.SUCCESSFUL;
    }

    /**
     * Sends the enroll intent to Knox UMC for bulk enrolled devices.
     *
     * @param db
     */
    public void sendBulkEnrollIntent(Db db) {
        // Reads the bulk profile from the Db passed in, not from the database field. enroll()
        // passes the field, so both refer to the same store there.
        BulkProfile bulkProfile = (BulkProfile) db.getProfileByType(DbEnum.BULK_DATA);

        // The enroll broadcast goes out only for bulk enrollments; otherwise this method does
        // nothing.
        if (bulkProfile.isBulkEnrollment()) {
            Intent intent = new Intent("com.sec.enterprise.knox.intent.action.ENROLL");
            intent.putExtra("com.sec.enterprise.knox.intent.extra.APP_SECRET", bulkProfile.getUMCSecret());
            try {
                // Reading the device ID can throw SecurityException when READ_PHONE_STATE has not
                // been granted. In that case an empty ID is sent, the user is asked for the
                // permission, and the broadcast still goes out.
                intent.putExtra("com.sec.enterprise.knox.intent.extra.DEVICE_ID",
                    ServiceContainer.getInstance().getPlatformManager().getDeviceInfo().getDeviceId());
            } catch (SecurityException e) {
                logger.log(ReportLogger.infoLevel, EnrollmentManager.class, "don't have permission to get device info");
                intent.putExtra("com.sec.enterprise.knox.intent.extra.DEVICE_ID", "");
                ServiceContainer.getInstance().getNotificationHelper().showPermissionsNotification(Collections.singletonList(Manifest.permission.READ_PHONE_STATE));
            }

            ServiceContainer.getInstance().getPlatformManager().getActivityLauncher().sendBroadcast(intent);
            logger.log(ReportLogger.infoLevel, EnrollmentManager.class, "Successfully sent ACTION_ENROLL to UMC");
        }
    }

    /**
     * Disable the existing DeviceAdmin service.
     */
    private void disableDeviceAdmin(Job.CompletionHandler handler) {
        // Turns off the device-admin component, then finishes the pending job with false through
        // the device enforcer. enroll() calls this before it knows whether activation will
        // succeed.
        container.getPlatformManager().getComponentToggler().setComponentEnabled(false, EMADeviceAdminService.class);
        container.getDeviceEnforcer().finishJob(handler, false);
    }

    /**
     * If the client runs as profile owner, processes the bundle, sends the CSR if requested and resets the wallpaper.
     * 
     * @param bundle
     * @throws SecurePrefsException
     */
    private void processPolicyOwnerBundle(Bundle bundle) throws SecurePrefsException, errors.ActivationException {
        // The profile-owner and device-owner branches are exclusive, and a client that is neither
        // does nothing here. enroll() calls this before it reads any other extra.
        if (this.container.getPlatformManager().isProfileOwner()) {
            activationSetup.activate(bundle);

            boolean shouldSendCsrAfterCheckups = false;
            // A null bundle can never request the CSR, so only the activation and the wallpaper
            // reset run in that case.
            if (bundle != null && bundle.getBoolean("shouldSendCsrFromPO")) {
                shouldSendCsrAfterCheckups = true;
            }

            if (shouldSendCsrAfterCheckups) {
                ServiceContainer.getInstance().getPlatformManager().addPersonalCsrIntentFilter();
            }

            this.container.getWallpaperHelper().resetWallpaper(null);
        } else if (this.container.getPlatformManager().isDeviceOwner()) {
            // Setup is completed only while ActivationChecker still reports it as pending. The
            // container is reinitialized in every device-owner case.
            if (ActivationChecker.getInstance().isSetupPending()) {
                this.container.getPlatformManager().completeSetup();
            }
            ServiceContainer.reinitialize();
        }
    }

    /**
     * Marks r as failed with the given code and message. enroll() and secure() later read these
     * fields to build the EnrollmentException they throw.
     */
    private void reportActivationFailure(ReturnData r, ErrorCode code, String errorMsg, String[] params) {
        r.setSuccess(false);
        r.setCode(code.getValue());
        r.setMessage(errorMsg);

        try {
            // Requests the server enrolment state with the NOT_ENROLLED ordinal. A Knox service or
            // network failure on this call is only logged, so the local failure handling below
            // still runs.
            container.getMdmFactory().getInterface().getEnrolmentState(EnrollmentStateType.NOT_ENROLLED.ordinal());
        } catch (KnoxServiceException | NetworkException e) {
            logger.logException(e);
        }
        // Passes 0 for both server error code and subcode, unlike the KnoxServiceException path in
        // runEnrollment, which forwards the server's own values.
        registrationHelper.handleEnrollmentFailure(container, database, context, 0, 0, code, params);
    }

    /**
     * Obtains the attestation from the device to verify with the server.
     * 
     * @param safetyNetNonce
     * @return
     * @throws ActivationException
     * @throws EmaException
     */
    public String fetchSafetyNetAttestation(String safetyNetNonce) throws ActivationException, EmaException, GooglePlayOutdatedException {
        // Attestation is only needed when the server sent a nonce.
        if (TextUtils.isEmpty(safetyNetNonce)) {
            logger.log(ReportLogger.infoLevel, EnrollmentManager.class, "No nonce received from the server. SafetyNet attestation is not needed.");
            return null;
        }
        // A SafetyNet attestation is requested with the server nonce and 0L as the last argument;
        // the result carries either an error code or the token.
        AttestationResult response = ServiceContainer.getInstance().getPlatformManager().getRestrictionManager()
            .requestAttestation(AttestationType.SAFETY_NET, safetyNetNonce, 0L);
        // An outdated Play services install gets its own exception type so that callers can tell
        // it apart. Any other non-NO_ERROR code becomes a generic ActivationException with no
        // parameters.
        if (response.errorCode == ErrorCode.ERROR_GOOGLE_PLAY_SERVICES_OUTDATED.getValue()) {
            throw new GooglePlayOutdatedException(
                "Unable to perform device attestation because Play Service is outdated on device. Activation failed.");
        } else if (response.errorCode != ErrorCode.NO_ERROR.getValue()) {
            throw new ActivationException("Unable to perform device attestation. Activation failed.", new String[0]);
        } else {
            return response.attestationToken;
        }
    }

    /**
     * Applies the Knox VPN flag if needed.
     */
    private void applyKnoxVpnFlag() {
        // The direct-boot profile is read with getProfile, and the capabilities profile with
        // findProfile.
        DirectBootProfile directBootProfile = (DirectBootProfile) database.getProfile(DbEnum.DIRECT_BOOT_DATA);
        ServerCapabilitiesProfile serverCapabilitiesProfile = (ServerCapabilitiesProfile) database.findProfile(DbEnum.SERVER_CAPABILITIES);

        // All three conditions must hold: an Android Enterprise activation type, a license type
        // other than none, and server support for this VPN mode on Android Enterprise. If any one
        // fails, nothing changes.
        if (ManagementModes.isAndroidEnterprise(database.getActivationType()) && directBootProfile.getKnoxLicenseType() != KnoxLicenseKeyType.none
            && serverCapabilitiesProfile.isKnoxVpnOnAfwSupported()) {

            logger.log(ReportLogger.infoLevel, EnrollmentManager.class, "Setting use Knox VPN flag");
            // The direct-boot profile is loaded again with findProfile before the flag is set, and
            // that fresh copy is what gets saved.
            directBootProfile = (DirectBootProfile) database.findProfile(DbEnum.DIRECT_BOOT_DATA);
            directBootProfile.setUseKnoxApisForAfwVPN(true);
            database.saveProfile(directBootProfile);
            // The VPN flag also marks admin as required on the platform manager, right after the
            // profile is saved.
            ServiceContainer.getInstance().getPlatformManager().setAdminRequired(true);
        }
    }

    /**
     * Retrieves and stores the BDMI decryption certificate received from server.
     * 
     * @param mdmi
     * @throws EnrollmentException
     * @throws NetworkException
     * @throws EmmRuntimeException
     */
    private void syncBdmiSigning(MDMInterface mdmi, boolean isCommonCriteria) throws EnrollmentException, NetworkException, EmmRuntimeException, MdmException {

        // Three outcomes: no capabilities or no decryption-certificate support only logs a
        // message; signing supported but not active changes nothing; signing active stores the
        // certificate and sets the flag.
        ServerCapabilitiesProfile capProfile = (ServerCapabilitiesProfile) database.findProfile(DbEnum.SERVER_CAPABILITIES);

        if (capProfile == null || !capProfile.isBdmiDecryptionCertificateSupported()) {
            logger.log(ReportLogger.infoLevel, EnrollmentManager.class, "Server decryption certificate is not provided");
        } else if (capProfile.isBdmiSigningSupported()) {
            logger.log(ReportLogger.infoLevel, EnrollmentManager.class, "Server reports BDMI signing capability support");

            boolean isBdmiSigningActivated = mdmi.isBdmiSigningActive();

            if (isBdmiSigningActivated) {
                logger.log(ReportLogger.infoLevel, EnrollmentManager.class, "Server reports BDMI signing feature active");

                // Get the decryption certificate chain data from the server's response and persist it.
                persistBdmiCertificate(mdmi.getCertificate(), isCommonCriteria);

                DirectBootProfile dbProfile = (DirectBootProfile) database.getProfile(DbEnum.DIRECT_BOOT_DATA);
                dbProfile.setIsBDMISigningActive(true);
                database.saveProfile(dbProfile);
            }
        }
    }

    private void grantAccountsPermission(String s) throws ActivationException {
        // The match is exact and case-sensitive, unlike the equalsIgnoreCase check in
        // markPlatformActivated. Other activation types request no permission.
        if ("AFW_WORK_SPACE_ONLY".equals(s)) {
            try {
                ServiceContainer.getInstance().getPlatformManager().getPermissionRequester()
                    .requestPermission("android.permission.GET_ACCOUNTS");
            } catch (PermissionDeclinedException pde) {
                // A declined permission becomes an ActivationException that names the permission
                // and keeps the original exception as its cause.
                throw new ActivationException("Failed to grant permission: " + pde.getPermission(), new String[0], pde);
            }
        }
    }

    public void markPlatformActivated(String activationType, boolean frpEnabled, PlatformManager manager) throws SecurePrefsException, errors.ActivationException {
        // Only the work-space-only type, in any letter case, is marked activated. The key store
        // provider is configured for every type.
        if ("AFW_WORK_SPACE_ONLY".equalsIgnoreCase(activationType)) {
            EnrollmentUtil.setPlatformActivated(database, manager, true);
        }
        // secure() passes its license-validity result from enrollDevice as frpEnabled here.
        activationSetup.configureKeyStoreProvider(manager, database, frpEnabled);
    }

    /**
     * Performs the actual enrollment against the server.
     * 
     * @param hasCommonCriteriaExtra
     * @throws EnrollmentException
     * @throws NetworkException
     * @throws EmmRuntimeException
     */
    public ReturnData runEnrollment(boolean hasCommonCriteriaExtra) throws EnrollmentException, NetworkException, EmmRuntimeException, MdmException {
        MDMInterface mdmi;
        // BDMI signing data is synced before hardware info is sent and before the enrolment state
        // is requested, so a bad decryption certificate ends enrollment here with an
        // EnrollmentException.
        mdmi = ServiceContainer.getInstance().getMdmFactory().getInterface();

        // Save the server certificate data if the server reports BDMI signing capability
        syncBdmiSigning(mdmi, hasCommonCriteriaExtra);

        registrationHelper.sendHardwareInfo(container);

        EnrolmentState enrolmentState;
        try {
            // Requests the server enrolment state with the ENROLLED ordinal. Its result gives the
            // activation time stored a few steps below.
            enrolmentState = mdmi.getEnrolmentState(EnrollmentStateType.ENROLLED.ordinal());
        } catch (KnoxServiceException e) {
            logger.logException(e);
            // The server's own error code and subcodes are forwarded. The failure result is
            // returned instead of throwing, so the caller continues with an unsuccessful
            // ReturnData.
            return registrationHelper.handleEnrollmentFailure(container, database, context, e.knoxErrorCode, e.knoxErrorSubcode, e.errorCode,
                e.args);
        }

        DirectBootProfile directBootProfile = (DirectBootProfile) database.getProfile(DbEnum.DIRECT_BOOT_DATA);
        // The audit entry records the tenant ID and the enrollment reference identifier read from
        // the direct-boot profile.
        AuditLogger.getInstance().onFlagCleared(5, true, "Reference identifier of MDM server [" +
               directBootProfile.getTenantId() + "] during enrollment is: " + directBootProfile.getEnrollmentReferenceIdentifier());
        activationSetup.saveActivationTime(database, enrolmentState);

        ReturnData r = new ReturnData(true);
        // Remove IsFirstAfwBootup flag from EnrolProfile.
        EnrolProfile enrol = (EnrolProfile) database.getProfile(DbEnum.ENROL_DATA);
        // The first-boot flag is removed and saved before the profile is marked ACTIVATED, so both
        // changes are persisted before any certificate or profile retrieval starts.
        enrol.removeIsFirstAfwBootup();
        database.saveProfile(enrol);

        directBootProfile.setActivationStatus(ActivationState.ACTIVATED);
        database.saveProfile(directBootProfile);
        // The in-memory activation flag is set only after the ACTIVATED status has been saved to
        // the direct-boot profile.
        ActivationChecker.getInstance().setActivated(true);
        if (r.getSuccess()) {
            new OsVersionUpdater(database).update();
            logger.log(ReportLogger.infoLevel, EnrollmentManager.class, "<<<<<<<<<<< ------ Activation complete! ------ >>>>>>>>>>>");
            AuditLogger.getInstance().onFlagCleared(5, true, "Enrollment is successful");
            // This success message is the one enroll() passes on in its result bundle.
            r.setMessage("Enrollment is successful");
            logger.log(ReportLogger.infoLevel, EnrollmentManager.class,
                "Device activation type: " + database.getActivationType());
        } else
            return r;

        // A failure to grant key store access is only logged as a warning; enrollment goes on.
        try {
            // grant keystore access to our package
            ServiceContainer.getInstance().getPlatformManager().getCredentialStore().grantAccess(
                "com.brarovia.mobilefusion.client");
        } catch (ServiceException e) {
            logger.log(ReportLogger.warningLevel, EnrollmentManager.class,
                "Failed to grant keystore access for package com.brarovia.mobilefusion.client");
        }

        // allow app to access configured Knox credentials
        ServiceContainer.getInstance().getCertificateLifecycleManager().grantCatalogAccess(
            "com.brarovia.mobilefusion.client");

        // Any exception from the profile retrieval is swallowed. What counts afterwards is which
        // config tasks the retriever reports as completed.
        ConfigRetriever configRetriever = registrationHelper.newCertificateRequest(true);

        try {
            configRetriever.retrieve();
        } catch (Exception e) {
            logger.log(ReportLogger.warningLevel, EnrollmentManager.class,
                "Error occurred getting the profiles.  Will attempt to retrieve again.");
        }

        // For BDMI-direct-only devices, the CA, certificate credential, application and
        // communication VPN profile tasks must all complete. If any one is missing, the device is
        // unmanaged and a failed ReturnData is returned instead of the success result.
        if (directBootProfile.isBdmiDirectOnly()) {
            if (!configRetriever.isTaskCompleted(ConfigTaskIdEnum.CONFIG_CA_PROFILES_TASK_ID.getValue())
                || !configRetriever.isTaskCompleted(ConfigTaskIdEnum.CONFIG_CERTCREDENTIAL_PROFILES_TASK_ID.getValue())
                || !configRetriever.isTaskCompleted(ConfigTaskIdEnum.CONFIG_APPLICATION_PROFILES_TASK_ID.getValue())
                || !configRetriever.isTaskCompleted(ConfigTaskIdEnum.CONFIG_COMMUNICATION_VPN_PROFILES_TASK_ID.getValue())) {
                // If we fail to retrieve the required profiles we need to unmanage the device
                logger.log(ReportLogger.warningLevel, EnrollmentManager.class,
                    "Device unmanage reason: Error occurred getting the required NIAP profiles");
                ServiceContainer.getInstance().createActivationCoordinator().unmanageQuick(true, false, false,
                    UnmanageReason.ENROLLMENT_COMPLETION_ERROR);
                // enroll() puts this failed ReturnData into its result bundle rather than
                // throwing, because it only throws for exceptions.
                ReturnData data = new ReturnData(false);
                data.setCode(ErrorCode.ERROR_APPLYING_CONFIG.getValue());
                data.setMessage(context.getString(R.string.ERROR_1011_ENROL_ACTIVATE_UNAUTHORIZED));
                return data;
            }
        }

        // Default polls and the IT policy non-compliance nag poll are scheduled only once
        // enrollment has succeeded and the required profiles check has passed.
        ServiceContainer.getInstance().getJobScheduler().scheduleDefaultPolls();

        // init IT Policy Regulation Non-Compliance Nag
        ServiceContainer.getInstance().getJobScheduler().schedulePoll(JobType.IT_POLICY_REGULATION_NAG_POLL);

        // Location permission is granted last, after the polls are scheduled.
        LocationPermissionGranter.grant(ServiceContainer.getInstance().getPlatformManager());

        return r;
    }

    /**
     * Resets the services that are required for the secure components.
     */
    private void resetActivationServices() {

        // reset services
        ServiceContainer.getInstance().resetEnrollmentService();
        // Enrollment and config services are reset, then the platform policy manager, certificate
        // manager and state, and then the location provider and tracker are cleared.
        ServiceContainer.getInstance().resetConfigService();
        ServiceContainer.getInstance().getPlatformManager().resetPolicyManager();
        ServiceContainer.getInstance().getPlatformManager().resetCertificateManager();
        ServiceContainer.getInstance().getPlatformManager().resetState();
        ServiceContainer.getInstance().clearLocationProvider();
        ServiceContainer.getInstance().clearLocationTracker();
    }

    /**
     * Collect Knox license keys for the specified type of a Knox licensing and persist their license ids.
     * 
     * @param source
     *            the source of the Knox licensing
     * @param isCc
     *            whether Knox licensing is being performed in Common Criteria mode
     * @return Knox license key data for standard, premium and KPE.
     * @throws EnrollmentException
     * @throws NetworkException
     * @throws EmmRuntimeException
     * @throws KnoxLicenseException
     */
    private ValueTriple collectKnoxLicenseKeys(KnoxLicenseKeyType source, boolean isCc) throws EnrollmentException, NetworkException, EmmRuntimeException,
            KnoxLicenseException, KnoxKeyException, MdmException {
        // The license manager fetches keys through the container's MDM factory. Whether a local
        // key is allowed depends on the stored server capabilities.
        KnoxKeyLicenseManager licenseManager = new KnoxKeyLicenseManager(source, container.getMdmFactory());
        ServerCapabilitiesChecker serverCaps = new ServerCapabilitiesChecker(database);
        // Each key type absent from the returned map yields a null key. For example, a map holding
        // only premium gives ValueTriple(null, premiumKey, null).
        Map<KnoxLicenseKeyType, KnoxLicenseEntry> keys = licenseManager.getKnoxLicenseKey(serverCaps.supportsLocalKey(), isCc);

        // The three keys are mapped in a fixed order: standard becomes the first value, premium
        // the second and kpedualdar the third. Any other type in the map is ignored.
        String legacyKey = null;
        if (keys.containsKey(KnoxLicenseKeyType.standard)) {
            legacyKey = keys.get(KnoxLicenseKeyType.standard).getLicenseContent();
        }
        String premiumKey = null;
        if (keys.containsKey(KnoxLicenseKeyType.premium)) {
            premiumKey = keys.get(KnoxLicenseKeyType.premium).getLicenseContent();
        }
        String kpeKey = null;
        if (keys.containsKey(KnoxLicenseKeyType.kpedualdar)) {
            kpeKey = keys.get(KnoxLicenseKeyType.kpedualdar).getLicenseContent();
        }

        // License IDs are stored for the whole map before the key contents are returned, so they
        // persist even if activating the keys fails afterwards.
        licenseManager.storeKnoxLicenseId(database, keys);

        return new ValueTriple(legacyKey, premiumKey, kpeKey);
    }

    /**
     * Apply Knox license key.
     * 
     * @param isObriZo
     *            whether the device is activated in Common Criteria mode
     * @throws EnrollmentException
     * @throws NetworkException
     * @throws EmmRuntimeException
     * @throws InvalidActivationException
     * @throws KnoxLicenseException
     * @throws SecurePrefsException
     */
    public void applyKnoxLicenseKey(boolean isObriZo) throws EnrollmentException, NetworkException, EmmRuntimeException, InvalidActivationException,
            KnoxLicenseException, SecurePrefsException, KnoxKeyException, ActivationException, CredentialStoreException, MdmException {
        DirectBootProfile directBootProfile = (DirectBootProfile) database.findProfile(DbEnum.DIRECT_BOOT_DATA);
        // A license type of none skips both key collection and activation.
        KnoxLicenseKeyType source = directBootProfile.getKnoxLicenseType();

        if (source != KnoxLicenseKeyType.none) {
            ValueTriple keyNeeded = collectKnoxLicenseKeys(source, isObriZo);

            // All three keys go to activation, and a null slot means that key was not returned.
            container.getPlatformManager().activateKnoxLicense(source, keyNeeded);

            // For example, with source all and a map holding standard and premium, the triple is
            // (standard, premium, null), and the premium key is activated again. For kpedualdar,
            // the third value is passed to the same reactivation call. Other source types get no
            // second call.
            if (source == KnoxLicenseKeyType.all) {
                container.getPlatformManager().reactivateKnoxPremiumKey(keyNeeded.getSecondValue());
            } else if (source == KnoxLicenseKeyType.kpedualdar) {
                container.getPlatformManager().reactivateKnoxPremiumKey(keyNeeded.getThirdValue());
            }
        }
    }

    /**
     * Assigns and applies an IT policy to the device.
     * 
     * @param operationType
     *            the type of operation used to activate this device
     */
    private void assignMisaBex(String operationType) throws SecureStorageException, ConfigRetrievalException, InvalidActivationException, NetworkException, MdmException {
        // The IT policy is fetched fresh before applying, so applyMisaBex works on the server's
        // current policy.
        registrationHelper.newCertificateRequest(true).retrieve(MisaBex.class, ConfigSignatureType.MISABEX);

        // The activation type is passed through so that the handler can apply the policy for this
        // operation type.
        policyHandler.applyMisaBex(operationType);
    }

    private void showThirdPartyAuthorization(String activationType) {
        // The authorization activity is only ever enabled here; activation types that need no
        // authorization leave the component as it is.
        if (ActivationTypes.requiresAppAuthorization(activationType)) {
            ServiceContainer.getInstance().getPlatformManager().getComponentToggler()
                .setComponentEnabled(true, ThirdPartyAppAuthorizationActivity.class);
        }
    }

    private void reportProgress(ResultReceiver resultReceiver, String stageMessage) {
        // A null receiver makes this a no-op. Every update is sent as RESULT_OK with its text
        // under "ProgressDescription", so failures are never reported through this channel.
        if (resultReceiver != null) {
            Bundle resultData = new Bundle();
            resultData.putString("ProgressDescription", stageMessage);
            resultReceiver.send(Activity.RESULT_OK, resultData);
        }
    }

    /**
     * Configures the Google accounts for an Android Enterprise activation.
     * 
     * @param fromSsoTransition
     * @param isSynchronousAuthLaunch
     * @throws NetworkException
     * @throws EmmRuntimeException
     * @throws ActivationException
     */
    public void configureEnrollmentAccounts(boolean fromSsoTransition, boolean isSynchronousAuthLaunch) throws NetworkException,
            EmmRuntimeException, ActivationException, MdmException, ResponseSendException, AccountException {

        // Both profiles are used without null checks, so they must exist before enroll() calls
        // this.
        EnrolProfile enrolProfile = (EnrolProfile) database
            .findProfile(DbEnum.ENROL_DATA);
        DirectBootProfile directBootProfile = (DirectBootProfile) database.findProfile(DbEnum.DIRECT_BOOT_DATA);
        String activationType = directBootProfile.getManagementType();
        boolean noGoogleActivationExtra = false;

        // An Android Enterprise activation with neither a Google user ID nor a domain type counts
        // as having no account data. In that case the account manager is told that no accounts
        // exist, and the method returns.
        if (ManagementModes.isAndroidEnterprise(activationType)
            && TextUtils.isEmpty(enrolProfile.getUserGoogleId()) && TextUtils.isEmpty(directBootProfile.getAfwDomainType())) {
            noGoogleActivationExtra = true;
        }

        if (noGoogleActivationExtra) {
            // Only the synchronous launch asks for the accounts permission before notifying. The
            // asynchronous path notifies without it.
            if (isSynchronousAuthLaunch) {
                grantAccountsPermission(activationType);
                ServiceContainer.getInstance().getPlatformManager().getAccountManager().notifyNoAccountsSync();
            } else {
                ServiceContainer.getInstance().getPlatformManager().getAccountManager().notifyNoAccounts();
            }
            return;
        }

        String accountsList = null;
        // Get the accounts list from the EnrolProfile, else retrieve the enrollment token
        if (ManagementModes.isAndroidEnterprise(activationType)) {
            boolean isESP151Token = false;

            // The server settings are used when the domain type is AFWACCOUNTS or an enrollment
            // token is configured. Otherwise the stored Google user ID serves as the account list.
            if (EnrolProfile.EnrolType.AFWACCOUNTS.toString().equals(directBootProfile.getAfwDomainType()) || enrolProfile.isEnrollmentTokenConfigured()) {
                grantAccountsPermission(activationType);
                Map<String, String> optionalParams = ServiceContainer.getInstance().getMdmFactory().getInterface()
                    .getSettingsMap(ActivationTypes.requiresAppAuthorization(activationType));
                String token;
                // An "enrollmentToken" entry takes priority over "token" and selects the
                // authenticate-and-submit path. If neither key is present, the token is null and
                // enrollAccount receives null.
                if (optionalParams.containsKey("enrollmentToken")) {
                    isESP151Token = true;
                    token = optionalParams.get("enrollmentToken");
                } else {
                    token = optionalParams.get("token");
                }
                accountsList = token;
                logger.log(ReportLogger.debugLevel, EnrollmentManager.class, "Google account enrollment token received");
            } else {
                accountsList = enrolProfile.getUserGoogleId();
            }

            // The flag read from the MA config profile tells account setup whether app
            // configuration goes through Play. Both branches below pass it on.
            boolean sendAppConfigViaPlay = ((MaConfigDataProfile) database.getProfileByType(DbEnum.MACONFIG_DATA)).getSendAppConfigViaPlay();
            if (isESP151Token) {
                // The authentication result is sent to the server as an ItemList. A failure to
                // send it becomes ResponseSendException, so enroll() records the activation as
                // failed.
                ItemList response = ServiceContainer.getInstance().getPlatformManager().getAccountSetup()
                    .authenticate(EnrolProfile.EnrolType.AFWACCOUNTS.toString().equals(directBootProfile.getAfwDomainType()), accountsList, sendAppConfigViaPlay,
                        fromSsoTransition);
                try {
                    ServiceContainer.getInstance().getMdmFactory().getInterface().submitItems(response);
                } catch (MdmException e) {
                    logger.logError(ReportLogger.warningLevel, EnrollmentManager.class, "Error occurred sending response to server", e);
                    throw new ResponseSendException("Failed to send result to server");
                }
            } else {
                // Without an enrollment token, the account is enrolled directly, and nothing is
                // sent to the server here.
                ServiceContainer.getInstance().getPlatformManager().getAccountSetup().enrollAccount(
                    EnrolProfile.EnrolType.AFWACCOUNTS.toString().equals(directBootProfile.getAfwDomainType()), accountsList, sendAppConfigViaPlay,
                    fromSsoTransition);
            }
        }
    }

    /**
     * Runs the steps that follow a successful activation: resets the activation-related services,
     * reports device info with the attestation, and assigns and applies the IT policy.
     */
    public void postActivationActions(String activationType, String safetyNetAttestation) throws SecureStorageException, ConfigRetrievalException, InvalidActivationException, NetworkException, MdmException {
        // reset activation-related services
        resetActivationServices();

        applyKnoxVpnFlag();

        // This is the second device-info report: secure() sends one with a null attestation, and
        // this one carries the SafetyNet token from enroll(), which may itself be null.
        registrationHelper.sendDeviceInfoForMode(container, activationType, safetyNetAttestation);

        resetServices();

        showThirdPartyAuthorization(activationType);

        // The policy state is reset just before the IT policy is fetched and applied, which is the
        // last step.
        policyHandler.resetPolicyState();

        // Apply IT policies.
        assignMisaBex(activationType);
    }

    public Bundle enroll(ResultReceiver callback, Bundle intentExtras, Job.CompletionHandler callbackActivationHandler) throws EnrollmentException {
        // r starts as a success and becomes a failure only through reportActivationFailure in the
        // catch clauses, or by being replaced with the runEnrollment result.
        ReturnData r = new ReturnData(true);
        String activationType;

        try {
            // Network availability is checked first, so an offline device fails before anything is
            // saved or disabled.
            registrationHelper.requireNetwork(container.getPlatformManager().getDeviceInfo());

            activationSetup.saveClientVersion(database);
            activationSetup.clearPersonalDpcFlag(database);

            // Device admin is turned off before the activation type is resolved, so this happens
            // even if activation later fails.
            disableDeviceAdmin(callbackActivationHandler);
            // The stored type takes priority over the "management_type" extra. For example, an
            // empty stored type and an extra of "AFW_FULL_CONTROL" give "AFW_FULL_CONTROL".
            activationType = database.getActivationType();

            // If no activation type is stored yet, take it from the activation extras
            if (TextUtils.isEmpty(activationType) && intentExtras != null) {
                activationType = intentExtras.getString("management_type");
            }

            reportProgress(callback, context.getString(R.string.activation_stage_activating));

            // A missing type throws InvalidActivationException, which the catch clauses below turn
            // into a failed ReturnData and then an EnrollmentException.
            if (TextUtils.isEmpty(activationType)) {
                throw new InvalidActivationException("Activation type isn't supported");
            }

            logger.log(ReportLogger.debugLevel, EnrollmentManager.class, "UEMClient was moved to configured AFW container");

            // Runs before requireNonNull, so a profile-owner activation with null extras still
            // activates before the null check fails.
            processPolicyOwnerBundle(intentExtras);

            // Null extras throw NullPointerException here, which the generic catch turns into
            // ERROR_CANNOT_BE_ACTIVATED_AT_THIS_TIME.
            Objects.requireNonNull(intentExtras);
            boolean isSynchronousAuthLaunch = intentExtras.getBoolean("isSynchronousAuthLaunch", false);
            boolean fromSsoTransition = intentExtras.getBoolean("account_migrated", false);

            DirectBootProfile directBootProfile = (DirectBootProfile) database.findProfile(DbEnum.DIRECT_BOOT_DATA);
            EnrolProfile enrolProfile = (EnrolProfile) database.getProfile(DbEnum.ENROL_DATA);

            if (intentExtras.containsKey("LT")) {
                // The local time is applied only when the "LT" key is present. The -1 default is
                // returned only when the stored value is not a long.
                long lifetime = intentExtras.getLong("LT", -1L);
                // The value under "LT" is passed unchanged to the platform manager's setTime.
                ServiceContainer.getInstance().getPlatformManager().setTime(lifetime);
            }

            // License keys are applied only for Android Enterprise activations whose direct-boot
            // profile has a license type other than none.
            if (ManagementModes.isAndroidEnterprise(activationType)) {
                if (directBootProfile != null && directBootProfile.getKnoxLicenseType() != KnoxLicenseKeyType.none) {
                    ServerCapabilitiesProfile capProfile = (ServerCapabilitiesProfile) database.getProfile(DbEnum.SERVER_CAPABILITIES);
                    if (capProfile.isCaCertificateRouteAvailable()) {
                        // Download the CA certificates first if the server supports it
                        ConfigRetriever retriever = new ConfigRetriever(false);
                        // CA certificates are retrieved before the keys are applied, but only when
                        // the server reports the CA certificate route.
                        retriever.retrieve(Certificates.class, ConfigSignatureType.CA_CERTIFICATES);
                    }

                    // The profile's darksite-server flag is passed as the license method's Common
                    // Criteria argument.
                    applyKnoxLicenseKey(enrolProfile.isDarksiteServer());
                }
            }

            // Both extras are read now but used later: the nonce by fetchSafetyNetAttestation and
            // the Common Criteria flag by runEnrollment. A missing isCommonCriteria extra reads as
            // false.
            String safetyNetNonce = intentExtras.getString("NONCE");
            boolean hasCommonCriteriaExtra = intentExtras.getBoolean("isCommonCriteria");

            // Configures the activation accounts as per the activation type.
            configureEnrollmentAccounts(fromSsoTransition, isSynchronousAuthLaunch);
            // The managed profile is enabled only after account configuration has finished.
            ServiceContainer.getInstance().getPlatformManager().enableManagedProfile();

            // The attestation is null when the NONCE extra was absent or empty.
            String safetyNetAttestation = fetchSafetyNetAttestation(safetyNetNonce);
            sendBulkEnrollIntent(database);

            reportProgress(callback, context.getString(R.string.activation_stage_activated));

            postActivationActions(activationType, safetyNetAttestation);

            // Default polls are scheduled here, before runEnrollment, whatever its outcome.
            container.getJobScheduler().scheduleDefaultPolls();

            // retrieve all remaining profiles
            reportProgress(callback, context.getString(R.string.activation_stage_retrieving_profiles));
            // runEnrollment can return a failed ReturnData without throwing. That result still
            // goes into the result bundle below, with no exception.
            r = runEnrollment(hasCommonCriteriaExtra);

            // The activation type is attached to the result as its note.
            r.setNote(activationType);

            boolean isGoodDynamicsPending = isGoodDynamicsPending();
            reportProgress(callback, context.getString(R.string.activation_stage_retrieved_profiles));

            // The tracker is told that activation is complete once runEnrollment has returned,
            // whether its result succeeded or not.
            ServiceContainer.getInstance().getActivationTracker().onActivationCompleted();

            // Returns from inside the try, so the code after the catch clauses runs only after an
            // exception.
            Bundle result = provisioningHelper.buildEnrollmentResultWithFlag(container.getKioskModeManager(), isGoodDynamicsPending, r);

            return result;
        } catch (ServiceException e) {
            logger.logException(e);
            // Service exceptions keep their own error code, internal message and arguments.
            reportActivationFailure(r, e.errorCode, e.internalMessage, e.args);
        } catch (app.device2.EmaException e) {
            logger.logException(e);
            reportActivationFailure(r, e.errorCode, e.message, e.details);
        } catch (Exception e) {
            logger.logException(e);
            reportActivationFailure(r,
                ErrorCode.ERROR_CANNOT_BE_ACTIVATED_AT_THIS_TIME, "", new String[0]);
        }

        if (!r.getSuccess()) {
            // The failure parameters come from r's data. Arrays.copyOf into String[] requires
            // every element to be a String, otherwise it throws ArrayStoreException.
            Object[] params = r.getData();
            // Error:
            if (params == null) {
                // With no data, the exception gets an empty parameter array; the code is mapped
                // back from its integer form.
                throw new EnrollmentException(ErrorCode.valueOfInt(r.getCode()), r.getMessage(), new String[0]);
            } else {
                throw new EnrollmentException(ErrorCode.valueOfInt(r.getCode()), r.getMessage(), Arrays.copyOf(params, params.length, String[].class));
            }
        } else {
            return provisioningHelper.buildEnrollmentResult(container.getKioskModeManager(), r);
        }
    }

    public void clearFailedActivation() {
        // The stored type is matched ignoring case, and types other than the two below are left
        // untouched.
        String currentActivationType = database.getActivationType();
        if ("AFW_USER_PRIVACY".equalsIgnoreCase(currentActivationType)) {
            // A failed user-privacy activation clears the sync profiles, marks the client as the
            // personal DPC and removes the personal profile, in that order.
            database.clearSyncProfiles();
            // Also set the personal DPC flag.
            EnrolProfile enrolData = (EnrolProfile) database.loadProfile(DbEnum.ENROL_DATA);

            enrolData.setIsPersonalDpc(true);
            database.saveProfile(enrolData);

            container.getPlatformManager().removePersonalProfile();
        } else if ("AFW_FULL_CONTROL".equalsIgnoreCase(currentActivationType)) {
            // A failed full-control activation clears device-owner state and resets policies. The
            // activation status is stored again only on API level 30 (R) and above.
            container.getPlatformManager().clearDeviceOwnerState();
            container.getPlatformManager().resetPolicies();
            // On Android 11 and above, reset the stored activation status.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                DirectBootProfile directBootProfile = (DirectBootProfile) database.getProfile(DbEnum.DIRECT_BOOT_DATA);
                directBootProfile.setActivationStatus(ActivationState.NOT_ACTIVATED);
                database.saveProfile(directBootProfile);
            }
        }
    }

    /**
     * Secures the device and prepares the activation.
     * 
     * @param callback
     *            receiver of progress updates
     * @param intentExtras
     *            bundle of activation data
     */
    public Bundle secure(ResultReceiver callback, Bundle intentExtras) throws EnrollmentException {
        ReturnData returnData = new ReturnData(true);
        // intentExtras is read before the try block, so null extras throw NullPointerException
        // directly instead of becoming an EnrollmentException.
        String serialNumber = intentExtras.getString("SERIAL_NUMBER_EXTRA");

        // Store serial number extra if it is present.
        activationSetup.saveSerialNumber(database, serialNumber);

        try {
            registrationHelper.requireNetwork(container.getPlatformManager().getDeviceInfo());

            activationSetup.clearPersonalDpcFlag(database);
            activationSetup.initProfiles(database);
            // Profiles are initialized before the activation is marked as in progress, and both
            // happen before the zero-touch data is saved from the extras.
            activationSetup.markActivationInProgress(database);

            activationSetup.saveZeroTouchProfile(intentExtras, database);

            reportProgress(callback, context.getString(R.string.activation_stage_securing));
            // enrollDevice writes into returnData and returns license validity. That boolean is
            // passed on to provision, markPlatformActivated and stopPersonalEnrollment.
            boolean isKnoxLicenseValid = registrationHelper.enrollDevice(
                container, intentExtras, returnData, database);
            reportProgress(callback, context.getString(R.string.activation_stage_secured));

            registrationHelper.refreshDeviceInfo(container, database);

            // The supplemental info is requested with null as its last argument, and its SafetyNet
            // nonce is used twice below.
            VolatileActivationData volatileData = registrationHelper.fetchSupplementalInfo(
                container, database, null);
            // A non-empty nonce records in the direct-boot profile that attestation was triggered.
            // The same nonce is then passed to provision.
            if (!TextUtils.isEmpty(volatileData.getSafetyNetAttestationNonce())) {
                DirectBootProfile directBootProfile = (DirectBootProfile) database.getProfile(DbEnum.DIRECT_BOOT_DATA);
                directBootProfile.setSafetyNetAttestationTriggered(true);
                database.saveProfile(directBootProfile);
            }
            String activationType = database.getActivationType();
            // Device info is sent without an attestation here; enroll() sends it again with the
            // token.
            registrationHelper.sendDeviceInfoForMode(container, activationType, null);

            reportProgress(callback, context.getString(R.string.activation_stage_activating));

            boolean isSynchronousAuthLaunch = intentExtras.getBoolean("isSynchronousAuthLaunch", false);

            // Validation runs only after the device is enrolled and device info has been sent. A
            // rejection is caught below and returned as a failure.
            activationValidator.validateCombination(database, isSynchronousAuthLaunch);
            activationValidator.validateActivationType(activationType);

            DirectBootProfile directBootProfile = (DirectBootProfile) database.findProfile(DbEnum.DIRECT_BOOT_DATA);
            // Only the kpedualdar license type triggers configureBelviVex; a missing profile skips
            // it.
            if (directBootProfile != null && directBootProfile.getKnoxLicenseType() == KnoxLicenseKeyType.kpedualdar) {
                container.getKnoxHelper().configureBelviVex();
            }

            // The organization notice text is fetched before provisioning and then passed to
            // stopPersonalEnrollment.
            String organizationNoticeText = registrationHelper.fetchOrganizationNotice(container.getMdmFactory(), container.getConsentBannerManager());

            Bundle activationBundle = provisioningHelper.provision(
                container.getPlatformManager(), container.getGoodDynamicsActivation(),
                container.getWallpaperManager(), database, activationType, intentExtras, isSynchronousAuthLaunch,
                volatileData.getSafetyNetAttestationNonce(), isKnoxLicenseValid);

            // The platform is marked activated after provisioning, with license validity passed as
            // frpEnabled.
            markPlatformActivated(activationType, isKnoxLicenseValid, container.getPlatformManager());

            return provisioningHelper.stopPersonalEnrollment(activationType, isKnoxLicenseValid, organizationNoticeText, activationBundle);
        } catch (ServiceException e) {
            logger.logException(e);
            reportActivationFailure(returnData, e.errorCode, e.internalMessage, e.args);
        } catch (app.device2.EmaException e) {
            logger.logException(e);
            reportActivationFailure(returnData, e.errorCode, e.message, e.details);
        } catch (Exception e) {
            logger.logException(e);
            reportActivationFailure(returnData,
                ErrorCode.ERROR_CANNOT_BE_ACTIVATED_AT_THIS_TIME, "", new String[0]);
        }

        if (!returnData.getSuccess()) {
            // On failure, secure() reinitializes the container before throwing. enroll() does not
            // do this.
            ServiceContainer.reinitialize();

            Object[] params = returnData.getData();

            // Error:
            if (params == null) {
                throw new EnrollmentException(ErrorCode.valueOfInt(returnData.getCode()), returnData.getMessage(),
                    new String[0]);
            } else {
                throw new EnrollmentException(ErrorCode.valueOfInt(returnData.getCode()), returnData.getMessage(),
                    Arrays.copyOf(params, params.length, String[].class));
            }
        } else {
            return provisioningHelper.buildEnrollmentResult(container.getKioskModeManager(), returnData);
        }
    }

    /**
     * Decodes the Base64 encoded certificate chain received from the server, validates it and persists the chain data.
     */
    private void persistBdmiCertificate(Certificate certificate, boolean isCc) throws EnrollmentException {
        try {
            // A null certificate, empty data or an empty decoded chain all end at the "empty"
            // EnrollmentException after this block.
            if (certificate != null && !TextUtils.isEmpty(certificate.getData())) {
                String decryptionCertificateData = certificate.getData();

                CertificateFactory cf = CertificateFactory.getInstance("X.509");

                // Decode the certificate chain data and generate the certificate objects.
                Collection<? extends java.security.cert.Certificate> certificateElements = cf.generateCertificates(
                    new ByteArrayInputStream(Base64.decode(decryptionCertificateData, Base64.DEFAULT)));

                if (certificateElements != null && certificateElements.size() > 0) {
                    X509Certificate[] chain = new X509Certificate[
                        certificateElements.size()];

                    // The chain is validated against the certificate stored under the alias "root"
                    // in the platform credential store.
                    X509Certificate sdmChainRoot = (X509Certificate) ServiceContainer.getInstance().getPlatformManager()
                        .getCredentialStore().getCertificate("root");

                    // Both the caller's Common Criteria flag and the platform's Common Criteria
                    // mode go to the validator, as separate arguments.
                    boolean isFipsMode = ServiceContainer.getInstance().getPlatformManager().isCommonCriteriaMode();

                    // Validate the chain for code signing against the root certificate.
                    new CertificateTrust(sdmChainRoot, null, ExtendedKeyUsage.CODE_SIGNING, isCc, isFipsMode)
                        .validateClientCertificates(
                            certificateElements.toArray(chain), null);

                    // The public key comes from the first certificate in the chain, and a null key
                    // is treated as a certificate error.
                    PublicKey publicKey = chain[0].getPublicKey();

                    if (publicKey == null) {
                        throw new CertificateException("Null public key generated from the decryption certificate");
                    }

                    // Persist the server certificate data into Direct Boot Profile
                    DirectBootProfile directBootProfile = (DirectBootProfile) database.getProfile(DbEnum.DIRECT_BOOT_DATA);
                    // The original Base64 text is stored, not the decoded bytes. Anyone reading it
                    // later must decode it the same way.
                    directBootProfile.setDecryptionCertificateData(decryptionCertificateData);
                    database.saveProfile(directBootProfile);

                    logger.log(ReportLogger.infoLevel, EnrollmentManager.class, "Persisted BDMI decryption certificate chain data with public key of type " + publicKey
                            .getAlgorithm());
                    // Returning here skips the "empty" exception that follows.
                    return;
                }
            }
            throw new EnrollmentException("Server decryption certificate chain data is empty");
        } catch (CertificateException | CredentialStoreException e) {
            // Certificate and credential-store errors are wrapped, so callers only see
            // EnrollmentException with the original as its cause.
            throw new EnrollmentException("Error validating BDMI decryption certificate", e);
        }
    }
}
