/*
 * Builds the device's capability report from the stored activation type, Knox license type and
 * server capability flags, and sends it over the MDM interface only when it differs from the
 * cached copy. The constructor reads the activation and license values once and parses the
 * server's offered activation types into flags. After that the object's state is fixed, and nearly
 * every capability check is a string test on the activation type. reportIfChanged rebuilds the
 * whole DeviceCapabilities object through buildCapabilities and a series of add helpers, turns it
 * into a string and compares that string with the device info cache. It reports only when the
 * string is non-empty and has changed.
 */
package report;

import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import deviceinfo.ConfigItemBuilder;
import deviceinfo.DeviceReporter;

import com.garrobex.ema.service.persistence.ApplicationHandlerProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.EnrolProfile;
import com.garrobex.ema.service.persistence.GeoLocationProfile;
import com.garrobex.ema.service.persistence.MaConfigDataProfile;
import com.garrobex.ema.service.persistence.ServerCapabilitiesProfile;
import com.garrobex.emalib.bdmitransport.MDMInterface;
import com.garrobex.emalib.util.BdmiException;
import com.garrobex.emalib.util.ManagementModes;
import com.garrobex.emalib.util.KnoxLicenseKeyType;
import com.brarovia.mdm.v1.dto.DeviceCapabilities;

import app.device2.DeviceInfo;
import app.device2.NetworkException;
import logging.ReportLogger;
import app.config.PermissionDeclinedException;
import app.ServiceContainer;
import state.ActivationState;

/**
 * Each call to reportIfChanged rebuilds the capabilities from the same activationType and license
 * fields, so a change of activation needs a new instance before the report changes.
 */
public class DeviceCapabilityReporter extends ConfigItemBuilder implements DeviceReporter {

    private final ReportLogger logger = ReportLogger.getInstance();
    /**
     * Read once in the constructor from the direct boot profile and never reassigned; every
     * is...() type check compares against it case-insensitively.
     */
    private final String activationType;
    private final KnoxLicenseKeyType knoxLicenseType;
    /**
     * This flag and the next two start false and can only be set to true, by
     * loadServerCapabilities when the server's comma-separated list names the matching type.
     */
    private boolean afwFullControl = false;
    private boolean nonMdmBb2fa = false;
    /**
     * Copied from the server capabilities profile, and only when that profile lists activation
     * types; otherwise it stays false and the bb2fa items in addLegacyCaps are left out.
     */
    private boolean bb2faSupported = false;
    private boolean userPrivacy = false;
    /**
     * Server SDK flag; it gates only the gooddynamics boolean item, while the gooddynamics version
     * and silent-mode items are always sent.
     */
    private boolean goodDynamicsSdk = false;
    private final InfoType reportType = InfoType.DEVICE_CAPABILITIES;

    private final Db db = ServiceContainer.getInstance().getDb();

    /**
     * Used only by isVirtualNumberEnabled to read the subscription phone number.
     */
    protected app.device.DeviceInfo appContext;
    /**
     * Null until buildCapabilities runs; each build replaces it with a new object, so items from
     * an earlier build are never carried into the next report.
     */
    DeviceCapabilities deviceCapabilities;

    public DeviceCapabilityReporter() {
        // Instance field initializers such as db run before this body, so db is already set here,
        // and loadServerCapabilities runs only after activationType is assigned.
        DirectBootProfile directBootProfile = (DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA);

        this.activationType = directBootProfile.getManagementType();
        this.knoxLicenseType = directBootProfile.getKnoxLicenseType();

        appContext = ServiceContainer.getInstance().getPlatformManager().getDeviceInfo();

        loadServerCapabilities(db);
    }

    private boolean isUserPrivacy() {
        return "USER_PRIVACY".equalsIgnoreCase(activationType);
    }

    /**
     * SSAM has to be configured and enabled, and the activation type has to allow it.
     * @return True if the SSAM application install is supported
     */
    private boolean isSsamAccountDeviceCapable() {
        // The result is true only when the SSAM URL is non-empty and the enabled flag is set, and
        // then either conditionA or conditionD holds; conditionB and conditionC only serve to
        // exclude cases from conditionD.
        boolean ret = true;

        ApplicationHandlerProfile appHandlerProfile =
                (ApplicationHandlerProfile) db.loadProfile(DbEnum.APP_HANDLER);
        MaConfigDataProfile maConfigProfile =
                (MaConfigDataProfile) db.loadProfile(DbEnum.MACONFIG_DATA);
        EnrolProfile enrolProfile = (EnrolProfile) db.loadProfile(DbEnum.ENROL_DATA);
        DirectBootProfile directBootProfile =
                (DirectBootProfile) db.loadProfile(DbEnum.DIRECT_BOOT_DATA);

        boolean isGmsManaged = appHandlerProfile != null && appHandlerProfile.isGpManaged();

        final String userGoogleId = (enrolProfile != null) ? enrolProfile.getUserGoogleId() : null;

        final String afwDomainType =
                (directBootProfile != null) ? directBootProfile.getAfwDomainType() : null;

        // Check SSAM server url and ssam enabled flag
        boolean isSsamSupported = maConfigProfile != null && !TextUtils.isEmpty(
                maConfigProfile.getSSAMSUrl()) && maConfigProfile.isSsamEnabled();

        // Example: with SSAM configured and an AFW-managed type that has no user Google id and no
        // domain type, conditionA is true. The same type with a stored Google id gives false,
        // because conditionD also needs the type not to be AFW-managed.
        if (isSsamSupported) {
            boolean conditionA = ManagementModes.isAfwManaged(activationType) && TextUtils.isEmpty(
                    userGoogleId) && TextUtils.isEmpty(afwDomainType);
            // The GP-managed flag only matters for Knox-space types, where it switches conditionD
            // off.
            boolean conditionB = ManagementModes.isKnoxSpace(activationType) && isGmsManaged; // Knox space with GMS
            boolean conditionC = ManagementModes.isNonMdmBb2fa(activationType);
            boolean conditionD = !ManagementModes.isAfwManaged(activationType) && !conditionC && !conditionB;
            ret = conditionA || conditionD;
        } else {
            ret = false;
        }
        return ret;
    }

