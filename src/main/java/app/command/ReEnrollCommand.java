/*
 * Moves the device from its current management server to a new one. executeReEnrol resets the
 * credential store, cancels polls, waits, restores the re-enrol copy of the database and records
 * the trust claim and fingerprints. performReEnrollment then enrols with the new server and runs
 * the re-enrollment through an interface built from the issued credentials. Those credentials sit
 * in static fields until onPostResponse, which must come after executeReEnrol, writes them to the
 * credential store on success. Each outcome ends in a backup to either the re-enrol or the
 * destination copy, and onFailedStatus can still revert to the re-enrol copy later.
 */
package app.command;

import app.ServiceContainer;
import activation.GoodDynamicsActivation;
import config.ConfigRetriever;
import app.device2.ConfigUtils;
import com.garrobex.emalib.util.TransportException;
import app.device2.NetworkException;
import app.device2.Utils;
import credentials.KeyStoreEntry;
import certstore.CertStoreException;
import com.garrobex.emalib.util.ErrorCode;
import z.EmaException;
import features.SecurityStateUtils;
import app.jobs.JobType;
import app.proxy.ServerConfig;
import logging.ReportLogger;
import state.ActivationState;

import android.text.TextUtils;
import android.util.Base64;

import com.garrobex.ema.service.core.enrollment.Enrollment;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.EnrolProfile;
import com.garrobex.ema.service.persistence.MiscDataProfile;
import com.garrobex.ema.service.persistence.ServerCapabilitiesProfile;
import com.garrobex.ema.service.platform.common.certificate.CredentialStore;
import com.garrobex.ema.ui.task_manager.ReturnData;
import com.garrobex.emalib.util.BDMIUtils;
import com.garrobex.emalib.util.CryptoException;
import com.garrobex.emalib.util.CryptoHelper;
import com.garrobex.emalib.util.ManagementModes;
import com.garrobex.emalib.util.SecureCharValue;
import com.brarovia.mdm.v1.dto.Certificates;
import com.brarovia.mdm.v1.dto.Command;

import java.net.MalformedURLException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.List;

abstract class ReEnrollCommand extends CommandBase {

    final Command command;
    final Db database;
    /**
     * These four static fields are shared by all instances and overwritten by each enrollment.
     * They are set only in performReEnrollment and read only in onPostResponse's SUCCESS branch.
     * That state is marked only after they are assigned.
     */
    private static Certificate serverCertificate;
    private static Certificate[] certificateChain;
    private static PrivateKey privateKey;
    private static String storePassword;

    ReEnrollCommand(Command command, Db database) {
        super(command.getUri());
        this.command = command;
        this.database = database;
    }

    /**
     * Matches ids case-insensitively: "rsa_root" sets the root fingerprint and "rsa_server" the
     * certificate fingerprint. The profile is saved after each match. Null entries and other ids
     * are skipped. If an id repeats, the last entry wins, and a failed digest stores null.
     */
    private void storeCertificateFingerprints(final Certificates certificates, final DirectBootProfile profile) {
        if (certificates == null) {
            return;
        }
        for (com.brarovia.mdm.v1.dto.Certificate certificate : certificates.getCertificate()) {
            if (certificate != null && certificate.getCertificateId().equalsIgnoreCase("rsa_root")) {
                String fingerprint = computeFingerprint(certificate);
                profile.setRootFingerprint(fingerprint);
            } else if (certificate != null && certificate.getCertificateId().equalsIgnoreCase("rsa_server")) {
                String fingerprint = computeFingerprint(certificate);
                profile.setCertificateFingerprint(fingerprint);
            } else {
                continue;
            }
            database.saveProfile(profile);
        }
    }
    private void sendGoodDeviceId() {
        GoodDynamicsActivation gdActivation = ServiceContainer.getInstance().getGoodDynamicsActivation();
        if (gdActivation.hasGoodDynamicsProfile()) {
            logger.log(ReportLogger.debugLevel, getClass(), "Good profile exists");
            String gdDeviceId = gdActivation.getGoodDeviceId();
            // A stored id is sent directly; only when none is stored are the KNOX and
            // server-capability branches tried.
            if (!TextUtils.isEmpty(gdDeviceId)) {
                logger.log(ReportLogger.debugLevel, getClass(), "Good device id is stored in DB, sending it to the destination server");
                gdActivation.sendGoodDeviceId(gdDeviceId, false);
            } else if (ManagementModes.isKnoxWorkSpaceManaged(database.getManagementType())) {
                logger.log(ReportLogger.debugLevel, getClass(), "Retrieving a good device id inside KNOX container");
                gdActivation.startRetrieveGoodIdActivity(true);
            } else {
                // Outside KNOX, an id is fetched from the SDK only if the server's capabilities
                // allow sending it before SDK activation; otherwise nothing is sent.
                ServerCapabilitiesProfile serverCapabilities = (ServerCapabilitiesProfile) database.loadProfile(DbEnum.SERVER_CAPABILITIES);
                if (serverCapabilities.isSendGdDeviceIdBeforeSdkActivationSupported()) {
                    logger.log(ReportLogger.debugLevel, getClass(), "Retrieving a good device id from the the SDK");
                    gdActivation.storeAndSendGoodDeviceId();
                } else {
                    logger.log(ReportLogger.infoLevel, getClass(), "Server does not support sending gdDeviceId before BBD SDK activation");
                }
            }
        } else {
            logger.log(ReportLogger.debugLevel, getClass(), "Good profile does not exist, no need to a send good device id");
        }
    }

