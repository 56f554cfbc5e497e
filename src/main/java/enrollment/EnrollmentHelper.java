/*
 * Runs device enrollment with a management server and the work around it, keeping results in `Db`
 * profiles that each step loads, changes and saves back. `enrollDevice` stores server host and
 * tenant data, then has `performEnrollment` obtain a `KeyStoreEntry`. From that entry it writes
 * the enrol and direct-boot profiles, installs the client credential, records the trust claim and
 * sends success feedback for discovery. `handleEnrollmentFailure` turns a failure into
 * `ReturnData`. Outside re-enrollment it also notifies, may wipe, and undoes local state through
 * `removeEnrollmentState`. The remaining methods send chosen device-info sets, fetch the
 * organisation notice, and load supplemental enrollment data.
 */
package enrollment;

import activation.ConsentBannerManager;

import app.ServiceContainer;

import util.PlatformCompat;

import config.ConfigRetriever;

import app.config.ResourceProvider;

import credentials.KeyStoreEntry;

import app.device.DeviceInfo;

import deviceinfo.DeviceInfoManager;
import deviceinfo.DeviceReporter;
import deviceinfo.DeviceInfoResult;
import deviceinfo.SendInfoResult;

import app.proxy.ServerConfig;

import z.EmaException;

import core.EnrollmentException;
import failures.UnsupportedEnrollmentException;

import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import com.garrobex.ema.service.core.bdmicommand.config.SupplementalEnrolmentProcessor;
import com.garrobex.ema.service.core.clientfactory.MDMInterfaceFactory;
import com.garrobex.ema.service.core.config.ConfigTaskIdEnum;
import com.garrobex.ema.service.core.enrollment.SendDeviceInfoException;
import com.garrobex.ema.service.core.enrollment.VolatileActivationData;
import com.garrobex.ema.service.persistence.BulkProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.EnrolProfile;
import com.garrobex.ema.service.persistence.MiscDataProfile;
import com.garrobex.ema.service.platform.common.certificate.CredentialStore;
import credential.CredentialStoreException;
import com.garrobex.ema.ui.task_manager.ReturnData;
import com.garrobex.emalib.bdmitransport.MDMInterface;
import com.garrobex.emalib.util.BDMIUtils;
import com.garrobex.emalib.util.ErrorCode;
import com.garrobex.emalib.util.ManagementModes;
import com.garrobex.emalib.util.MdmException;
import com.garrobex.emalib.util.SecureCharValue;
import com.garrobex.emalib.util.TransportException;
import com.brarovia.mdm.v1.dto.ConfigItem;
import com.brarovia.mdm.v1.dto.ItemList;
import com.brarovia.mdm.v1.dto.SupplementalEnrolmentInfo;
import com.brarovia.mobilefusion.client.R;

import logging.AuditLogger;
import logging.ReportLogger;

import scep.ScepManager;

import security.FeatureFlags;
import features.SecurityStateUtils;

import app.device2.ConfigUtils;
import app.device2.NetworkException;
import app.device2.ServiceFailureException;

import java.net.MalformedURLException;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Level;

public class EnrollmentHelper {
    private final ReportLogger logger = ReportLogger.getInstance();

    /**
     * The management type is overwritten only when the entry carries one, while the server list
     * and token are always replaced. The token is the entry's store password, the same value
     * `enrollDevice` uses as the credential alias.
     */
    private void saveDirectBootData(Db db, KeyStoreEntry keyEntry, List<String> servers) {
        DirectBootProfile directBootProfile = (DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA);
        if (keyEntry.getManagementType() != null) {
            directBootProfile.setManagementType(keyEntry.getManagementType());
        }
        directBootProfile.setManagementServerUrls(servers);
        directBootProfile.setToken(keyEntry.getStorePassword());
        db.saveProfile(directBootProfile);
    }