    private boolean isMdmControlsKnox() {
        return "MDM_CONTROLS_KNOX".equalsIgnoreCase(activationType);
    }

    private boolean isWallpaperAllowed() {
        return isAfwWorkSpaceOnly() || isKnoxContainerType() || ManagementModes.isManagedDevice(
                activationType);
    }

    /**
     * The item is always sent, true only for MDM_CONTROLS_KNOX, KNOX_WORK_SPACE_ONLY and
     * KNOX_DUAL_SPACE, and false for every other type.
     */
    private void addNonEnterpriseInventoryCap() {
        boolean isNonEnterpriseInventorySupported = false;
        if ("MDM_CONTROLS_KNOX".equalsIgnoreCase(activationType)
                || "KNOX_WORK_SPACE_ONLY".equalsIgnoreCase(activationType)
                || "KNOX_DUAL_SPACE".equalsIgnoreCase(activationType)) {
            isNonEnterpriseInventorySupported = true;
        }
        addItem(deviceCapabilities,
                buildBooleanItem("device.cap.application.nonenterprise.inventory",
                        isNonEnterpriseInventorySupported));
    }

    /**
     * Sends fixed policy version numbers, plus kiosk and vpn items that appear only for the listed
     * activation types and are omitted, not sent as false, otherwise.
     */
    private void addLegacyCaps() {
        addItem(deviceCapabilities, buildIntItem("device.cap.appsettings.version", 1));
        addItem(deviceCapabilities, buildIntItem("device.cap.profile.itpolicies.version", 21));
        addItem(deviceCapabilities, buildIntItem("device.cap.profile.proxy.version", 2));

        if (isKioskModeCapable()) {
            addItem(deviceCapabilities, buildIntItem("device.cap.profile.kioskmode.version", 2));
            addItem(deviceCapabilities, buildBooleanItem("device.cap.profile.singleappmode", true));

        }

        if ("KNOX_WORK_SPACE_ONLY".equalsIgnoreCase(activationType)
                || "KNOX_DUAL_SPACE".equalsIgnoreCase(activationType)
                || "KNOX_USER_PRIVACY".equalsIgnoreCase(activationType)
                || "AFW_USER_PRIVACY".equalsIgnoreCase(activationType)
                || "AFW_WORK_SPACE_ONLY".equalsIgnoreCase(activationType)
                || "AFW_FULL_CONTROL".equalsIgnoreCase(activationType)) {
            addItem(deviceCapabilities,
                    buildIntItem("device.cap.profile.vpn.version", 4));
        }
        // Depends on the server profile flag, not on the device's own activation type.
        if (bb2faSupported) {
            addItem(deviceCapabilities, buildBooleanItem("device.cap.profile.bb2fa", true));
            addItem(deviceCapabilities, buildIntItem("device.cap.profile.bb2fa.version", 2));
        }
    }

    /**
     * Despite the name, this returns the platform's audit-logging state; canSetPasswordAndLock
     * depends on it in both of its branches.
     */
    private boolean isAuthEnabled() {
        return ServiceContainer.getInstance().getPlatformManager().isAuditLoggingEnabled();
    }

    private void addBelviVexCap() {
        // Needs both AFW_FULL_CONTROL and a license type that KnoxLicenseKeyType.isBelviVex
        // accepts; otherwise no item is added at all.
        if (isAfwFullControl() && KnoxLicenseKeyType.isBelviVex(knoxLicenseType)) {
            addItem(deviceCapabilities, buildIntItem("device.cap.profile.belvivex.version", 1));

        }
    }

    /**
     * Every type not in the excluded list, including MDM_CONTROLS_KNOX, KNOX_DUAL_SPACE and the
     * three AFW types, reports device lock as allowed.
     */
    private boolean isDeviceLockAllowed() {
        // device lock is not supported for privacy, Android Management, Knox workspace or
        // Knox privacy and non-MDM BB2FA activations
        return  !isUserPrivacy() && !isAndroidManagementType()
                && !isKnoxWorkSpaceOnly() && !isKnoxUserPrivacy()
                && !isNonMdmBb2faActivation();
    }