    private void handleAfwAccounts() {
        final String managedType = database.getManagementType();
        final DirectBootProfile directBootProfile = database.getProfile(DbEnum.DIRECT_BOOT_DATA);
        final String domainType = directBootProfile.getAfwDomainType();
        // Re-authentication runs only when both conditions hold: the mode is AFW-managed and the
        // stored domain type equals the AFWACCOUNTS enum name.
        if (ManagementModes.isAfwManaged(managedType) &&
                (EnrolProfile.EnrolType.AFWACCOUNTS.toString().equals(domainType))) {
            ServiceContainer.getInstance().getReAuthController().reAuthenticate();
        }
    }

    /**
     * Reports its outcome only through commandResult. The listed checked exceptions become
     * markError, and any other exception escapes to executeReEnrol's finally with the result still
     * in its default error state. The provider argument is stored as the enrolment user name.
     */
    private void performReEnrollment(SecureCharValue password, String provider, String serverUrl, String correctedServerUrl, Enrollment enrollment, DirectBootProfile directBootProfile, CommandResult commandResult, boolean registeredApps) {
        String id = ServiceContainer.getInstance().getDeviceInfoSender().getDeviceUuid();
        try {
            EnrolProfile enrolProfile = database.getProfile(DbEnum.ENROL_DATA);
            // Saved before enrolling, so the host of the normalized URL stays persisted even if
            // enrolment fails.
            directBootProfile.setEnrollmentReferenceIdentifier(ConfigUtils.extractHost(correctedServerUrl));
            database.saveProfile(directBootProfile);
            // The connection is resolved from the raw serverUrl while enroll receives the
            // normalized URL.
            ServerConfig serverConfig = ServiceContainer.getInstance().getBelviVexPolicy().resolveConnection(serverUrl);
            KeyStoreEntry enrollmentResult =
                    ServiceContainer
                            .getInstance()
                            .getMdmFactory()
                            .createDefaultInterface(new ServerConfig[]{serverConfig})
                            .enroll(id, correctedServerUrl,
                                    provider, password, directBootProfile.getToken(), true, registeredApps);

            // Always a one-element list: the provider returned by enrolment if non-empty,
            // otherwise the raw serverUrl. For example, an empty provider gives [serverUrl].
            final List<String> serverUrls = Collections.singletonList(!TextUtils.isEmpty(enrollmentResult.getProvider()) ? enrollmentResult.getProvider() : serverUrl);

            /* Store config */
            enrolProfile.setUserName(provider);
            enrolProfile.setServerEnrollmentSessionIdRequired(enrollmentResult.isSessionIdRequired());
            database.saveProfile(enrolProfile);
            // Overwrites the token that was just passed to enroll with the new store password.
            directBootProfile.setToken(enrollmentResult.getStorePassword());
            directBootProfile.setManagementServerUrls(serverUrls);
            // A null management type from enrolment leaves the stored one unchanged.
            if (enrollmentResult.getManagementType() != null) {
                directBootProfile.setManagementType(enrollmentResult.getManagementType());
            }
            database.saveProfile(directBootProfile);

            /* Keep credentials for the post response processing */
            storePassword = enrollmentResult.getStorePassword();
            privateKey = enrollmentResult.getPrivateKey();
            certificateChain = enrollmentResult.getCertificateChain().toArray(new Certificate[enrollmentResult.getCertificateChain().size()]);
            serverCertificate = enrollmentResult.getCertificate();

            SecurityStateUtils.storeSecurityTrustClaim(enrollmentResult.getSecurityState());

            // Unlike the single-config interface used for enroll, this one spans every resolved
            // connection and authenticates with the newly issued key, chain and server
            // certificate.
            ServerConfig[] serverConfigs = ServiceContainer.getInstance().getBelviVexPolicy().resolveConnections();
            ReturnData returnData = enrollment.reEnrollment(ServiceContainer
                    .getInstance()
                    .getMdmFactory()
                    .createInterface(serverConfigs, serverCertificate, certificateChain, privateKey));
            // reEnrollment signals failure through returnData rather than an exception, and its
            // message becomes the error text.
            if (!returnData.getSuccess()) {
                logger.log(ReportLogger.warningLevel, getClass(), "Migration enrollment failed: " + returnData.getMessage());
                commandResult.markError(returnData.getMessage());
            } else {
                logger.log(ReportLogger.infoLevel, getClass(), "Migration enrollment successful");
                // Reloaded, so the trust claim stored above from the enrolment is not overwritten.
                directBootProfile = database.getProfile(DbEnum.DIRECT_BOOT_DATA);
                directBootProfile.setActivationStatus(ActivationState.ACTIVATED);
                database.saveProfile(directBootProfile);
                commandResult.markSuccess();
            }
        } catch (CryptoException | TransportException | NetworkException | MalformedURLException e) {
            logger.log(ReportLogger.warningLevel, getClass(), "Migration enrollment failed: " + e.getMessage());
            commandResult.markError(e.getMessage());
        }
    }

