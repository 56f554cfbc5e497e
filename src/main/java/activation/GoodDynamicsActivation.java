/*
 * Drives the device's Dynamics SDK activation against the MDM server. It applies or removes the
 * GOOD_DYNAMICS profile the server assigns, fetches activation credentials, starts the SDK
 * activation and records each outcome as an activation state. It also obtains the SDK device id,
 * hashes it, stores it and reports it, and keeps the SDK key pair and certificate under one
 * credential-store alias. It handles wipes, state refreshes and the one-day restart timing of a
 * container migration. Every method rereads the profile from the database instead of caching it,
 * so a profile must exist (created by applyProfile) before a device id or state can be kept.
 */
package activation;

import container.ContainerConnection;

import android.content.Context;
import android.os.Bundle;
import android.os.ConditionVariable;
import android.text.TextUtils;
import android.util.Base64;

import app.device2.InvalidParameterException2;
import app.device2.NetworkException;
import app.device2.ServiceException;
import app.device2.ServiceFailureException;

import app.gd.ActivationApi;

import app.jobs.JobRequest;
import app.jobs.JobScheduler;
import app.jobs.JobType;
import app.jobs.NotifyUserForDynamicsMigrationPollJob;

import com.garrobex.ema.event.GoodStateListener;
import com.garrobex.ema.event.DeviceIdManager;

import com.garrobex.ema.service.core.clientfactory.MDMInterfaceFactory;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.EnrolProfile;
import com.garrobex.ema.service.persistence.GoodDynamicsProfile;
import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.ema.ui.good.RetrieveGoodIdAfterActivationContainerActivity;
import com.garrobex.ema.ui.good.RetrieveGoodIdBeforeActivationContainerActivity;
import com.garrobex.emalib.util.BDMIUtils;
import com.garrobex.emalib.util.CryptoHelper;
import com.garrobex.emalib.util.DeviceChecks;
import com.garrobex.emalib.util.KeyStoreUtils;
import com.garrobex.emalib.util.MdmException;
import com.garrobex.emalib.util.StateKey;
import com.solmetro.gd.utility.GDUtility;
import com.brarovia.mdm.v1.dto.ConfigItem;
import com.brarovia.mdm.v1.dto.GenericProfile;
import com.brarovia.mdm.v1.dto.GoodSdkInfo;
import com.brarovia.mdm.v1.dto.ItemList;

import notifications.NotificationHelper;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.logging.Level;

import app.config.ComponentToggler;

import credential.CredentialStoreException;

import logging.AuditLogger;
import logging.ReportLogger;

/**
 * Holds only final collaborators; all mutable activation data lives in the GOOD_DYNAMICS,
 * ENROL_DATA and DIRECT_BOOT_DATA profiles in the database, and the key pair lives in the
 * credential store under the GoodDynamicsPrivateKeyCertAlias alias, which several methods read,
 * write or delete.
 */
public class GoodDynamicsActivation {

    /**
     * Persists activation states through STATE_SAVE_JOB requests, and schedules, reschedules and
     * cancels the device-info, migration-notice and restart polls.
     */
    private final JobScheduler jobScheduler;
    private final MDMInterfaceFactory mdmInterfaceFactory;
    private final PlatformManager platformManager;
    private final NotificationHelper notificationHelper;
    private final Context context;

    /**
     * Source of every profile; each method fetches a fresh copy and saves it back after changing
     * it.
     */
    private final Db database;
    /**
     * Wraps the SDK: activation, device id requests, key pair generation and status queries;
     * activation outcomes come back through an ActivationCallback.
     */
    private final ActivationApi goodSdk;
    /**
     * Gates server-dependent steps such as multispace reporting, sending the device id before
     * activation and requesting the auth token.
     */
    private final ServerCapabilitiesChecker serverCapabilities;

    private final ReportLogger logger = ReportLogger.getInstance();

    /**
     * Only stores the collaborators; no work and no null checks happen here.
     */
    public GoodDynamicsActivation(
        final Db database,
        final Context context,
        final JobScheduler jobScheduler,
        final PlatformManager platformManager,
        final ActivationApi goodSdk,
        final NotificationHelper notificationHelper,
        final ServerCapabilitiesChecker serverCapabilities,
        final MDMInterfaceFactory mdmInterfaceFactory) {

        this.database = database;
        this.jobScheduler = jobScheduler;
        this.platformManager = platformManager;
        this.notificationHelper = notificationHelper;
        this.serverCapabilities = serverCapabilities;
        this.context = context;
        this.mdmInterfaceFactory = mdmInterfaceFactory;
        this.goodSdk = goodSdk;
    }

    /**
     * Adds the gdPersonalDeviceId item only when three things hold: the management type is full
     * control or privacy, the server supports multispace, and the enrol profile holds a non-empty
     * personal id. Otherwise info is left unchanged. The stored id is already hashed by
     * getCredentialsForOtherApp, so it is sent as is.
     */
    private void addPersonalDeviceIdToInfo(final GoodSdkInfo info) {

        if (DeviceChecks.isAfwFullControlOrPrivacy(database.getDirectBootManagementType()) && serverCapabilities.supportsDynamicsMultispace()) {

           final String personalGoodDeviceId = ((EnrolProfile) database.getProfile(DbEnum.ENROL_DATA)).getPersonalGoodDeviceId();

            if (!TextUtils.isEmpty(personalGoodDeviceId)) {

                info.getItem().add(BDMIUtils.createConfigItem("gdPersonalDeviceId", personalGoodDeviceId));
            }
        }
    }

    /**
     * True only when a Dynamics profile exists and the management type is a work space; this gates
     * key pair generation and the foreground service job.
     */
    private boolean isDynamicsMultispaceActive() {

        return hasGoodDynamicsProfile() && DeviceChecks.isAfwWorkSpace(database.getDirectBootManagementType());
    }