    /**
     * Item order follows call order: fixed and type-based items come first, then the bug report,
     * common and legacy helpers, and then the certificate, geolocation, restriction, permission,
     * belvivex and migration items.
     */
    private void buildCapabilities() {
        // Starting from a new object makes repeated calls idempotent; reusing the previous object
        // would stack duplicate keys.
        deviceCapabilities = new DeviceCapabilities();
        addItem(deviceCapabilities,
                buildBooleanItem("device.cap.acp",
                        !isNonMdmBb2faActivation()));
        addItem(deviceCapabilities, buildBooleanItem("device.cap.afwaccountssupported",
                ServiceContainer.getInstance().getPlatformManager().supportsAfw()));
        addItem(deviceCapabilities, buildBooleanItem("device.cap.application.nonenterprise.deploy",
                isAfwFullControl()));
        addItem(deviceCapabilities, buildBooleanItem("device.cap.application.installonenrollment", true));
        addItem(deviceCapabilities,
                buildBooleanItem("device.cap.applicationmanagement", !isNonMdmBb2faActivation()));
        addItem(deviceCapabilities, buildBooleanItem("device.cap.applicationsettings", !isNonMdmBb2faActivation()));
        addItem(deviceCapabilities, buildStringItem("device.cap.authentications", ""));
        addItem(deviceCapabilities, buildStringItem("device.cap.certificatestoretypes", ""));
        // isSsamAccountDeviceCapable reloads four profiles from the database, and it is called
        // again from addCommonCaps for the gcm.ssam item.
        addItem(deviceCapabilities, buildBooleanItem("device.cap.cmd.appinstall", isSsamAccountDeviceCapable()));
        addItem(deviceCapabilities,
                buildBooleanItem("device.cap.cmd.devicebreach", !isNonMdmBb2faActivation()));
        addItem(deviceCapabilities,
                buildBooleanItem("device.cap.cmd.generic.changeActivationType", false));
        addItem(deviceCapabilities,
                buildIntItem("device.cap.cmd.generic.changeActivationType.version", 1));
        addItem(deviceCapabilities, buildBooleanItem("device.cap.cmd.keyregen", false));
        // True whenever the stored license type is anything other than KnoxLicenseKeyType.none.
        addItem(deviceCapabilities, buildBooleanItem("device.cap.cmd.licencechangenotification", hasLicense()));
        addItem(deviceCapabilities, buildIntItem("device.cap.cmd.licencechangenotification.version", 1));
        addItem(deviceCapabilities, buildBooleanItem("device.cap.cmd.devicelock", isDeviceLockAllowed()));
        addItem(deviceCapabilities, buildBooleanItem("device.cap.cmd.reenrol", true));
        addItem(deviceCapabilities, buildBooleanItem("device.cap.cmd.retrieveconfig", true));
        addItem(deviceCapabilities, buildBooleanItem("device.cap.cmd.sendappinfo", false));
        addItem(deviceCapabilities, buildBooleanItem("device.cap.cmd.senddeviceinfo", true));
        addItem(deviceCapabilities,
                buildBooleanItem("device.cap.cmd.setpasswordandlock", canSetPasswordAndLock()));
        addItem(deviceCapabilities, buildBooleanItem("device.cap.cmd.setpasswordandlockwithtext", false));
        addItem(deviceCapabilities, buildBooleanItem("device.cap.cmd.setuserinfo", false));
        addItem(deviceCapabilities, buildBooleanItem("device.cap.cmd.switchservice", false));
        addItem(deviceCapabilities, buildBooleanItem("device.cap.cmd.deviceunlock", false));
        addItem(deviceCapabilities, buildBooleanItem("device.cap.cmd.deviceunmanage", true));
        addItem(deviceCapabilities,
                buildBooleanItem("device.cap.cmd.deviceunmanage.withreason", isAfwPrivacy()));
        // Each of the four wipe items uses the same value: false for AFW_USER_PRIVACY,
        // USER_PRIVACY, ANDROID_MANAGEMENT, KNOX_USER_PRIVACY and NON_MDM_BB2FA, and true
        // otherwise.
        addItem(deviceCapabilities, buildBooleanItem("device.cap.cmd.devicewipe", isRestrictedActivation()));
        addItem(deviceCapabilities,
                buildBooleanItem("device.cap.cmd.devicewipe.sdcard", isRestrictedActivation()));
        addItem(deviceCapabilities,
                buildBooleanItem("device.cap.cmd.devicewipe.resetprotect", isRestrictedActivation()));
        addItem(deviceCapabilities,
                buildBooleanItem("device.cap.cmd.devicewipe.preservedataplan", isRestrictedActivation()));
        addItem(deviceCapabilities, buildStringItem("device.cap.corporateliable",
                "PL"));
        addItem(deviceCapabilities, buildStringItem("device.cap.imagetypes", "png,gif"));
        addItem(deviceCapabilities, buildStringItem("device.cap.itpolicygroup", "any"));
        addItem(deviceCapabilities, buildBooleanItem("device.cap.profile.activesync.infinitedaystosync",
                false));
        addItem(deviceCapabilities, buildBooleanItem("device.cap.profile.wifi.stringidentity",
                true));
        addItem(deviceCapabilities, buildBooleanItem("device.cap.profile.proxy", false));
        addItem(deviceCapabilities, buildBooleanItem("device.cap.scep2", true));
        addItem(deviceCapabilities, buildIntItem("device.cap.profile.scep.version", 3));
        addItem(deviceCapabilities, buildBooleanItem("device.cap.securityinfo", false));
        addItem(deviceCapabilities, buildBooleanItem("device.cap.profile.consentbanner", isConsentBannerSupported()));
        addItem(deviceCapabilities, buildBooleanItem("device.cap.wallpaper", isWallpaperAllowed()));

        addAcquireBugReportCap();
        addCommonCaps();
        addLegacyCaps();

        // Credentials profiles and Shared Certificates
        if ("USER_PRIVACY".equalsIgnoreCase(activationType) || // privacy
                ManagementModes.isNonMdmBb2fa(activationType)) { // nonmdmbb2fa
            // Privacy and non-MDM BB2FA activations send only the capable=false item, with no
            // credential or shared certificate version items.
            addItem(deviceCapabilities, buildBooleanItem("device.cap.cert.credential.profiles.capable", false));
        } else { // anything else besides privacy or nonmdmbb2fa
            addItem(deviceCapabilities, buildBooleanItem("device.cap.cert.credential.profiles.capable",
                    true));
            addItem(deviceCapabilities, buildIntItem("device.cap.cert.credential.profiles.version", 3));
            addItem(deviceCapabilities,
                    buildIntItem("device.cap.profile.sharedcertificate.version", 1));
        }

        // user certificate is supported only for Android Management activations
        if (isAndroidManagementType()) {
            // For every other activation type, both usercertificate items are omitted entirely.
            addItem(deviceCapabilities, buildBooleanItem("device.cap.profile.usercertificate", true));
            addItem(deviceCapabilities,
                    buildIntItem("device.cap.profile.usercertificate.version", 1));
        }

        addItem(deviceCapabilities,
                buildIntItem("device.cap.profile.pim.version", 5));


        // Good Dynamics capability

        addItem(deviceCapabilities, buildBooleanItem("device.cap.profile.gooddynamics",
                goodDynamicsSdk && (
                        ManagementModes.isKnoxSpace(activationType) || isUserPrivacy()
                                || isAndroidManagementType() || isMdmControlsKnox()
                                || isAnyAfwManaged())));
        // These version and silent-mode items are sent for every activation type, unlike the
        // gooddynamics boolean just before them, which needs both the server SDK flag and one of
        // the listed modes.
        addItem(deviceCapabilities,
                buildIntItem("device.cap.profile.gooddynamics.version", 1));
        addItem(deviceCapabilities,
                buildBooleanItem("device.cap.profile.gooddynamics.silentmode", true));
        addItem(deviceCapabilities,
                buildIntItem("device.cap.profile.gooddynamics.silentmode.version", 1));


        // Both isVirtualNumberEnabled and the non-BB2FA test must hold, and the first one already
        // limits this to Knox container types.
        addItem(deviceCapabilities, buildBooleanItem("device.cap.cmd.generic.enablevirtualnumber",
                isVirtualNumberEnabled() && !isNonMdmBb2faActivation()));

        addGeoLocationCaps();

        addItem(deviceCapabilities,
                buildIntItem("device.cap.MAconfig.version", 5));

        // Compares the device manufacturer string case-insensitively, so any letter case of the
        // matched name gives true.
        addItem(deviceCapabilities, buildBooleanItem("device.cap.common.criteria", isSamsung()));

        addItem(deviceCapabilities, buildBooleanItem("device.cap.cmd.generic.reenrol", true));
        addItem(deviceCapabilities, buildIntItem("device.cap.cmd.generic.reenrol.version", 1));

        addItem(deviceCapabilities,
                buildBooleanItem("device.cap.cmd.generic.enableniapverboselogging",
                        isVerboseAuditCapable()));

        addNonEnterpriseInventoryCap();

        addItem(deviceCapabilities, buildIntItem("device.cap.cmd.acquirelogs", 2));

        // Compliance version 1 is sent only for KNOX_DUAL_SPACE and AFW_FULL_CONTROL.
        if (isKnoxDualSpace() || isAfwFullControl()) {
            addItem(deviceCapabilities, buildIntItem("device.cap.profile.compliance.version", 1));
        }

        addItem(deviceCapabilities, buildIntItem("device.cap.profile.useridentity.version", 2));

        addSrRestrictionCap();

        // Added only when isPremiumSupported() returns true; otherwise the key is absent rather
        // than false.
        if (m0.KnoxCapabilities.isPremiumSupported()) {
            addItem(deviceCapabilities, buildBooleanItem("device.cap.knoxpfwsupported", true));
        }
        // Example: AFW_WORK_SPACE_ONLY always gets the apn item, while AFW_FULL_CONTROL gets it at
        // SDK 29 but not at SDK 30.
        if (isAfwWorkSpaceOnly() ||
                (isAfwFullControl() &&
                        DeviceInfo.getSdkVersion() <= 29)) {
            addItem(deviceCapabilities,
                    buildIntItem("device.cap.profile.apn", 1));
        }
        addItem(deviceCapabilities, buildBooleanItem("device.cap.bundle.app.restriction",
                true));

        addItem(deviceCapabilities, buildBooleanItem("device.cap.bdmi.itemlistsvalue",
                true));

        addAppPermissionsCaps();
        addItem(deviceCapabilities, buildBooleanItem("device.cap.afw.withoutgoogleaccount", true));
        addBelviVexCap();
        addMigrationCap();
    }