    /**
     * Base64-decodes the certificate data, takes its SHA-256 digest and hex-encodes it. It returns
     * null only when the digest algorithm is unavailable.
     */
    private String computeFingerprint(final com.brarovia.mdm.v1.dto.Certificate certificate) {
        String computedFingerprint = null;
        try {
            byte[] data = Base64.decode(certificate.getData(), Base64.DEFAULT);
            CryptoHelper cryptoHelper = new CryptoHelper();
            byte[] digest = cryptoHelper.digest(data, CryptoHelper.DigestAlgorithm.SHA256);
            computedFingerprint = Utils.toHex(digest);
        } catch (NoSuchAlgorithmException e) {
            logger.logException(e);
        }
        return computedFingerprint;
    }

    /**
     * The password is wiped in the finally block on every path, so callers cannot reuse it. The
     * EmaException for an unavailable credential store propagates only after the finally block has
     * backed up the re-enrol data.
     */
    CommandResult executeReEnrol(SecureCharValue enrollmentPassword, final String userName, final String serviceUri, final String trustClaim, final Certificates certificates, final boolean registeredApps) throws EmaException {
        logger.log(ReportLogger.infoLevel, getClass(), "ReEnrol command received - starting migration");
        CommandResult result = new CommandResult(command.getUri(), getCommandName());
        // The store is reset and polls are cancelled before anything is restored, so no poll runs
        // against a half-migrated state.
        ServiceContainer.getInstance().getPlatformManager().getCredentialStore().reset();
        ServiceContainer.getInstance().getJobScheduler().cancelAllPolls();
        try {
            /* Wait 5 seconds after cancelling the pending jobs */
            //noinspection BusyWait
            Thread.currentThread().sleep(5000L);
        } catch (InterruptedException e) {
            // Restores the interrupt flag; the wait is cut short but the migration still proceeds.
            Thread.currentThread().interrupt();
        }

        // Scoped to the migration: cleared again in the finally block whatever happens.
        BDMIUtils.setIsReEnrol(true);
        // Any exception escaping before performReEnrollment marks the result leaves it in ERROR,
        // which routes the finally block to backupToReenrol.
        result.markError("Cannot apply ReEnrollment");
        // Non-null only once an Enrollment exists, so the activation mark is cleared only if
        // enrolment actually started.
        Enrollment enrGaveControl = null;
        // Falls back to the raw URI if normalization throws; clearCertificateState is then
        // skipped.
        String correctedServerUrl = serviceUri;
        try {
            // Runs before any profile is read, so the profiles below reflect the restored data.
            database.restoreFromReenrol();

            final DirectBootProfile directBootProfile = database.getProfile(DbEnum.DIRECT_BOOT_DATA);
            // A null or empty claim keeps whatever claim the restored profile already holds.
            if (!TextUtils.isEmpty(trustClaim)) {
                directBootProfile.setSecurityTrustClaim(trustClaim);
                database.saveProfile(directBootProfile);
            }

            storeCertificateFingerprints(certificates, directBootProfile);
            try {
                correctedServerUrl = ConfigUtils.normalizeUrl(serviceUri);
                SecurityStateUtils.clearCertificateState();
            } catch (MalformedURLException e) {
                logger.logException(e);
            }

            // Checked only after the trust claim and fingerprints are saved, so those writes stand
            // even when this throws.
            if (!ServiceContainer.getInstance().getPlatformManager().getCredentialStore().isAvailable()) {
                throw new EmaException(ErrorCode.ERROR_CERTIFICATE_NOT_SUPPORTED, "EMA Certificate not supported.");
            }

            final Enrollment enrollment = new Enrollment();
            enrGaveControl = enrollment;

            performReEnrollment(enrollmentPassword, userName, serviceUri, correctedServerUrl, enrollment, directBootProfile, result, registeredApps);
        } finally {
            enrollmentPassword.wipe();
            BDMIUtils.setIsReEnrol(false);
            /* In case of errors revert to previous re-enrollment data */
            if (result.getState() == CommandResult.Status.ERROR) {
                logger.log(ReportLogger.warningLevel, getClass(), "Error occurred, migration failed");
                database.backupToReenrol();
            } else {
                // Any non-error state, for example SUCCESS, is backed up to the destination copy.
                database.backupToDestination();
            }
            if (enrGaveControl != null && Enrollment.isActivationInProcess()) {
                enrGaveControl.setActivationProcessMark(false);
            }
        }
        return result;
    }