    private KeyStoreEntry performEnrollment(ServiceContainer serviceContainer, Bundle bundle, ReturnData returnData, Db db, String url, String username, ServerConfig serverConfig) throws ServiceFailureException, NetworkException {
        SecureCharValue secureCharValue = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ? bundle.getParcelable("Password", SecureCharValue.class) : (SecureCharValue) PlatformCompat.getParcelable(bundle, "Password");
        String deviceid = serviceContainer.getDeviceInfoSender().getDeviceUuid();
        BulkProfile bulkProfile = (BulkProfile) db.getProfile(DbEnum.BULK_DATA);
        try {
            try {
                return serviceContainer.getMdmFactory().createDefaultInterface(new ServerConfig[]{serverConfig}).enroll(deviceid, url, username, secureCharValue, null, (!bulkProfile.isBulkEnrollment() && !bulkProfile.isZeroTouchEnrollment()) || !url.startsWith("https"), false);
            } catch (TransportException e) {
                sendDiscoveryFeedback(serviceContainer, bundle, e.errorCode.getValue());
                if (e.args == null) {
                    throw new ServiceFailureException(e.errorCode, returnData.getMessage(), new String[0]);
                }
                String[] args = e.args;
                throw new ServiceFailureException(e.errorCode, returnData.getMessage(), Arrays.copyOf(args, args.length, String[].class));
            }
        } finally {
            // The password is wiped on every exit, whether `enroll` succeeded or threw.
            if (secureCharValue != null) {
                secureCharValue.wipe();
            }
        }
    }

    /**
     * Stores the private key with its chain under the alias and the extra certificate under the
     * fixed alias "root", then unlocks the key entry that was just stored.
     */
    private void installClientCertificate(ServiceContainer serviceContainer, String alias, PrivateKey privateKey, ArrayList<Certificate> chain, Certificate certificate) throws EnrollmentException, CredentialStoreException {
        CredentialStore credentialStore = serviceContainer.getPlatformManager().getCredentialStore();
        credentialStore.storeKeyEntry(alias, privateKey, chain.toArray(new Certificate[chain.size()]), false);
        credentialStore.storeCertificate("root", certificate);
        credentialStore.unlockEntry(alias);
    }

    /**
     * Feedback is sent only when both the discovery email and config ID are in the bundle.
     * `enrollDevice` passes 0 on success, and `performEnrollment` passes the transport error code
     * on failure.
     */
    public void sendDiscoveryFeedback(ServiceContainer serviceContainer, Bundle bundle, int resultCode) {
        String email = bundle.getString("DiscoveryEmail", null);
        String configId = bundle.getString("DiscoveryConfigId", null);
        if (email == null || configId == null) {
            return;
        }
        logger.log(ReportLogger.debugLevel, EnrollmentHelper.class, "Send discovery feedback: " + resultCode);
        serviceContainer.getDiscoveryClient().sendFeedback(resultCode, email, configId);
    }

    /**
     * Only the SafetyNet nonce and AFW domain type items are copied, and a repeated item ID leaves
     * the last value. A null attribute list yields an empty data object rather than an error.
     */
    private VolatileActivationData extractEnrollmentData(SupplementalEnrolmentInfo supplementalEnrolmentInfo) {
        logger.log(ReportLogger.debugLevel, EnrollmentHelper.class, "Retrieve the token and nonce from SupplementalEnrolmentInfo");
        VolatileActivationData volatileActivationData = new VolatileActivationData();
        ItemList attributes = supplementalEnrolmentInfo.getAttributes();
        if (attributes != null) {
            for (ConfigItem configItem : attributes.getItem()) {
                ReportLogger reportLogger = logger;
                Level level = ReportLogger.debugLevel;
                String itemId = configItem.getItemId();
                reportLogger.log(level, EnrollmentHelper.class, "ItemId = " + itemId);
                if ("attestation.safetynet.nonce".equals(configItem.getItemId())) {
                    volatileActivationData.setSafetyNetAttestationNonce(BDMIUtils.getItemValueString(configItem));
                } else if ("afwDomainType".equals(configItem.getItemId())) {
                    volatileActivationData.setAfwDomainType(BDMIUtils.getItemValueString(configItem));
                }
            }
        }
        return volatileActivationData;
    }