    /**
     * Sends 2 when bug reports are supported and 0 otherwise, so the key is always present.
     */
    private void addAcquireBugReportCap() {
        addItem(deviceCapabilities, buildIntItem("device.cap.cmd.generic.acquirebugreport",
                isBugReportSupported() ? 2 : 0));
    }

    private boolean hasLicense() {
        return knoxLicenseType != KnoxLicenseKeyType.none;
    }

    private boolean isAfwFullControl() {
        return "AFW_FULL_CONTROL".equalsIgnoreCase(activationType);
    }

    private boolean isAfwWorkSpaceOnly() {
        return "AFW_WORK_SPACE_ONLY".equalsIgnoreCase(activationType);
    }

    /**
     * Groups the three AFW activation types, AFW_USER_PRIVACY, AFW_WORK_SPACE_ONLY and
     * AFW_FULL_CONTROL, and is used by many capability checks.
     */
    private boolean isAnyAfwManaged() {
        return isAfwUserPrivacy() || isAfwWorkSpaceOnly() || isAfwFullControl();
    }

    /**
     * Despite the name, this feeds the device.cap.reboot capability. Example: AFW_FULL_CONTROL
     * gives true at SDK 29 and false at SDK 30, while AFW_WORK_SPACE_ONLY gives true at any SDK.
     */
    private boolean isRebootRequired() {
        // fully managed devices above API level 29 do not support reboot
        if (DeviceInfo.getSdkVersion() > 29 && isAfwFullControl()) {
            // The SDK check must come before the general return, which would otherwise report true
            // for full control.
            return false;
        }
        return isAfwFullControl() || isAfwWorkSpaceOnly();
    }

    /**
     * Feeds setworkpasswordandlock: the platform must support audit logging and the type must be
     * AFW_USER_PRIVACY or AFW_FULL_CONTROL, so AFW_WORK_SPACE_ONLY is excluded.
     */
    private boolean isPrivacyAuditSupported() {
        return ServiceContainer.getInstance().getPlatformManager().supportsKnoxAuditLogging()
                && (isAfwUserPrivacy() || isAfwFullControl());
    }

    private boolean isSamsung() {
        return DeviceInfo.getManufacturer().equalsIgnoreCase("samsung");
    }

    private boolean isKnoxWorkSpaceOnly() {
        return "KNOX_WORK_SPACE_ONLY".equalsIgnoreCase(activationType);
    }