    @Override
    public void onPostResponse(final CommandResult commandResult) {
        logger.log(ReportLogger.infoLevel, getClass(), "Post Response Processing");

        if (commandResult.getState() == CommandResult.Status.SUCCESS) {

            logger.log(ReportLogger.infoLevel, getClass(), "Migration completed successfully, removing device from 'source' server");
            /* Delete configuration on 'source' server */
            try {
                // A failure to reach the server is logged and the migration continues.
                ServiceContainer.getInstance().getMdmFactory().getInterface().resetDeviceState();
            } catch (Exception e) {
                logger.log(ReportLogger.warningLevel, getClass(), "Unable to send DELETE enrollment state to the source server");
                logger.logException(e);
            }
            logger.log(ReportLogger.infoLevel, getClass(), "Persisting data for new system");
            database.restoreFromDestination();

            try {
                CredentialStore credStore = ServiceContainer.getInstance().getPlatformManager().getCredentialStore();
                // The server certificate is stored under the alias "root" after the key entry.
                credStore.storeKeyEntry(storePassword, privateKey, certificateChain, false);
                credStore.storeCertificate("root", serverCertificate);

                // Re-enrol profiles are cleared only after both credential writes succeed; on
                // CertStoreException they remain and backupToReenrol runs instead.
                database.clearReenrolProfiles();

                // migration w/ migrated configuration we have to retrieve new configurations
                final MiscDataProfile miscDataProfile = database.getProfile(DbEnum.MISC_DATA);
                // Forces configuration to be fetched again and resets both attestation-started
                // flags so attestation can run fresh.
                miscDataProfile.setReenrolRetrieveConfig(true);
                miscDataProfile.setSafetyNetAttestationStarted(false);
                miscDataProfile.setPlayIntegrityAttestationStarted(false);
                database.saveProfile(miscDataProfile);

                handleAfwAccounts();
                sendGoodDeviceId();

                logger.log(ReportLogger.infoLevel, getClass(), "Migration completed successfully, starting polls on 'destination' server");
            } catch (CertStoreException certStoreException) {
                // After this failure the AFW and device-id steps are skipped, but polling still
                // restarts below.
                logger.log(ReportLogger.errorLevel, getClass(), " Storing destination server certificate to cert store failed.", certStoreException);
                database.backupToReenrol();
            }
        }
        // Start polling again ( The destination server )
        final ConfigRetriever cfgRetriever = new ConfigRetriever(true);
        try {
            cfgRetriever.retrieve();
        } catch (Exception e) {
            // Retrieval errors are logged only, so polling is scheduled even when profiles could
            // not be fetched.
            logger.log(ReportLogger.warningLevel, getClass(), "Error occurred getting the profiles.  Will attempt to retrieve again.");
        }
        ServiceContainer.getInstance().getJobScheduler().schedulePoll(JobType.IT_POLICY_REGULATION_NAG_POLL);
        ServiceContainer.getInstance().getJobScheduler().scheduleDefaultPolls();
    }

    @Override
    public boolean isPostResponseRequired() {
        return true;
    }

    @Override
    void onFailedStatus(CommandResult.Status status) {
        logger.log(ReportLogger.infoLevel, getClass(), "Failed to send command status to server so reverting migration back to previous state");
        // ERROR is skipped because executeReEnrol's finally block already called backupToReenrol
        // for that state.
        if (status != CommandResult.Status.ERROR) {
            database.backupToReenrol();
        }
    }
}