    /**
     * Builds a callback that turns each SDK outcome into an ActivationStatus, then fetches pending
     * credentials from the server, adds the NOC server URL and starts the SDK activation. A
     * failure to fetch credentials goes through the same onNotActivated path, so the user still
     * gets the notification and the NOT_ACTIVATED state is saved.
     */
    private void activateGoodDynamics() {

        final ActivationApi.ActivationCallback callback = new ActivationApi.ActivationCallback() {

            // Hands the state to a STATE_SAVE_JOB as two strings, the state key name and the enum
            // name, instead of writing the profile directly, so the new state is persisted only
            // when the job runs, after the callback returns.
            private void saveState(final GoodDynamicsProfile.ActivationStatus state) {

                final JobRequest job = new JobRequest(JobType.STATE_SAVE_JOB);
                job.putExtra("type", StateKey.DYNAMICS_ACTIVATION_STATE.name());
                job.putExtra("value", state.name());

                jobScheduler.scheduleJob(job);
            }

            @Override
            public void onForegroundRequired() {

                // Sends NOTIFICATION.VALUE "true" to pick the foreground-required form of the
                // notice, the same flag notifyForegroundRequirement sets for this state.
                logger.log(ReportLogger.debugLevel, getClass(), "Application foreground is required for dynamics activation to continue and notification is sent");

                final Bundle data = new Bundle();
                data.putString("NOTIFICATION.VALUE", String.valueOf(true));

                notificationHelper.onGoodChanged(data);
                saveState(GoodDynamicsProfile.ActivationStatus.FOREGROUND_REQUIRED);
            }

            @Override
            public void onActivationInProgress() {

                saveState(GoodDynamicsProfile.ActivationStatus.IN_PROGRESS);
            }

            @Override
            public void onNotActivated() {

                // Unlike onForegroundRequired, this uses the no-argument onGoodChanged, so no
                // NOTIFICATION.VALUE flag is passed.
                logger.log(ReportLogger.debugLevel, getClass(), "Dynamics activation is not completed and starts to show notification");
                notificationHelper.onGoodChanged();
                saveState(GoodDynamicsProfile.ActivationStatus.NOT_ACTIVATED);
            }

            @Override
            public void onSuccess() {

                saveState(GoodDynamicsProfile.ActivationStatus.SUCCESSFUL);
            }
        };

        try {
            // The bundle holds at most userId, accessCode and activationUrl, and is empty if the
            // server returns none of them.
            final Bundle data = this.requestDynamicsCredentials();
            // Read by type from the direct boot data; the URL is put into the bundle and logged
            // even when it is empty.
            String nocUrl = ((DirectBootProfile)database.getProfileByType(DbEnum.DIRECT_BOOT_DATA)).getDevNocServerUrl();
            TextUtils.isEmpty(nocUrl);
            data.putString("devNocServerUrl",nocUrl);
            logger.log(ReportLogger.infoLevel, GoodDynamicsActivation.class, "Noc server URL: " + nocUrl);

            // Outcomes arrive later through the callback; this method does not wait for them.
            this.goodSdk.activate(data, callback);
        } catch (MdmException | NetworkException ex) {

            // Only MdmException and NetworkException are caught here; other runtime exceptions
            // reach the caller of applyProfile.
            callback.onNotActivated();
            logger.log(ReportLogger.warningLevel, GoodDynamicsActivation.class, "Activating good dynamics with exception", ex);
        }
    }

    /**
     * Takes Base64 text bytes, decodes them and parses the result as one X.509 certificate.
     * Malformed Base64 makes Android's Base64 throw IllegalArgumentException, and bad DER makes
     * the factory throw CertificateException; storeGoodDeviceCertificate catches both.
     */
    private Certificate parseCertificate(final byte[] certificate) throws CertificateException {

        final byte[] decodedData = Base64.decode(certificate, Base64.DEFAULT);

        final CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
        final Certificate cert = certificateFactory.generateCertificate(new ByteArrayInputStream(decodedData));

        return cert;
    }

    /**
     * Keeps only the three credential item ids and drops every other item. If the list repeats an
     * id, the later item overwrites the earlier one in the bundle.
     */
    private Bundle toCredentialsBundle(final ItemList list) {

        final Bundle result = new Bundle();

        for (final ConfigItem item : list.getItem()) {

            if ("userId".equals(item.getItemId()) || "accessCode".equals(item.getItemId()) || "activationUrl".equals(item.getItemId())) {

                result.putString(item.getItemId(), BDMIUtils.getItemValueString(item));
            }
        }

        return result;
    }

    /**
     * Returns null for null or empty input. Otherwise it hashes the id bytes followed by four zero
     * bytes with SHA-512 and Base64-encodes the digest. For example, "abc" gives a 7-byte buffer
     * (a, b, c, 0, 0, 0, 0), a 64-byte digest and an 88-character result. Stored ids and sent ids
     * must both go through this exactly once to match.
     */
    private String encodeGoodDeviceId(final String originalId) {

        if (TextUtils.isEmpty(originalId)) {

            return null;
        }

        logger.log(ReportLogger.debugLevel, GoodDynamicsActivation.class, "Encoding the Good device ID...");

        final byte[] buffer = new byte[originalId.length() + 4];
        final byte[] originalIdBytes = originalId.getBytes();
        Arrays.fill(buffer, (byte) 0);
        System.arraycopy(originalIdBytes, 0, buffer, 0, originalIdBytes.length);

        final byte[] hash;
        try {

            final CryptoHelper cryptoHelper = new CryptoHelper();

            hash = cryptoHelper.hashBytes(buffer, CryptoHelper.DigestAlgorithm.SHA512);

        } catch (final NoSuchAlgorithmException ex) {

            // A missing SHA-512 provider yields null rather than an exception, so callers store or
            // send a null id in that case.
            logger.log(ReportLogger.errorLevel, GoodDynamicsActivation.class, "Failed to encode the Good device ID", ex);
            return null;
        }

        logger.log(ReportLogger.debugLevel, GoodDynamicsActivation.class, "Successfully encoded the Good device ID");

        // NO_WRAP keeps the 88 characters on one line, so the value fits in a single config item.
        return Base64.encodeToString(hash, Base64.NO_WRAP);
    }

    /**
     * Runs on whichever thread the DeviceIdManager listener uses. The value is appended before
     * open() so the thread blocked in requestGoodDeviceId sees it as soon as block returns.
     */
    private void appendGoodDeviceId(final StringBuilder builder, final ConditionVariable condition, final String value) {

        logger.log(ReportLogger.debugLevel, GoodDynamicsActivation.class, "Successfully get gdDeviceId from BBD SDK, unlock thread");

        builder.append(value);
        condition.open();
    }