    private boolean isKnoxUserPrivacy() {
        return "KNOX_USER_PRIVACY".equalsIgnoreCase(activationType);
    }

    private boolean isKnoxDualSpace() {
        return "KNOX_DUAL_SPACE".equalsIgnoreCase(activationType);
    }

    private boolean isKioskModeCapable() {
        return "MDM_CONTROLS_KNOX".equalsIgnoreCase(activationType) || "AFW_WORK_SPACE_ONLY".equalsIgnoreCase(activationType);
    }

    /**
     * Knox types in the list qualify unconditionally, while the AFW types qualify only when a
     * license type other than none is stored.
     */
    private boolean isConsentBannerSupported() {
        return "MDM_CONTROLS_KNOX".equalsIgnoreCase(activationType)
                || "KNOX_DUAL_SPACE".equalsIgnoreCase(activationType) // dual space
                || "KNOX_WORK_SPACE_ONLY".equalsIgnoreCase(activationType) // knox workspace
                || (isAnyAfwManaged() && knoxLicenseType != KnoxLicenseKeyType.none);
    }

    /**
     * Used only to decide whether AppRestrictions is added to the compliance rule types.
     */
    private boolean isKnoxManaged() {
        return "MDM_CONTROLS_KNOX".equalsIgnoreCase(activationType) || isKnoxContainerType() ||
                isAnyAfwManaged();
    }

    /**
     * The && chain short-circuits, so getSubscriptionInfo, and with it any permission request,
     * runs only for Knox container types at SDK 30 or below.
     */
    private boolean isVirtualNumberEnabled() {
        try {
            return isKnoxContainerType() && DeviceInfo.getSdkVersion() <= 30 && !TextUtils.isEmpty(appContext.getSubscriptionInfo().phoneNumber);
        } catch (PermissionDeclinedException e) {
            // A declined permission is logged and handed to the permission requester, and the
            // capability falls back to false for this report.
            logger.logException(e);
            ServiceContainer.getInstance().getPermissionRequester()
                    .requestPermission(e.getPermission(), e.isPermanentlyDenied());
        }
        return false;
    }

    /**
     * Three gates in order: a licensed or workspace AFW mode, platform audit support, and audit
     * logging switched on; each failure logs its own reason and returns false.
     */
    private boolean isVerboseAuditCapable() {
        if (ManagementModes.isAfwModeLicensed(activationType, knoxLicenseType) || ManagementModes
                .isAfwWorkSpaceAll(activationType, knoxLicenseType)) {
            if (ServiceContainer.getInstance().getPlatformManager().supportsKnoxAuditLogging()) {
                final boolean niapEnabled =
                        ServiceContainer.getInstance().getPlatformManager().isAuditLoggingEnabled();
                if (niapEnabled) {
                    logger.log(ReportLogger.debugLevel, DeviceCapabilityReporter.class,
                            "This device supports verbose audit logging.");
                    return true;
                } else {
                    logger.log(ReportLogger.debugLevel, DeviceCapabilityReporter.class,
                            "Not capable for verbose audit logging as Enable NIAP audit logging "
                                    + "policy is not enabled");
                    return false;
                }
            } else {
                logger.log(ReportLogger.debugLevel, DeviceCapabilityReporter.class,
                        "Not capable for audit logging as KNOX version is not 3 or higher");
                return false;
            }
        } else {
            logger.log(ReportLogger.debugLevel, DeviceCapabilityReporter.class,
                    "Not capable for verbose audit logging as activation type does not match");
            return false;
        }
    }

    /**
     * Used only by canSetPasswordAndLock, where it lets any AFW type qualify when audit logging is
     * on.
     */
    private boolean isNiapAuditLoggingEnabled() {
        return isAnyAfwManaged()
                && ServiceContainer.getInstance().getPlatformManager().isAuditLoggingEnabled();
    }

    private void addGeoLocationCaps() {
        addItem(deviceCapabilities, buildBooleanItem("device.cap.cmd.generic.execAttest", isKnoxContainerType() && m0.KnoxCapabilities.isPremiumSupported()));
        addItem(deviceCapabilities, buildBooleanItem("device.cap.cmd.generic.playIntegrity.execAttest", true));
        addItem(deviceCapabilities, buildBooleanItem("device.cap.cmd.generic.safetynet.execAttest", true));
        // Hardware features are read through the platform manager's DeviceInfo, not through
        // appContext.
        boolean isGpsEnabled =
                ServiceContainer.getInstance().getPlatformManager().getDeviceInfo().hasFeature(
                        PackageManager.FEATURE_LOCATION_GPS);
        boolean isNetworkEnabled =
                ServiceContainer.getInstance().getPlatformManager().getDeviceInfo().hasFeature(
                        PackageManager.FEATURE_LOCATION_NETWORK);
        addItem(deviceCapabilities, buildBooleanItem("device.cap.gps.geolocation",
                isGpsEnabled && !isNonMdmBb2faActivation()));
        addItem(deviceCapabilities, buildBooleanItem("device.cap.agps.geolocation",
                isNetworkEnabled && !isNonMdmBb2faActivation()));
        // Location retrieval needs the user's ACCEPTED state from the location tracker; any other
        // state, including a null one, gives false because equals is called on the constant.
        final boolean geolocationOptedIn = GeoLocationProfile.AcceptState.ACCEPTED
                .equals(ServiceContainer.getInstance().getLocationTracker().getAcceptState());
        addItem(deviceCapabilities, buildBooleanItem("device.cap.cmd.retrievegeolocation",
                (geolocationOptedIn && !isNonMdmBb2faActivation())));
        addItem(deviceCapabilities, buildIntItem("device.cap.profile.geolocation.version", 1));
    }