    private void sendDeviceInfo(ServiceContainer serviceContainer, Db db) throws SendDeviceInfoException, TransportException {
        MiscDataProfile miscDataProfile = (MiscDataProfile) db.getProfile(DbEnum.MISC_DATA);
        // The full root check flag is saved before sending, so it stays set even if the send below
        // throws.
        miscDataProfile.setFullRootCheckRequired(true);
        db.saveProfile(miscDataProfile);
        DeviceInfoManager deviceInfoSender = serviceContainer.getDeviceInfoSender();
        ArrayList infoTypes = new ArrayList();
        infoTypes.add(DeviceReporter.InfoType.SOFTWARE_INFO);
        infoTypes.add(DeviceReporter.InfoType.HARDWARE_INFO);
        infoTypes.add(DeviceReporter.InfoType.DEVICE_CAPABILITIES);
        infoTypes.add(DeviceReporter.InfoType.DEVICE_STATUS);
        Pair<Boolean, DeviceInfoResult> sendInfoWithInterface = deviceInfoSender.sendInfoWithInterface(infoTypes, true, null);
        // Returns quietly when there is no result pair, when its first value is false, or when the
        // result code is `SUCCESS`. Only a pair flagged true with a non-success code goes on to
        // throw.
        if (sendInfoWithInterface == null || !sendInfoWithInterface.first.booleanValue() || sendInfoWithInterface.second.getResultCode() == SendInfoResult.ResultCode.SUCCESS) {
            return;
        }
        ErrorCode errorCode = sendInfoWithInterface.second.getServerError();
        // `UNKNOWN_ERROR` becomes `SendDeviceInfoException`, and any other server error is raised
        // as a generic `TransportException` carrying that code.
        if (errorCode.equals(ErrorCode.UNKNOWN_ERROR)) {
            throw new SendDeviceInfoException("Failed to send deviceInfo");
        }
        throw new TransportException(errorCode, TransportException.ErrorType.GENERIC_ERROR, "Error sending device info <" + errorCode + ">");
    }

    /**
     * Each cleanup step after cancelling polls is guarded on its own, so one failure does not stop
     * the rest. Legacy certificate removal catches any `Exception`, while the app and VPN steps
     * catch only `RuntimeException`. Feature enforcement is switched on at the end in every case.
     */
    private void removeEnrollmentState(ServiceContainer serviceContainer) {
        serviceContainer.getJobScheduler().cancelAllPolls();
        try {
            serviceContainer.getProfileManager().removeLegacyCertificates();
        } catch (Exception e) {
            logger.logError(ReportLogger.warningLevel, EnrollmentHelper.class, "Caught exception while removing certificates", e);
        }
        ScepManager complianceHelper = serviceContainer.getCertificateLifecycleManager();
        if (complianceHelper != null) {
            complianceHelper.deleteAllProfiles();
        } else {
            logger.log(ReportLogger.warningLevel, EnrollmentHelper.class, "Couldn't delete SCEP CA profiles");
        }
        try {
            serviceContainer.getAppManager().removeAssignedApps(true);
        } catch (RuntimeException e) {
            logger.logError(ReportLogger.warningLevel, EnrollmentHelper.class, "Couldn't remove assigned applications", e);
        }
        try {
            serviceContainer.createSettingsProvider().removeAllVpnProfiles();
        } catch (RuntimeException e) {
            logger.logError(ReportLogger.warningLevel, EnrollmentHelper.class, "Couldn't remove vpn profiles", e);
        }
        FeatureFlags.setEnforced(true);
    }

    private void saveEnrolProfile(Db db, String userName, KeyStoreEntry keyStoreEntry) {
        EnrolProfile enrolProfile = (EnrolProfile) db.getProfile(DbEnum.ENROL_DATA);
        enrolProfile.setUserName(userName);
        enrolProfile.setServerEnrollmentSessionIdRequired(keyStoreEntry.isSessionIdRequired());
        db.saveProfile(enrolProfile);
    }