    /**
     * Both entitlementId and packageId must be non-empty, or InvalidParameterException2 is thrown
     * before any server call. The server's answer is filtered the same way as this app's own
     * credentials.
     */
    private Bundle requestActivationCredentials(final Bundle params) throws InvalidParameterException2, NetworkException, MdmException {

        final String entitlementId = params.getString("entitlementId");
        final String packageId = params.getString("packageId");

        if (TextUtils.isEmpty(entitlementId) || TextUtils.isEmpty(packageId)) {

            throw new InvalidParameterException2("Missed one or more input params to request Good activation credentials");
        }

        final ItemList list = mdmInterfaceFactory.getInterface().queryItems(entitlementId, packageId);
        return toCredentialsBundle(list);
    }

    /**
     * Asks the server for the items pending for this device, from which the activation credentials
     * are filtered.
     */
    private Bundle requestDynamicsCredentials() throws NetworkException, MdmException {

        logger.log(ReportLogger.infoLevel, GoodDynamicsActivation.class, "Requesting good dynamics credentials");

        final ItemList list = mdmInterfaceFactory.getInterface().getPendingItems();

        return toCredentialsBundle(list);
    }

    /**
     * False when there is no profile. Any stored state other than NOT_ACTIVATED or UNKNOWN counts
     * as activated, so IN_PROGRESS, FOREGROUND_REQUIRED, UNDETERMINED and WIPED all return true.
     */
    public boolean isDynamicsActivated() {

        final GoodDynamicsProfile profile = (GoodDynamicsProfile) database.getProfile(DbEnum.GOOD_DYNAMICS);
        boolean ret = false;
        if (profile != null) {
            final GoodDynamicsProfile.ActivationStatus state = profile.getActivationState();
            ret =
                    state != GoodDynamicsProfile.ActivationStatus.NOT_ACTIVATED
                    && state != GoodDynamicsProfile.ActivationStatus.UNKNOWN;
        }

        return ret;
    }

    public String getSdkVersion() {

        return goodSdk.getVersion();
    }

    /**
     * Depends only on the management type being a Knox space, not on whether a Dynamics profile
     * exists.
     */
    public boolean isDynamicsEnabled() {

        return DeviceChecks.isKnoxSpace(database.getDirectBootManagementType());
    }

    /**
     * A missing profile is treated as UNKNOWN, so nothing is shown. Only NOT_ACTIVATED (flag
     * "false") or FOREGROUND_REQUIRED (flag "true") re-raise the notice.
     */
    public void notifyForegroundRequirement() {

        final GoodDynamicsProfile profile = (GoodDynamicsProfile) database.getProfile(DbEnum.GOOD_DYNAMICS);
        GoodDynamicsProfile.ActivationStatus state;
        if (profile != null) {

            state = profile.getActivationState();

        } else {

            state = GoodDynamicsProfile.ActivationStatus.UNKNOWN;
        }

        if (state == GoodDynamicsProfile.ActivationStatus.NOT_ACTIVATED || state == GoodDynamicsProfile.ActivationStatus.FOREGROUND_REQUIRED) {

            final Bundle data = new Bundle();
            data.putString("NOTIFICATION.VALUE", String.valueOf(state == GoodDynamicsProfile.ActivationStatus.FOREGROUND_REQUIRED));

            notificationHelper.onGoodChanged(data);
        }
    }

    /**
     * Applies only to a profile left in UNDETERMINED, which applyProfile sets on a new profile on
     * a Knox-licensed device. It launches the before-activation id retrieval activity; any other
     * state throws ServiceFailureException.
     */
    public void requestExtensionActivation() throws ServiceException {

        final GoodDynamicsProfile profile = (GoodDynamicsProfile) database.getProfile(DbEnum.GOOD_DYNAMICS);

        if (profile == null || profile.getActivationState() != GoodDynamicsProfile.ActivationStatus.UNDETERMINED) {

            throw new ServiceFailureException("No Good profile that needs EMA Extension activation has been found");
        }

        startRetrieveGoodIdActivity(false);
    }

    /**
     * Returns the whole chain stored under the alias as PEM bytes, or null when the alias has no
     * chain, the chain is empty, or reading or converting it fails. Failures are logged without
     * the exception.
     */
    public byte[] getGoodDynamicsCertificate() {

        byte[] certBytes = null;
        try {

            final Certificate[] certs = platformManager.getCredentialStore().getCertificateChain("GoodDynamicsPrivateKeyCertAlias");
            if (certs != null && certs.length > 0) {

                final List<Object> certList = new ArrayList<>(0);
                certList.addAll(Arrays.asList(certs));
                certBytes = KeyStoreUtils.toPemBytes(certList);
            }

        } catch (CredentialStoreException | IOException ex) {

            logger.log(ReportLogger.warningLevel, GoodDynamicsActivation.class, "Cannot get GoodDynamics certificate");
        }

        return certBytes;
    }

    /**
     * Null when no profile exists; otherwise the hashed id written by storeGoodDeviceId, which may
     * itself be null.
     */
    public String getGoodDeviceId() {

        final GoodDynamicsProfile profile = (GoodDynamicsProfile) database.getProfile(DbEnum.GOOD_DYNAMICS);
        return (profile != null) ? profile.getGoodDeviceId() : null;
    }