    /**
     * The permissions item is always present, true only for AFW types, while the Play restrictions
     * item is added only when AFW is supported.
     */
    private void addAppPermissionsCaps() {
        if (isAnyAfwManaged()) {
            addItem(deviceCapabilities, buildBooleanItem("device.cap.application.permissions", true));
        } else {
            addItem(deviceCapabilities, buildBooleanItem("device.cap.application.permissions", false));
        }
        if (ServiceContainer.getInstance().getPlatformManager().supportsAfw()) {
            addItem(deviceCapabilities, buildBooleanItem("device.cap.app.restrictions.play", true));
        }
    }

    /**
     * && binds tighter than ||, so this is audit-enabled AFW, or else a non-AFW type outside the
     * excluded list with audit logging on. Example: MDM_CONTROLS_KNOX gives true with audit
     * logging on and false with it off.
     */
    private boolean canSetPasswordAndLock() {
        return isNiapAuditLoggingEnabled() ||
                !isAnyAfwManaged() && !isUserPrivacy() && !isAndroidManagementType() &&
                        !isKnoxWorkSpaceOnly() && !isKnoxUserPrivacy() && !isNonMdmBb2faActivation()
                        && isAuthEnabled();
    }

    // Load server capabilities from the database
    private void loadServerCapabilities(Db db) {
        // A missing profile and a null type list both return early, leaving all server flags
        // false.
        final ServerCapabilitiesProfile serverProfile =
                (ServerCapabilitiesProfile) db.loadProfile(DbEnum.SERVER_CAPABILITIES);
        final String availableActivationTypes =
                serverProfile != null ? serverProfile.getActivationTypes() : null;

        if (availableActivationTypes == null) {
            return;
        }

        // The loop variable shadows the activationType field; values are trimmed, so
        // "NON_MDM_BB2FA, USER_PRIVACY" sets nonMdmBb2fa and userPrivacy and leaves afwFullControl
        // false.
        for (final String activationType : availableActivationTypes.split(",")) {
            if ("NON_MDM_BB2FA".equalsIgnoreCase(activationType.trim())) {
                this.nonMdmBb2fa = true;
            }
            if ("USER_PRIVACY".equalsIgnoreCase(activationType.trim())) {
                this.userPrivacy = true;
            }
            if ("AFW_FULL_CONTROL".equalsIgnoreCase(activationType.trim())) {
                this.afwFullControl = true;
            }
        }
        // serverProfile cannot be null here, because a null profile makes availableActivationTypes
        // null and returns above.
        this.bb2faSupported = serverProfile.isBb2faProfileSupported();
        this.goodDynamicsSdk = serverProfile.getGDSdkInfo();
    }

    /**
     * Only AFW types send a migration item. No Google id and no domain type gives NO_ACCOUNT, and
     * a domain type equal to the AFWACCOUNTS enum name gives LAFORGE_ACCOUNT. Any other
     * combination adds nothing.
     */
    private void addMigrationCap() {
        if (isAnyAfwManaged()) {
            final EnrolProfile enrolProfile = (EnrolProfile) db.loadProfile(DbEnum.ENROL_DATA);
            final DirectBootProfile directBootProfile =
                    (DirectBootProfile) db.loadProfile(DbEnum.DIRECT_BOOT_DATA);
            final String googleId =
                    enrolProfile == null ? null : enrolProfile.getUserGoogleId();
            final String afwDomainType =
                    directBootProfile == null ? null : directBootProfile.getAfwDomainType();

            if (TextUtils.isEmpty(googleId) && TextUtils.isEmpty(afwDomainType)) {
                addItem(deviceCapabilities, buildStringItem("device.cap.supported.ae.migrations",
                        "NO_ACCOUNT"));
            } else if (EnrolProfile.EnrolType.AFWACCOUNTS.toString().equals(afwDomainType)) {
                addItem(deviceCapabilities, buildStringItem("device.cap.supported.ae.migrations",
                        "LAFORGE_ACCOUNT"));
            } else {
                // The log line appears only for a non-empty Google id; a non-empty domain type
                // other than AFWACCOUNTS with no Google id adds nothing and logs nothing.
                if (!TextUtils.isEmpty(googleId)) {
                    logger.log(ReportLogger.debugLevel, DeviceCapabilityReporter.class,
                            "Don't send migration capability for managed domain account");
                }
            }
        }
    }

    /**
     * Sends version 4 when either test holds and 0 otherwise. Example: AFW_FULL_CONTROL gives 4
     * through isAfwWorkSpace even with license none.
     */
    private void addSrRestrictionCap() {
        final boolean isKnoxWorkSpace = ManagementModes.isKnoxSpace(activationType)
                || ManagementModes.isKnoxDualOrWorkSpace(activationType)
                || ("AFW_WORK_SPACE_ONLY".equals(activationType)
                && knoxLicenseType != KnoxLicenseKeyType.none)
                || ("AFW_FULL_CONTROL".equals(activationType)
                && knoxLicenseType != KnoxLicenseKeyType.none);

        final boolean isAfwWorkSpace = "AFW_WORK_SPACE_ONLY".equalsIgnoreCase(activationType)
                || "AFW_FULL_CONTROL".equalsIgnoreCase(activationType);

        final int itemValue = isKnoxWorkSpace || isAfwWorkSpace ? 4 : 0;
        addItem(deviceCapabilities, buildIntItem("device.cap.profile.srrestriction.version",
                itemValue));
    }