    boolean enrollDevice(ServiceContainer serviceContainer, Bundle bundle, ReturnData returnData, Db db) throws ServiceFailureException, NetworkException, MalformedURLException, EnrollmentException, CredentialStoreException {
        // Enrollment needs a usable credential store, since the client key is installed into it
        // after the server call.
        if (!serviceContainer.getPlatformManager().getCredentialStore().isAvailable()) {
            throw new UnsupportedEnrollmentException("EMA Certificate not supported.");
        }
        String server = bundle.getString("Server");
        String login = bundle.getString("Login");
        // "Server" must be present, since `startsWith` is called on it directly. A value with an
        // explicit http or https scheme marks the enrol profile as a darksite server.
        if (server.startsWith("http://") || server.startsWith("https://")) {
            EnrolProfile enrolProfile = (EnrolProfile) db.getProfile(DbEnum.ENROL_DATA);
            enrolProfile.setIsDarksiteServer(true);
            db.saveProfile(enrolProfile);
        }
        String extractHost = ConfigUtils.extractHost(server);
        String extractTenantId = ConfigUtils.extractTenantId(server);
        // Host and tenant ID are saved to the direct-boot profile before the server call, so they
        // remain stored even if enrollment then fails.
        DirectBootProfile directBootProfile = (DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA);
        directBootProfile.setEnrollmentReferenceIdentifier(extractHost);
        directBootProfile.setTenantId(extractTenantId);
        db.saveProfile(directBootProfile);
        SecurityStateUtils.clearCertificateState();
        ServerConfig serverConfig = serviceContainer.getBelviVexPolicy().resolveConnection(server);
        KeyStoreEntry performEnrollment = performEnrollment(serviceContainer, bundle, returnData, db, ConfigUtils.normalizeUrl(server), login, serverConfig);
        // The stored server list has one entry: the entry's provider when non-empty, otherwise the
        // raw "Server" value. For example, an empty provider with server "h.example" stores
        // ["h.example"].
        List asList = Arrays.asList(!TextUtils.isEmpty(performEnrollment.getProvider()) ? performEnrollment.getProvider() : server);
        saveEnrolProfile(db, login, performEnrollment);
        saveDirectBootData(db, performEnrollment, asList);
        boolean isTrusted = performEnrollment.isTrusted();
        // The device-info cache is cleared only for a trusted result, and the same flag is the
        // method's return value.
        if (isTrusted) {
            serviceContainer.getDeviceInfoCache().clearCache();
        }
        installClientCertificate(serviceContainer, performEnrollment.getStorePassword(), performEnrollment.getPrivateKey(), performEnrollment.getCertificateChain(), performEnrollment.getCertificate());
        SecurityStateUtils.storeSecurityTrustClaim(performEnrollment.getSecurityState());
        // Feedback code 0 is sent only after the credential and trust claim have been stored.
        sendDiscoveryFeedback(serviceContainer, bundle, 0);
        return isTrusted;
    }