    /*
     * 1. If the profile exists, update its name; otherwise, create a new one and check the Knox license
     * 2. Save the profile
     * 3. Apply the profile
     */
    public void applyProfile(final GenericProfile profileVal, final boolean isOnRestart) throws ServiceException {

        // Try get an existing Good Dynamics profile
        GoodDynamicsProfile profile = (GoodDynamicsProfile) database.getProfile(DbEnum.GOOD_DYNAMICS);
        // Set only when this call creates the profile; it triggers key generation and the device
        // id handling below.
        boolean profileAdded = false;
        // Records the Knox license check made when the profile is created; for an existing profile
        // it stays false, but the redirect check further down reads the license again anyway.
        boolean knox = false;

        // A null value means the server no longer assigns a Dynamics profile.
        if (profileVal == null) {

            logger.log(ReportLogger.debugLevel, GoodDynamicsActivation.class, "Empty GOOD dynamics profile received");

            if (profile != null) {

                final GoodDynamicsProfile.ActivationStatus state = profile.getActivationState();
                // A profile in UNDETERMINED or SUCCESSFUL is kept along with its key entry; a
                // profile in any other state is deleted from the database and its key entry
                // removed.
                if (state != GoodDynamicsProfile.ActivationStatus.UNDETERMINED && state != GoodDynamicsProfile.ActivationStatus.SUCCESSFUL) {

                    logger.log(ReportLogger.debugLevel, GoodDynamicsActivation.class, "Delete profile: " + profile.getProfileName());

                    database.deleteProfile(profile);
                    AuditLogger.getInstance().onFlagChanged(5, true, "Good profile " + profile.getProfileName() + " is removed");

                    try {
                        // If removing the key entry fails, this is only logged; the profile is
                        // already deleted, so the key can stay behind.
                        platformManager.getCredentialStore().deleteEntry("GoodDynamicsPrivateKeyCertAlias");
                    } catch (final CredentialStoreException e) {

                        logger.log(ReportLogger.errorLevel, GoodDynamicsActivation.class, "Cannot delete key entry: GoodDynamicsPrivateKeyCertAlias");
                    }
                }
            }

        } else {

            logger.log(ReportLogger.debugLevel, GoodDynamicsActivation.class, "Apply GOOD profile: " + profileVal.getName());

            // New profile or existing?
            if (profile == null) {
                // Establish GD profile in DB.
                profile = (GoodDynamicsProfile) database.getOrCreateProfile(profileVal.getName(), DbEnum.GOOD_DYNAMICS);
                // Both license outcomes set profileAdded; a licensed device also marks the state
                // UNDETERMINED, since its id comes from the extension rather than from this app.
                knox = DeviceChecks.isKnoxLicensed(database.getDirectBootManagementType());
                if (!knox) {

                    profileAdded = true;
                }
                else {
                    // Knox: the gdDeviceId is sent from EmaExtension.
                    profile.setActivationState(GoodDynamicsProfile.ActivationStatus.UNDETERMINED);
                    profileAdded = true;
                }
            } else {

                // For an existing profile only the name changes; its activation state and device
                // id are kept.
                profile.setProfileName(profileVal.getName());
            }

            profile.setSignature(profileVal.getSignature());
            // Saved before the steps below so that storeGoodDeviceId, called from
            // storeAndSendGoodDeviceId, finds the profile and can write the id into it.
            database.saveProfile(profile);

            if (profileAdded) {
                // Generate dynamics key pair
                generateKeyPairsIfNeeded();

                // The unlicensed path gets the device id here only if the server accepts it before
                // SDK activation.
                if (!knox) {

                    if (serverCapabilities.canSendGdDeviceIdBeforeSdkActivation()) {

                        // Blocks for up to five minutes while waiting for the SDK device id, so
                        // applyProfile blocks for that long too.
                        storeAndSendGoodDeviceId();

                    } else {

                        logger.log(ReportLogger.infoLevel, GoodDynamicsActivation.class, "Server does not support sending gdDeviceId before BBD SDK activation");
                    }

                } else {

                    logger.log(ReportLogger.infoLevel, GoodDynamicsActivation.class, "It is a Knox BBD activation through EmaExaction, send gdDeviceId from EmaExaction");
                }
            }

            // If the DO is licensed, redirect the user to the Knox personal space
            if (DeviceChecks.isKnoxLicensed(database.getDirectBootManagementType())) {

                // Checked on every apply, not only for a new profile, and isOnRestart is ignored
                // on this path; licensed devices go through the retrieval activity instead of
                // starting activation directly.
                startRetrieveGoodIdActivity(false);

            } else if (!isOnRestart && profile.getActivationState() != GoodDynamicsProfile.ActivationStatus.SUCCESSFUL) {

                // Activate
                activateGoodDynamics();
            }

            // Logged after any non-null apply, whichever activation path was taken.
            AuditLogger.getInstance().onFlagChanged(5, true, "Good profile " + profileVal.getName() + " is applied");
        }
    }

    public boolean hasGoodDynamicsProfile() {

        // Only checks that the profile row exists; its state is ignored.
        return database.getProfile(DbEnum.GOOD_DYNAMICS) != null;
    }

    /**
     * Asks the SDK for a key pair and certificate only when multispace is active and no private
     * key is stored yet, passing the shared GoodStateListener as the receiver. Any exception,
     * including one from the credential store, is logged and rethrown as ServiceFailureException.
     */
    public void generateKeyPairsIfNeeded() throws ServiceException {

        try {

            if (isDynamicsMultispaceActive()) {

                final PrivateKey pk = platformManager.getCredentialStore().loadPrivateKey("GoodDynamicsPrivateKeyCertAlias");

                if (pk == null) {

                    logger.log(ReportLogger.infoLevel, GoodDynamicsActivation.class, "GD SDK generating key pairs and certificate");

                    goodSdk.requestKeyPairAndCert(GoodStateListener.getInstance(context));
                }
            }

        } catch (final Exception ex) {

            logger.logException(ex);
            throw new ServiceFailureException("Cannot generate key pairs and certificate");
        }
    }

    /**
     * Returns without effect when there is no profile. Otherwise it sends once, after activation
     * succeeded, when the server supports multispace. sendGoodDeviceId logs and swallows send
     * failures, so the sent flag is set and saved whether or not the report reached the server.
     */
    public void sendPersonalDeviceIdOnUpgrade() {

        final GoodDynamicsProfile profile = (GoodDynamicsProfile) database.getProfile(DbEnum.GOOD_DYNAMICS);
        if (profile == null) {

            return;
        }

        if (DeviceChecks.isAfwFullControlOrPrivacy(database.getDirectBootManagementType()) && serverCapabilities.supportsDynamicsMultispace()
            && profile.getActivationState() == GoodDynamicsProfile.ActivationStatus.SUCCESSFUL && !profile.isPersonalDeviceIdSentOnServerUpgrade()) {

            logger.log(ReportLogger.infoLevel, GoodDynamicsActivation.class, "Server is upgraded an now supports dynamics multispace. Sending personal device id...");

            // The stored id is already hashed, so needEncode is false; sendGoodDeviceId adds the
            // personal id on its own.
            sendGoodDeviceId(profile.getGoodDeviceId(), false);

            profile.setPersonalDeviceIdSentOnServerUpgrade();
            database.saveProfile(profile);
        }
    }