    private void addCommonCaps() {
        // For ANDROID_MANAGEMENT, all four perimeter items are left out rather than sent as false.
        if (!isAndroidManagementType()) {
            addItem(deviceCapabilities, buildBooleanItem("device.cap.cmd.perimeterlock", false));
            addItem(deviceCapabilities,
                    buildBooleanItem("device.cap.cmd.perimeterresetpassword", isKnoxContainerType()));
            addItem(deviceCapabilities, buildBooleanItem("device.cap.cmd.perimeterdisable",
                    isKnoxContainerType() || isAnyAfwManaged()));
            addItem(deviceCapabilities, buildBooleanItem("device.cap.cmd.perimeterenable",
                    isKnoxContainerType() || isAnyAfwManaged()));
        }
        addItem(deviceCapabilities, buildBooleanItem("device.cap.cmd.knoxworkspacedisable", false));
        addItem(deviceCapabilities, buildBooleanItem("device.cap.cmd.knoxworkspaceenable", false));
        addItem(deviceCapabilities, buildBooleanItem("device.cap.containerpolicy", false));
        addItem(deviceCapabilities,
                buildBooleanItem("device.cap.profile.certificateusage", isAnyAfwManaged()));
        addItem(deviceCapabilities,
                buildBooleanItem("device.cap.profile.containerproxy", false));
        addItem(deviceCapabilities, buildBooleanItem("device.cap.cmd.setworkpasswordandlock",
                isPrivacyAuditSupported()));
        addItem(deviceCapabilities,
                buildBooleanItem("device.cap.cmd.perimeterwipe", false));
        addItem(deviceCapabilities, buildBooleanItem("device.cap.reboot", isRebootRequired()));
        addItem(deviceCapabilities, buildBooleanItem("device.cap.notification.bpds", false));
        addItem(deviceCapabilities, buildBooleanItem("device.cap.notification.mdscs", false));
        addItem(deviceCapabilities, buildBooleanItem("device.cap.notification.gcm",
                true));
        addItem(deviceCapabilities, buildBooleanItem("device.cap.notification.gcm.ssam", isSsamAccountDeviceCapable()));

        addItem(deviceCapabilities,
                buildBooleanItem("device.cap.notification.apns", false));
        addItem(deviceCapabilities, buildBooleanItem("device.cap.swsonly", !isNonMdmBb2faActivation()));
        // capability to support tenant and organization info
        addItem(deviceCapabilities, buildBooleanItem("device.cap.profile.tenantorganizationinfo", true));
        addItem(deviceCapabilities, buildIntItem("device.cap.profile.tenantorganizationinfo.version", 2));
        addItem(deviceCapabilities, buildBooleanItem("device.cap.supplementalenrolmentinfo", true));

        addItem(deviceCapabilities, buildBooleanItem("device.cap.profile.serverinfo", true));

        addItem(deviceCapabilities,
                buildBooleanItem("device.cap.application.blacklist", !isNonMdmBb2faActivation()));

        addItem(deviceCapabilities,
                buildBooleanItem("device.cap.profile.email.pop", !isNonMdmBb2faActivation()));

        // factoryresetprotection items need the handler's enabled state plus AFW_WORK_SPACE_ONLY
        // or AFW_FULL_CONTROL; otherwise both keys are absent.
        final boolean frpSupported =
                ServiceContainer.getInstance().getFactoryResetProtectionHandler().isResetProtectionEnabled();
        if (("AFW_WORK_SPACE_ONLY".equalsIgnoreCase(activationType)
                || "AFW_FULL_CONTROL".equalsIgnoreCase(activationType)) && frpSupported) {
            addItem(deviceCapabilities, buildBooleanItem("device.cap.profile.factoryresetprotection", true));
            addItem(deviceCapabilities, buildIntItem("device.cap.profile.factoryresetprotection.version",
                    1));
        }

        // A single isStandardSupported() result is reused for all three license-related items, so
        // they always carry the same value.
        final boolean knoxStandard = m0.KnoxCapabilities.isStandardSupported();
        addItem(deviceCapabilities, buildBooleanItem("device.cap.knox.standard", knoxStandard));
        addItem(deviceCapabilities, buildBooleanItem("device.cap.afw.knox.license", knoxStandard));

        addItem(deviceCapabilities, buildBooleanItem("device.cap.afw.knox.userprivacy.license", knoxStandard));

        // Builds a comma list with no spaces. Example: a type that is neither Knox-managed nor
        // AFW-managed gives "LastContactTime,Password", and KNOX_DUAL_SPACE adds
        // ",AppRestrictions" through isKnoxManaged.
        String complianceRule = "";
        complianceRule = complianceRule + "LastContactTime";
        complianceRule = complianceRule + ",";
        complianceRule = complianceRule + "Password";
        if(isKnoxManaged()) {
            complianceRule = complianceRule + ",";
            complianceRule = complianceRule + "AppRestrictions";
        }

        // The five mtd entries depend on ManagementModes.isAfwManaged, which is a separate test
        // from isAnyAfwManaged.
        if(ManagementModes.isAfwManaged(activationType)) {
            complianceRule = complianceRule + ",";
            complianceRule = complianceRule + "mtd.antimalware";
            complianceRule = complianceRule + ",";
            complianceRule = complianceRule + "mtd.antimalware.systemapps";
            complianceRule = complianceRule + ",";
            complianceRule = complianceRule + "mtd.sideload";
            complianceRule = complianceRule + ",";
            complianceRule = complianceRule + "mtd.mitmdetection";
            complianceRule = complianceRule + ",";
            complianceRule = complianceRule + "mtd.safewifi";
        }

        addItem(deviceCapabilities, buildStringItem("device.cap.compliance.rule.types", complianceRule));
        addItem(deviceCapabilities, buildBooleanItem("device.cap.restricted.os.version", true));
        addItem(deviceCapabilities, buildBooleanItem("device.cap.restricted.hw.version", true));

        // comma separated list of the activation types offered by this device
        String activationTypes = buildActivationTypes();
        // Built last from the stored activation state and platform support, as described in
        // buildActivationTypes.
        addItem(deviceCapabilities, buildStringItem("device.cap.activation.types",
                activationTypes));
    }

    private boolean isKnoxContainerType() {
        return "KNOX_DUAL_SPACE".equalsIgnoreCase(activationType)
                || "KNOX_WORK_SPACE_ONLY".equalsIgnoreCase(activationType)
                || "KNOX_USER_PRIVACY".equalsIgnoreCase(activationType);
    }