    /**
     * Builds and returns the failure result and, outside re-enrollment, tears down local
     * enrollment state. During re-enrollment, only the return data and the flag notification below
     * are produced.
     */
    public ReturnData handleEnrollmentFailure(ServiceContainer serviceContainer, Db db, ResourceProvider resourceProvider, int failureType, int statusCode, ErrorCode errorCode, Object[] errorArgs) {
        // `reportCount` is set only inside the AFW branch and reads 4 in every case there.
        int reportCount;
        int attempt = 0;
        ReturnData returnData = new ReturnData(false);
        returnData.setCode(errorCode.getValue());
        DirectBootProfile directBootProfile = (DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA);
        String managementType = directBootProfile.getManagementType();
        // Everything in this block, including notification, device wipe and state teardown, is
        // skipped during re-enrollment.
        if (!BDMIUtils.isReEnrol()) {
            if ("AFW_USER_PRIVACY".equalsIgnoreCase(managementType) || "AFW_WORK_SPACE_ONLY".equalsIgnoreCase(managementType) || "AFW_FULL_CONTROL".equalsIgnoreCase(managementType)) {
                // License exhaustion is failure type 2 with HTTP 402. This branch and the
                // OS-version branch change only the returned code, so the notifier still shows the
                // original `errorCode`.
                if (failureType == 2 && statusCode == 402) {
                    returnData.setCode(ErrorCode.UNMANAGE_ERROR_LICENSE.getValue());
                    reportCount = 4;
                } else if (errorCode == ErrorCode.ERROR_COMPLIANCE_OS_VERSION) {
                    returnData.setCode(ErrorCode.ERROR_AFW_ENROLLMENT_COMPLIANCE_OS_VERSION_INTERNAL.getValue());
                    reportCount = 4;
                } else {
                    // For failure type 4 with SafetyNet attestation triggered, the local
                    // `errorCode` is replaced, which changes both the returned code and the error
                    // shown below.
                    if (failureType == 4 && directBootProfile.getSafetyNetAttestationTriggered()) {
                        errorCode = ErrorCode.ERROR_SAFETYNET_ATTESTATION_NOT_PASSED;
                    }
                    returnData.setCode(errorCode.getValue());
                    reportCount = 4;
                }
                // Report the error repeatedly, two seconds apart
                while (attempt < reportCount) {
                    try {
                        serviceContainer.getPlatformManager().getNotifier().showError(errorCode);
                        Thread.sleep(2000L);
                    } catch (InterruptedException ignored) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                    attempt++;
                }
            }
            // Wiping applies only to `AFW_FULL_CONTROL` on API 30 and later. A failed wipe is
            // logged and teardown still runs.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && "AFW_FULL_CONTROL".equalsIgnoreCase(managementType)) {
                logger.log(ReportLogger.infoLevel, EnrollmentHelper.class, "Wiping device due to failed AE FC activation");
                try {
                    serviceContainer.getPlatformManager().getRestrictionManager().wipeDevice(false, true, true, null);
                } catch (EmaException e) {
                    logger.logException(e);
                }
            }
            logger.log(ReportLogger.infoLevel, EnrollmentHelper.class, "Device unmanage reason: Received error from the server during enrollment");
            removeEnrollmentState(serviceContainer);
        }
        // The error args are attached on both the re-enrollment and the full teardown path.
        returnData.setData(errorArgs);
        // These cases replace the code chosen earlier and add a message. Any other failure type
        // keeps the code set above and gets no message here. For example, type 4 without SafetyNet
        // triggered returns the Play Integrity code.
        if (failureType == 2 && statusCode == 402) {
            returnData.setCode(ErrorCode.UNMANAGE_ERROR_LICENSE.getValue());
            returnData.setMessage(resourceProvider.getString(R.string.ERROR_2009_NOT_ENOUGH_DEVICE_LICENSES));
        } else if (failureType == 3) {
            returnData.setCode(ErrorCode.ERROR_NIAP_INCAPABLE.getValue());
            returnData.setMessage(resourceProvider.getString(R.string.ERROR_1033_NIAP_INCAPABLE));
        } else if (failureType == 4) {
            if (directBootProfile.getSafetyNetAttestationTriggered()) {
                returnData.setCode(ErrorCode.ERROR_SAFETYNET_ATTESTATION_NOT_PASSED.getValue());
                returnData.setMessage("SafetyNet Attestation failed");
            } else {
                returnData.setCode(ErrorCode.ERROR_PLAYINTEGRITY_ATTESTATION_NOT_PASSED.getValue());
                returnData.setMessage("Play Integrity Attestation failed");
            }
        }
        // The audit flag is cleared on every path, including re-enrollment.
        AuditLogger.getInstance().onFlagCleared(5, false, "Enrollment failed.");
        return returnData;
    }

    /**
     * Sends only hardware info over the current MDM interface, and the send result is ignored.
     */
    void sendHardwareInfo(ServiceContainer serviceContainer) {
        DeviceInfoManager deviceInfoSender = serviceContainer.getDeviceInfoSender();
        ArrayList infoTypes = new ArrayList();
        infoTypes.add(DeviceReporter.InfoType.HARDWARE_INFO);
        deviceInfoSender.sendInfoWithInterface(infoTypes, false, serviceContainer.getMdmFactory().getInterface());
    }

    /**
     * A server-side transport error yields an empty notice, while any other transport error type
     * is rethrown.
     */
    String fetchOrganizationNotice(MDMInterfaceFactory mDMInterfaceFactory, ConsentBannerManager consentBannerManager) throws NetworkException, MdmException {
        logger.log(ReportLogger.infoLevel, EnrollmentHelper.class, "Attempting to retrieve the organization notice from server");
        try {
            return consentBannerManager.selectBannerMessage(mDMInterfaceFactory.getInterface().getLocalizedMessages(), false);
        } catch (TransportException e) {
            if (e.errorType != TransportException.ErrorType.SERVER_ERROR) {
                throw e;
            }
            return "";
        }
    }

    ConfigRetriever newCertificateRequest(boolean enabled) {
        return new ConfigRetriever(enabled);
    }

    /**
     * Device capabilities are always sent, and each further info type depends on the management
     * type. Software info is added for AFW or Knox, application info unless `USER_PRIVACY` or
     * `ANDROID_MANAGEMENT`, and hardware info for Knox, `AFW_WORK_SPACE_ONLY` or
     * `AFW_FULL_CONTROL`. Device status is added only when a non-empty status is given.
     */
    public void sendDeviceInfoForMode(ServiceContainer serviceContainer, String managementType, String status) {
        DeviceInfoManager deviceInfoSender = serviceContainer.getDeviceInfoSender();
        ArrayList infoTypes = new ArrayList();
        infoTypes.add(DeviceReporter.InfoType.DEVICE_CAPABILITIES);
        if (ManagementModes.isAfwManaged(managementType) || ManagementModes.isKnoxManaged(managementType)) {
            infoTypes.add(DeviceReporter.InfoType.SOFTWARE_INFO);
        }
        if (!"USER_PRIVACY".equalsIgnoreCase(managementType) && !"ANDROID_MANAGEMENT".equalsIgnoreCase(managementType)) {
            infoTypes.add(DeviceReporter.InfoType.APPLICATION_INFO);
        }
        if (ManagementModes.isKnoxManaged(managementType) || "AFW_WORK_SPACE_ONLY".equalsIgnoreCase(managementType) || "AFW_FULL_CONTROL".equalsIgnoreCase(managementType)) {
            infoTypes.add(DeviceReporter.InfoType.HARDWARE_INFO);
        }
        if (!TextUtils.isEmpty(status)) {
            infoTypes.add(DeviceReporter.InfoType.DEVICE_STATUS);
        }
        deviceInfoSender.sendInfoInternal(infoTypes, status, false, serviceContainer.getMdmFactory().getInterface());
    }

    /**
     * The wallpaper and storage helper are reset before the full info send, and that send's
     * exceptions reach the caller unchanged.
     */
    public void refreshDeviceInfo(ServiceContainer serviceContainer, Db db) throws SendDeviceInfoException, TransportException {
        serviceContainer.getWallpaperHelper().setWallpaper(null);
        serviceContainer.getStorageHelper().reset();
        sendDeviceInfo(serviceContainer, db);
    }

    public VolatileActivationData fetchSupplementalInfo(ServiceContainer serviceContainer, Db db, MDMInterface mDMInterface) throws NetworkException, MdmException {
        String path = "supplementalenrolment?getNewEnrollmentToken=true";
        // Uses the given interface when one is passed, otherwise the factory's current interface.
        SupplementalEnrolmentInfo supplementalEnrolmentInfo = mDMInterface != null ? mDMInterface.fetchConfig(path, SupplementalEnrolmentInfo.class) : serviceContainer.getMdmFactory().getInterface().fetchConfig(path, SupplementalEnrolmentInfo.class);
        // The processor's `run` is called directly, so it finishes on this thread before the nonce
        // and domain type are extracted.
        new SupplementalEnrolmentProcessor(supplementalEnrolmentInfo, null, db, ConfigTaskIdEnum.CONFIG_SUPPLEMENTAL_ENROLLMENT_TASK_ID).run();
        return extractEnrollmentData(supplementalEnrolmentInfo);
    }

    /**
     * Throws `ERROR_NETWORK_DISCONNECTED` when the device is not connected, and does nothing
     * otherwise.
     */
    void requireNetwork(DeviceInfo deviceInfo) throws ServiceFailureException {
        if (deviceInfo.isConnected()) {
            return;
        }
        throw new ServiceFailureException(ErrorCode.ERROR_NETWORK_DISCONNECTED, "Network must be connected to complete activation", new String[0]);
    }
}