    /**
     * An empty id is logged and ignored. With needEncode the raw SDK id is hashed first. The
     * report always carries gdDeviceId, plus gdPersonalDeviceId when addPersonalDeviceIdToInfo
     * allows it. Server or network failures are logged and not thrown, so callers cannot tell
     * whether the report was sent.
     */
    public void sendGoodDeviceId(final String goodDeviceIdVal, final boolean needEncode) {

        if (TextUtils.isEmpty(goodDeviceIdVal)) {

            logger.log(ReportLogger.errorLevel, GoodDynamicsActivation.class, "Good device ID returned from SDK is empty");
            return;
        }

        final String goodDeviceId = (needEncode) ? encodeGoodDeviceId(goodDeviceIdVal) : goodDeviceIdVal;

        final GoodSdkInfo info = new GoodSdkInfo();
        info.getItem().add(BDMIUtils.createConfigItem("gdDeviceId", goodDeviceId));

        addPersonalDeviceIdToInfo(info);

        try {

            mdmInterfaceFactory.getInterface().reportSdkInfo(info);
            logger.log(ReportLogger.infoLevel, GoodDynamicsActivation.class, "Successfully sent the Good device ID to server");

        } catch (MdmException | NetworkException ex) {

            logger.log(ReportLogger.errorLevel, GoodDynamicsActivation.class, "Failed to send the Good device ID to server", ex);
        }
    }

    /**
     * First applies the container policy that allows a personal activity to start. It then
     * disables the component of the chosen retrieval activity, after or before activation, and
     * passes that activity's class name to the container connection for the client package.
     */
    public void startRetrieveGoodIdActivity(final boolean afterActivation) {

        final ContainerConnection connection = platformManager.getContainerAccess();

        final ComponentToggler toggler = platformManager.getComponentToggler();
        String actName;
        connection.applyPolicy("com.garrobex.START_PERSONAL_ACTIVITY_FROM_KNOX", 1);
        if (afterActivation) {
            toggler.setComponentEnabled(false, RetrieveGoodIdAfterActivationContainerActivity.class);
            actName = RetrieveGoodIdAfterActivationContainerActivity.class.getName();
        } else {
            toggler.setComponentEnabled(false, RetrieveGoodIdBeforeActivationContainerActivity.class);
            actName = RetrieveGoodIdBeforeActivationContainerActivity.class.getName();
        }

        connection.onMessage("com.brarovia.mobilefusion.client", actName);
    }

    /**
     * Saves and notifies profile listeners only when the state actually changes. Callers must
     * ensure the GOOD_DYNAMICS profile exists, since it is used without a null check.
     */
    public void updateActivationState(final GoodDynamicsProfile.ActivationStatus state) {

        final GoodDynamicsProfile profile = (GoodDynamicsProfile) database.getProfile(DbEnum.GOOD_DYNAMICS);
        if (profile.getActivationState() != state) {
            profile.setActivationState(state);
            database.saveProfile(profile);
            notificationHelper.onProfilesChanged();
        }
    }

    /**
     * Registers the listener before asking the SDK, so an id delivered right away is not lost,
     * then blocks the calling thread until the listener opens the condition or five minutes pass.
     * It must not run on the main thread. If the wait times out, the builder is empty: the result
     * is "" without encoding, and null with encoding.
     */
    public String requestGoodDeviceId(final boolean needEncode) {

        final StringBuilder builder = new StringBuilder();
        final ConditionVariable condition = new ConditionVariable();

        // EMA should register for appearance of gdDeviceId through this listener
        DeviceIdManager.getInstance().setDeviceIdListener((value) -> appendGoodDeviceId(builder, condition, value));

        logger.log(ReportLogger.debugLevel, GoodDynamicsActivation.class, "Request gdDeviceId from BBD SDK");

        // EMA should call this API to request gdDeviceId
        goodSdk.requestDeviceId(false);

        logger.log(ReportLogger.debugLevel, GoodDynamicsActivation.class, "Wait for getting gdDeviceId");

        // Block the current thread until the listener delivers the gdDeviceId.
        // The request timeout is five minutes.
        condition.block(5 * 60 * 1000);

        // Logged whether the wait ended with a value or by timing out.
        logger.log(ReportLogger.debugLevel, GoodDynamicsActivation.class, "gdDeviceId was got, proceed activation");

        // EMA should clear the registered listener
        DeviceIdManager.getInstance().clearDeviceIdListener();

        // Hashes through encodeGoodDeviceId only when asked; storeAndSendGoodDeviceId asks for the
        // raw id and lets its callees hash it.
        return (needEncode) ? encodeGoodDeviceId(builder.toString()) : builder.toString();
    }