    /**
     * Despite the name, true means wipe is allowed; AFW_USER_PRIVACY is spelled out here alongside
     * the other four excluded types.
     */
    private boolean isRestrictedActivation() {
        return !"AFW_USER_PRIVACY".equalsIgnoreCase(activationType) &&
                !isUserPrivacy() && !isAndroidManagementType() &&
                !isKnoxUserPrivacy() && !isNonMdmBb2faActivation();
    }

    private boolean isAfwPrivacy() {
        return isAfwUserPrivacy();
    }

    /**
     * && binds tighter than ||, so AFW_WORK_SPACE_ONLY qualifies at any SDK, while
     * AFW_FULL_CONTROL qualifies only up to Build.VERSION_CODES.Q (API 29).
     */
    private boolean isBugReportSupported()
    {
        return  isAfwFullControl() && Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q || isAfwWorkSpaceOnly();
    }

    private boolean isNonMdmBb2faActivation() {
        return "NON_MDM_BB2FA".equalsIgnoreCase(activationType);
    }

    private boolean isAndroidManagementType() {
        return "ANDROID_MANAGEMENT".equalsIgnoreCase(activationType);
    }

    private boolean isAfwUserPrivacy() {
        return "AFW_USER_PRIVACY".equalsIgnoreCase(activationType);
    }

    /**
     * Sends only on change. The cache is updated after reportDeviceCapabilities returns, so a
     * NetworkException or BdmiException leaves the old cached value, and the next call retries. An
     * empty string is never sent or cached.
     */
    @Override
    public boolean reportIfChanged(MDMInterface mdmi) throws NetworkException, BdmiException {
        buildCapabilities();

        String capsString = valueToString(this.deviceCapabilities);
        boolean reported = false;

        if (!TextUtils.isEmpty(capsString)
                && !ServiceContainer.getInstance().getDeviceInfoCache().matchesCachedValue(this, capsString)) {
            logger.log(ReportLogger.debugLevel, DeviceCapabilityReporter.class, "Capabilities device info has changed");
            // A null argument falls back to the factory's default interface.
            MDMInterface mdmInterface = mdmi == null ? ServiceContainer.getInstance().getMdmFactory().getInterface() : mdmi;
            mdmInterface.reportDeviceCapabilities(this.deviceCapabilities);
            ServiceContainer.getInstance().getDeviceInfoCache().storeCachedValue(this, capsString);
            reported = true;
        }

        return reported;
    }

    /**
     * Always DEVICE_CAPABILITIES; the device info cache receives this reporter alongside the
     * string.
     */
    @Override
    public InfoType getInfoType() {
        return reportType;
    }

    /**
     * During or after activation with a non-empty type, this returns only that type, for example
     * "AFW_FULL_CONTROL".
     */
    String buildActivationTypes() {

        DirectBootProfile dbProfile =
                ((DirectBootProfile) db.loadProfile(DbEnum.DIRECT_BOOT_DATA));
        EnrolProfile enrolProfile = ((EnrolProfile) db.loadProfile(DbEnum.ENROL_DATA));
        ActivationState activationState =
                dbProfile.getActivationStatus();
        String activationTypes = "";
        if (!TextUtils.isEmpty(activationType) &&
                (ActivationState.ACTIVATION_IN_PROGRESS.equals(activationState) ||
                        ActivationState.ACTIVATED.equals(activationState))) {
            activationTypes = activationType;
        } else if (ServiceContainer.getInstance().getPlatformManager().isDeviceOwner()
                || (enrolProfile != null && enrolProfile.isNewActivationFlowQr())) {
            if (ServiceContainer.getInstance().getPlatformManager().supportsAfw()) {
                activationTypes = activationTypes + "AFW_WORK_SPACE_ONLY";
                if (ServiceContainer.getInstance().getPlatformManager().supportsManagedUsers()
                        && afwFullControl) {
                    activationTypes = activationTypes + ", AFW_FULL_CONTROL";
                }
            }
        } else {
            // Each entry here ends with ", ", so a device with managed users and AFW support but
            // no other flags gives "AFW_USER_PRIVACY, AFW_WORK_SPACE_ONLY, " with the trailing
            // separator included.
            if (ServiceContainer.getInstance().getPlatformManager().supportsManagedUsers()) {
                activationTypes = activationTypes + "AFW_USER_PRIVACY, ";
            }
            if (ServiceContainer.getInstance().getPlatformManager().supportsAfw()) {
                activationTypes = activationTypes + "AFW_WORK_SPACE_ONLY, ";
            }
            // AFW_FULL_CONTROL is offered only when the platform supports both managed users and
            // AFW and the server list included it.
            if (ServiceContainer.getInstance().getPlatformManager().supportsManagedUsers()
                    && ServiceContainer.getInstance().getPlatformManager().supportsAfw()
                    && afwFullControl) {
                activationTypes = activationTypes + "AFW_FULL_CONTROL, ";
            }
            if (m0.KnoxCapabilities.isStandardSupported()) {
                activationTypes = activationTypes + "MDM_CONTROLS_KNOX, ";
            }
            // isPremiumSupported() adds all three container types together.
            if (m0.KnoxCapabilities.isPremiumSupported()) {
                activationTypes = activationTypes + "KNOX_DUAL_SPACE, ";
                activationTypes = activationTypes + "KNOX_USER_PRIVACY, ";
                activationTypes = activationTypes + "KNOX_WORK_SPACE_ONLY, ";
            }
            // These two entries come from the server's own activation type list, not from platform
            // support checks.
            if (nonMdmBb2fa) {
                activationTypes = activationTypes + "NON_MDM_BB2FA, ";
            }
            if (userPrivacy) {
                activationTypes = activationTypes + "USER_PRIVACY, ";
            }
        }
        return activationTypes;
    }
}