    /**
     * A null params bundle throws. A supplied personal id is hashed and saved in the enrol profile
     * even when no credentials are returned later. Credentials are fetched only after a successful
     * activation and with multispace support on the server; every other path returns an empty
     * bundle.
     */
    public Bundle getCredentialsForOtherApp(final Bundle params) throws InvalidParameterException2, NetworkException, MdmException {

        if (params == null) {

            throw new InvalidParameterException2("Empty input params to request Good activation credentials");
        }

        final String personalGoodDeviceId = params.getString("gdPersonalDeviceId");
        if (!TextUtils.isEmpty(personalGoodDeviceId)) {

            final EnrolProfile enrolProfile = (EnrolProfile) database.getProfile(DbEnum.ENROL_DATA);
            // Hashed before it is stored, so addPersonalDeviceIdToInfo later reports the hashed
            // form.
            enrolProfile.setPersonalGoodDeviceId(encodeGoodDeviceId(personalGoodDeviceId));

            database.saveProfile(enrolProfile);
        }

        final GoodDynamicsProfile profileDyn = (GoodDynamicsProfile) database.getProfile(DbEnum.GOOD_DYNAMICS);
        // Only a SUCCESSFUL activation lets another app obtain credentials; a missing profile or
        // any other state falls to the warning branch.
        if (profileDyn != null && profileDyn.getActivationState() == GoodDynamicsProfile.ActivationStatus.SUCCESSFUL) {

            if (!serverCapabilities.supportsDynamicsMultispace()) {

                logger.log(ReportLogger.warningLevel, GoodDynamicsActivation.class, "Server does not support obtaining of dynamics credentials on behalf of another application");

            } else {

                // Reports this device's id again, now including the personal id just saved, before
                // the server is asked for the other app's credentials.
                sendGoodDeviceId(profileDyn.getGoodDeviceId(), false);

                // May throw InvalidParameterException2 for missing ids, after the personal id is
                // already saved and the device id already reported.
                final Bundle creds = requestActivationCredentials(params);
                final DirectBootProfile profileDirectBoot = (DirectBootProfile) database.getProfile(DbEnum.DIRECT_BOOT_DATA);
                // The NOC URL is added only when it is non-empty, unlike activateGoodDynamics,
                // which always puts it.
                if (!TextUtils.isEmpty(profileDirectBoot.getDevNocServerUrl())) {
                    creds.putString("devNocServerUrl", profileDirectBoot.getDevNocServerUrl());
                }

                return creds;
            }

        } else {

            logger.log(ReportLogger.warningLevel, GoodDynamicsActivation.class, "BlackBerry Dynamics profile is not assigned or SDK is not activated");
        }

        // Reached from both warning paths, so callers get an empty bundle instead of an exception.
        return new Bundle();
    }

    public boolean isGoodSdkActivated() {

        return goodSdk.isActivated();
    }

    public boolean isActivating() {
        // Asks the SDK directly; the stored IN_PROGRESS state can differ until
        // refreshActivationState runs.
        return goodSdk.isActivationInProgress();
    }

    /**
     * True when the last activation attempt ended not activated (the state onNotActivated saves).
     */
    public boolean hasError() {
        final GoodDynamicsProfile profile = (GoodDynamicsProfile) database.getProfile(DbEnum.GOOD_DYNAMICS);
        return profile != null && profile.getActivationState() == GoodDynamicsProfile.ActivationStatus.NOT_ACTIVATED;
    }

    /**
     * Does nothing unless multispace is active and a private key is stored under the alias. With
     * both in place, it gives the key and the work-space flag to DeviceIdManager and schedules the
     * foreground service job. A credential store failure becomes ServiceFailureException.
     */
    public void startForegroundServiceJobIfActivated() throws ServiceException {

        if (isDynamicsMultispaceActive()) {


            PrivateKey key;
            try {
                key = platformManager.getCredentialStore().loadPrivateKey("GoodDynamicsPrivateKeyCertAlias");
            } catch (final CredentialStoreException ex) {
                throw new ServiceFailureException("Cannot get private key from keyStore");
            }

            if (key != null) {

                final boolean isWorkSpace = DeviceChecks.isAfwWorkSpace(database.getDirectBootManagementType());

                DeviceIdManager.getInstance().initializeMdmProvider(key, isWorkSpace);

                jobScheduler.scheduleJob(new JobRequest(JobType.START_SERVICE_FOREGROUND_JOB));
            }
        }
    }

    /**
     * Gets the raw id once and uses it twice. storeGoodDeviceId hashes it for the profile and
     * sendGoodDeviceId hashes it for the report, so the two values match. After a timeout the
     * stored id becomes null and the send is skipped as empty.
     */
    public void storeAndSendGoodDeviceId() {

        final String deviceId = requestGoodDeviceId(false);
        logger.log(ReportLogger.infoLevel, GoodDynamicsActivation.class, "Store gdDeviceId in db");
        storeGoodDeviceId(deviceId);

        logger.log(ReportLogger.infoLevel, GoodDynamicsActivation.class, "Send gdDeviceId to the server");
        sendGoodDeviceId(deviceId, true);
    }

    /**
     * Returns true and shows the migration notice while the GDAuthRequiredForMigration flag set by
     * restartForDynamicsMigration is still on; a missing profile counts as no prompt.
     */
    public boolean promptForMigrationIfNeeded() {
        boolean prompted = false;
        // Start to process GDAuthRequiredForMigration flag if seeing this flag is set.
        final GoodDynamicsProfile dynamicsProfile = (GoodDynamicsProfile) this.database.getProfile(DbEnum.GOOD_DYNAMICS);
        if (dynamicsProfile != null && dynamicsProfile.isGDAuthRequiredForMigration()) {
            // Prompt user to open client for Dynamics migration.
            notificationHelper.onDynamicsMigration();
            logger.log(ReportLogger.infoLevel, GoodDynamicsActivation.class, "Prompting user to open client for Dynamics migration");
            prompted = true;
        } else {
            logger.log(ReportLogger.infoLevel, GoodDynamicsActivation.class, "No need more to prompt user to open client for Dynamics migration");
        }
        return prompted;
    }
    /**
     * The flag set here lets handleDynamicsStateChange tell a true wipe from an activation that
     * never reached the token step; without a profile nothing is recorded.
     */
    public void markGdAuthTokenSent() {

        final GoodDynamicsProfile dynamicsProfile = (GoodDynamicsProfile) this.database.getProfile(DbEnum.GOOD_DYNAMICS);
        if (dynamicsProfile != null) {

            logger.log(ReportLogger.debugLevel, GoodDynamicsActivation.class, "Updating the GD profile to indicate GDAuth token has been sent");
            dynamicsProfile.setAuthTokenSent();
            this.database.saveProfile(dynamicsProfile);
        }
    }

    /**
     * Returns true only for a true wipe: a wipe event with a profile whose auth token was sent,
     * which is saved as WIPED. A wipe before the token was sent resets the profile to
     * NOT_ACTIVATED. A non-wipe event marks SUCCESSFUL, requests the token if needed and finishes
     * any pending migration. All paths except the true wipe schedule a device-info poll and return
     * false.
     */
    public boolean handleDynamicsStateChange(final boolean isWipe, final GoodStateListener deviceEvent,
                                          final boolean forceGetGdAuthToken) {

        final GoodDynamicsProfile dynamicsProfile = (GoodDynamicsProfile) this.database.getProfile(DbEnum.GOOD_DYNAMICS);
        if (isWipe) {
            // A wipe with no profile passes this test but changes nothing, and then falls through
            // to the poll.
            if (dynamicsProfile == null || dynamicsProfile.getAuthTokenSent()) {
                if (dynamicsProfile != null) {
                    // This is a true wipe.
                    logger.log(ReportLogger.infoLevel, GoodDynamicsActivation.class, "Setting GD state to WIPED");
                    dynamicsProfile.setActivationState(GoodDynamicsProfile.ActivationStatus.WIPED);
                    this.database.saveProfile(dynamicsProfile);
                    return true;
                }
            } else {

                logger.log(ReportLogger.debugLevel, GoodDynamicsActivation.class, "No previous authToken request, so this is not a true wipe");
                // AuthToken was never sent, so this is not a true wipe, but a state change condition.
                logger.log(ReportLogger.infoLevel, GoodDynamicsActivation.class, "No container ID, so setting state to NOT_ACTIVATED");
                dynamicsProfile.setActivationState(GoodDynamicsProfile.ActivationStatus.NOT_ACTIVATED);
                this.database.saveProfile(dynamicsProfile);
            }
        } else {

            if (dynamicsProfile != null) {

                // Goes through updateActivationState, which rereads and saves the profile and
                // notifies profile listeners only if the state changed.
                updateActivationState(GoodDynamicsProfile.ActivationStatus.SUCCESSFUL);

                // The token is requested when it was never sent, or when the caller forces it; the
                // request depends on the server offering the SDK info route.
                if (dynamicsProfile.getAuthTokenSent() == false || forceGetGdAuthToken) {
                    try {
                        final boolean supportsGdSdkInfo = this.serverCapabilities.hasGdSdkInfo();
                        if (supportsGdSdkInfo) {

                            final GoodStateListener de;
                            final GDUtility gdUtility = new GDUtility();
                            if (deviceEvent == null) {
                                // With no listener passed in, the shared GoodStateListener
                                // instance receives the token result.
                                de = GoodStateListener.getInstance(this.context);
                            } else {
                                de = deviceEvent;
                            }
                            final DirectBootProfile directBootProfile =
                                    (DirectBootProfile) this.database.getProfileByType(DbEnum.DIRECT_BOOT_DATA);
                            // Passes an empty first argument and the direct boot token; any
                            // failure, including a missing direct boot profile, is caught below
                            // and only logged.
                            gdUtility.getGDAuthToken("", directBootProfile.getToken(), de);
                        } else {
                            logger.log(ReportLogger.infoLevel, GoodDynamicsActivation.class, "Server does not support GD SDK Info REST route");
                        }
                    } catch (final Exception e) {

                        logger.log(ReportLogger.warningLevel, GoodDynamicsActivation.class, "Exception occurred getting GD auth token: ", e);
                    }
                }

                // After migration was done and Dynamics state was updated we reset the
                // GDAuthRequiredForMigration bit and remove the notification and the notify poll
                if (true == dynamicsProfile.isGDAuthRequiredForMigration()) {
                    // Runs only while the migration flag is set, which clears the flag, the notice
                    // and the reminder poll.
                    finishDynamicsMigration();
                }
            }
        }

        jobScheduler.schedulePoll(JobType.DEVICE_INFO_POLL);
        return false;
    }

    /**
     * With a profile, the process always ends through System.exit(0), whether or not the SDK can
     * authorize on its own. If it cannot, the flag, the notice and the reminder poll are set
     * first, and the profile is saved before the exit so the flag survives the restart. Without a
     * profile, only a log line is written.
     */
    public void restartForDynamicsMigration() {
        // When this method is called it's time to restart client to finish Dynamics migration.
        final GoodDynamicsProfile dynamicsProfile = (GoodDynamicsProfile) this.database.getProfile(DbEnum.GOOD_DYNAMICS);
        if (dynamicsProfile != null) {
            if (this.goodSdk.canAuthorizeAutonomously() == false) {
                // Dynamics can't authorize autonomously, EMA needs to show a notice and
                // wait for user to open client to facilitate dynamics migration
                dynamicsProfile.setGDAuthRequiredForMigration(true);
                this.database.saveProfile(dynamicsProfile);

                notificationHelper.onDynamicsMigration();
                jobScheduler.schedulePollIn(JobType.NOTIFY_USER_FOR_DYNAMICS_MIGRATION_POLL, NotifyUserForDynamicsMigrationPollJob.pollInterval);
                logger.log(ReportLogger.infoLevel, GoodDynamicsActivation.class,
                        "Dynamics can't authorize autonomously, prompted user to open client for Dynamics migration");
            }
            logger.log(ReportLogger.infoLevel, GoodDynamicsActivation.class, "Exiting to migrate Dynamics container");
            System.exit(0);
        } else {
            // We have no Dynamics Profile in DB.
            logger.log(ReportLogger.infoLevel, GoodDynamicsActivation.class, "Good profile is empty, no need to restart client for Dynamics migration");
        }
    }

    /**
     * Clears the notice and cancels the reminder poll even when no profile exists; only the flag
     * reset needs the profile.
     */
    void finishDynamicsMigration() {
        final GoodDynamicsProfile dynamicsProfile = (GoodDynamicsProfile) this.database.getProfile(DbEnum.GOOD_DYNAMICS);
        if (dynamicsProfile != null) {
            dynamicsProfile.setGDAuthRequiredForMigration(false);
            this.database.saveProfile(dynamicsProfile);
        }

        notificationHelper.clearDynamicsMigrationNotice();
        jobScheduler.cancelPoll(JobType.NOTIFY_USER_FOR_DYNAMICS_MIGRATION_POLL);
    }

    /**
     * Leaves a missing profile or one in UNKNOWN untouched. Otherwise it asks the SDK in priority
     * order: in progress, then foreground required, then activated. If none apply, the state
     * becomes NOT_ACTIVATED unless it is WIPED or UNDETERMINED, which are kept. For example, a
     * stored UNDETERMINED with an idle, unactivated SDK stays UNDETERMINED. The profile is saved
     * even when nothing changed.
     */
    public void refreshActivationState() {

        final GoodDynamicsProfile profile = (GoodDynamicsProfile) database.getProfile(DbEnum.GOOD_DYNAMICS);
        if (profile != null && profile.getActivationState() != GoodDynamicsProfile.ActivationStatus.UNKNOWN) {

            GoodDynamicsProfile.ActivationStatus state;

            if (goodSdk.isActivationInProgress()) {

                state = GoodDynamicsProfile.ActivationStatus.IN_PROGRESS;
                profile.setActivationState(state);

            } else if (goodSdk.isForegroundRequired()) {

                state = GoodDynamicsProfile.ActivationStatus.FOREGROUND_REQUIRED;
                profile.setActivationState(state);

            } else if (goodSdk.isActivated()) {

                state = GoodDynamicsProfile.ActivationStatus.SUCCESSFUL;
                profile.setActivationState(state);

            }  else if (profile.getActivationState() != GoodDynamicsProfile.ActivationStatus.WIPED && profile.getActivationState() != GoodDynamicsProfile.ActivationStatus.UNDETERMINED) {

                state = GoodDynamicsProfile.ActivationStatus.NOT_ACTIVATED;
                profile.setActivationState(state);
            }

            database.saveProfile(profile);
        }
    }

    /**
     * Hashes the given raw id, and turns an empty one into null, before storing it. Without a
     * profile the id is dropped with a warning, so applyProfile must have saved the profile first.
     */
    public void storeGoodDeviceId(final String goodDeviceIdVal) {
        final String goodDeviceId = this.encodeGoodDeviceId(goodDeviceIdVal);

        final GoodDynamicsProfile profile = (GoodDynamicsProfile) this.database.getProfile(DbEnum.GOOD_DYNAMICS);
        if (profile != null) {
            profile.setGoodDeviceId(goodDeviceId);
            this.database.saveProfile(profile);
            logger.log(ReportLogger.infoLevel, GoodDynamicsActivation.class, "Persisted a good device id in mDb");
        } else {
            logger.log(Level.WARNING, GoodDynamicsActivation.class, "Good Profile is null, no necessary to store a good device id");
        }
    }

    /**
     * Map key 1 holds the encoded private key and key 2 the Base64 certificate; both are stored as
     * one entry with a one-certificate chain under the shared alias. A device-info poll and the
     * foreground service start follow. Any failure, such as a missing map entry, bad certificate
     * data or a ServiceException from the service start, is logged and swallowed, and the key
     * entry may already be stored when a later step fails.
     */
    public void storeGoodDeviceCertificate(final HashMap<Integer, byte[]> data) {
        try {
            if (data == null) {

                logger.log(ReportLogger.warningLevel, GoodDynamicsActivation.class, "GD certificate is null");
                return;
            }

            final CryptoHelper cryptoHelper = new CryptoHelper();

            // Key 1 holds the private key, key 2 the Base64 encoded certificate
            final PrivateKey privateKey = cryptoHelper.decodePrivateKey(data.get(1));
            final Certificate[] certs = {parseCertificate(data.get(2))};
            platformManager.getCredentialStore().storeKeyEntry("GoodDynamicsPrivateKeyCertAlias", privateKey, certs);

            jobScheduler.schedulePoll(JobType.DEVICE_INFO_POLL);

            startForegroundServiceJobIfActivated();
        } catch (final Exception ex) {

            logger.logException(ex);
        }
    }
    // Handles the container migration pending timestamp and checks if it's time to restart the client
    // to finish the Dynamics container migration.
    public boolean handleContainerMigrationTimestamp(final long mdmTimestamp) {
        // A stored timestamp of 0 means no migration is pending. For example, a first call at T
        // saves T, schedules the restart job in 86,400,000 and returns false. A call at T +
        // 3,600,000 reschedules it for the remaining 82,800,000. A call at T + 86,400,000 or later
        // resets the timestamp to 0, cancels the job and returns true. A timestamp earlier than
        // the stored one gives a delay longer than a day.
        GoodDynamicsProfile dynamicsProfile = (GoodDynamicsProfile) this.database.getProfile(DbEnum.GOOD_DYNAMICS);
        if (dynamicsProfile == null) {
            // We have no Dynamics Profile in DB.
            logger.log(ReportLogger.infoLevel, GoodDynamicsActivation.class, "Good profile is empty, no need to restart client for Dynamics migration");
            return false;
        }
        long containerMigrationPendingStateTimestamp = dynamicsProfile.getContainerMigrationPendingStateTimestamp();
        if (containerMigrationPendingStateTimestamp == 0) {
            // It's the first timestamp received, just save it to the DB and wait a day...
            dynamicsProfile.setContainerMigrationPendingStateTimestamp(mdmTimestamp);
            this.database.saveProfile(dynamicsProfile);
            logger.log(ReportLogger.infoLevel, GoodDynamicsActivation.class, "The client is notified about container migration pending state for the first time, should schedule restart after delay");
            this.jobScheduler.schedulePollIn(JobType.RESTART_FOR_DYNAMICS_MIGRATION_JOB, 86400000L);
            return false;
        } else {
            if (mdmTimestamp - containerMigrationPendingStateTimestamp >= 86400000L) {
                // We've been waiting for a day and it's time to restart
                // reset the timestamp to 0
                dynamicsProfile.setContainerMigrationPendingStateTimestamp(0);
                this.database.saveProfile(dynamicsProfile);
                this.jobScheduler.cancelPoll(JobType.RESTART_FOR_DYNAMICS_MIGRATION_JOB);
                logger.log(ReportLogger.infoLevel, GoodDynamicsActivation.class, "It's time to restart the client to finish container migration. Reset timestamp in the database.");
                return true;
            } else {
                // Reschedule the job in case the client is restarted again
                this.jobScheduler.cancelPoll(JobType.RESTART_FOR_DYNAMICS_MIGRATION_JOB);
                // Cancelling before scheduling again leaves exactly one pending restart job, due
                // when the day that began with the first timestamp ends.
                this.jobScheduler.schedulePollIn(JobType.RESTART_FOR_DYNAMICS_MIGRATION_JOB,
                        containerMigrationPendingStateTimestamp + 86400000L - mdmTimestamp);
                logger.log(ReportLogger.infoLevel, GoodDynamicsActivation.class, "Scheduling time to restart client after process restart");
                return false;
            }
        }
    }
}
