/*
 * Keeps stored application profiles in step with the server catalog and with the packages actually
 * installed on the device. getOrCreateProfile finds or creates a profile by application version
 * id, and updateProfile copies catalog fields into it, decides whether to take fuller details from
 * the entry's ApplicationInfo, and sets the install status from the installed package info.
 * onPackageChanged, onAppInstalled and onAppRemoved adjust status on package events and persist
 * through the shared Db. notifyPackageIntent compares the stored status with the device state to
 * schedule added, removed or replaced jobs, so it must run before that status is overwritten.
 * Version codes are parsed as integers, and a parse failure is logged and counts as no new version
 * and no upgrade.
 */
package com.garrobex.ema.service.core.applications;

import app.device2.NetworkException;
import app.jobs.JobFactory;
import app.jobs.JobScheduler;
import state.ActivationState;

import android.text.Html;
import android.text.TextUtils;

import com.garrobex.ema.service.persistence.ApplicationProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.EnrolProfile;
import com.garrobex.ema.service.platform.common.applications.ApplicationManager;
import com.garrobex.emalib.util.ApplicationInstallStatus;
import com.garrobex.emalib.util.ApplicationPendingAction;
import com.garrobex.emalib.util.ManagementModes;
import com.garrobex.emalib.util.EmaUtilException;
import com.garrobex.emalib.util.MdmException;
import com.brarovia.mdm.v1.dto.ApplicationInfo;
import logging.ReportLogger;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.logging.Level;

import static com.garrobex.emalib.util.ApplicationInstallStatus.INSTALLED;
import static com.garrobex.emalib.util.ApplicationInstallStatus.INSTALLED_UPGRADE_AVAILABLE;
import static com.garrobex.emalib.util.ApplicationInstallStatus.NOT_INSTALLABLE;
import static com.garrobex.emalib.util.ApplicationInstallStatus.NOT_INSTALLED;
import static logging.ReportLogger.debugLevel;
import static logging.ReportLogger.infoLevel;
import static logging.ReportLogger.warningLevel;

/**
 * All persistence goes through db, which is package-visible, and jobScheduler only receives the
 * package-intent jobs from notifyPackageIntent.
 */
class ApplicationProfileUpdater {

    private static final ReportLogger logger = ReportLogger.getInstance();
    final Db db;
    private final JobScheduler jobScheduler;

    protected ApplicationProfileUpdater(Db db, JobScheduler jobScheduler){
        this.db = db;
        this.jobScheduler = jobScheduler;
    }

    /**
     * Returns the lowercase hex SHA-256 of the UTF-8 bytes, 64 characters long, or "N/A" when the
     * algorithm is unavailable; here it only fingerprints the icon in a debug log so the icon
     * content itself is never logged.
     */
    private String hashSha256(final String input) {
        byte[] shaBytes;
        String shaString;

        try {
            shaBytes = MessageDigest
                    .getInstance("SHA-256")
                    .digest(input.getBytes(StandardCharsets.UTF_8));

            StringBuilder sb = new StringBuilder();
            for (byte shaByte : shaBytes) {
                // %02x on a Byte prints negative values as unsigned, so -1 becomes "ff" and 10
                // becomes "0a", keeping exactly two characters per byte.
                sb.append(String.format("%02x", shaByte));
            }
            shaString = sb.toString();

        } catch (NoSuchAlgorithmException e) {
            logger.log(ReportLogger.errorLevel, ApplicationProfileUpdater.class, "SHA-256 hash not available");
            shaString = "N/A";
        }

        return shaString;
    }

    // broadcast add, removed and replaced package intents according to application state before we overwrite it
    private boolean notifyPackageIntent(ApplicationProfile profile, ApplicationManager.AppPayloadInfo payloadInfo) {

        // The stored status still describes the last known state here, and payloadInfo (null
        // meaning not installed) describes the device now; the returned flag tells whether a job
        // was scheduled.
        ApplicationInstallStatus before = profile.getStatus();
        boolean notify = true;

        // Example: a profile stored as NOT_INSTALLED whose package now reports payload info
        // schedules a package added job.
        if ((before == NOT_INSTALLED || before == NOT_INSTALLABLE) && payloadInfo != null) {
            // app was not installed, but it is now -> package added intent
            logger.log(infoLevel, ApplicationProfileUpdater.class, "Firing package added intent for application " + profile.getProfileName());
            jobScheduler.scheduleJob(JobFactory.createPackageAddedJob(profile.getProfileName()));

        } else if ((before == INSTALLED || before == INSTALLED_UPGRADE_AVAILABLE) && payloadInfo == null) {
            // app was installed, it no longer is -> package removed intent
            logger.log(infoLevel, ApplicationProfileUpdater.class, "Firing package removed intent for application " + profile.getProfileName());
            jobScheduler.scheduleJob(JobFactory.createPackageRemovedJob(profile.getProfileName()));

        } else if (before == INSTALLED_UPGRADE_AVAILABLE && payloadInfo != null) {

            // only fire when the installed version code matches the profile's version
            String s1 = payloadInfo.checksum;

            // The installed checksum is compared case-insensitively with the profile's stored
            // version, so a replaced job is scheduled only once the device holds the version that
            // made the upgrade available.
            if (s1 != null && s1.equalsIgnoreCase(profile.getVersion())) {
                // app was upgraded, is still installed -> package replaced intent
                logger.log(infoLevel, ApplicationProfileUpdater.class, "Firing package replaced intent for application " + profile.getProfileName());
                jobScheduler.scheduleJob(JobFactory.createPackageReplacedJob(profile.getProfileName()));
            } else {
                notify = false;
            }

        } else {
            // Remaining combinations, such as INSTALLED with the package still present or
            // NOT_INSTALLED with no payload, schedule nothing.
            notify = false;
        }

        return notify;
    }

    /**
     * Overwrites the profile in place from the catalog entry and does not save it;
     * installedAppInfo null means the package is not on the device, and gpManaged or a missing
     * Google account blocks the ApplicationInfo fetch.
     */
    private void updateProfile(ApplicationCatalogEntry appInfo, ApplicationProfile profile, ApplicationManager.AppPayloadInfo installedAppInfo, boolean gpManaged) throws NetworkException, EmaUtilException, MdmException {
        boolean unavailable = profile.getStatus() == ApplicationInstallStatus.NOT_INSTALLABLE;
        String existingUri = null;
        String existingSize = null;
        String existingVersion = null;

        // The old uri, size and version are remembered only for a NOT_INSTALLABLE profile outside
        // the Play Store, so the end of this method can keep that status when none of them
        // changed.
        if (unavailable && !ApkFileUtils.isPlayStoreUrl(profile.getUri())) {
            existingUri = profile.getUri();
            existingSize = profile.getSize();
            existingVersion = profile.getVersion();
        }

        // Only one leading slash is removed, e.g. "/apps/a.apk" becomes "apps/a.apk"; the stripped
        // value is both stored and used for the Play Store test.
        String stripped = stripLeadingSlash(appInfo.getUri());
        boolean isFromPlayStore = stripped != null && stripped.contains("play.google.com");
        // For Play Store apps a changed publishing date is the signal to refetch, since their
        // version is not compared below.
        boolean updatePublishDate = !appInfo.getPublishingDate().equalsIgnoreCase(profile.getPublishingDate());

        // Computed from the catalog entry and the installed package, before the profile fields are
        // overwritten.
        profile.setIsNew(isNewVersion(appInfo, installedAppInfo));

        profile.setIsGoodApp(appInfo.isGoodApp());
        profile.setUri(stripped);
        profile.setPublishingDate(appInfo.getPublishingDate());
        profile.setDisposition(appInfo.getDisposition());
        profile.setBaseUrl(appInfo.getBaseUrl());
        profile.setCategories(appInfo.getCategories());
        profile.setPermissionsHashCode(appInfo.getPermissionsHash());

        // These start as the stored values and are replaced only in the fetch branch; the
        // NOT_INSTALLABLE check at the end compares them with the remembered ones.
        String version = profile.getVersion();
        String size = profile.getSize();

        // Example: stored version "41" and catalog version "42" for a non-Play Store app forces a
        // fetch; equal versions do not.
        boolean fetchApplicationInfo = (isFromPlayStore && updatePublishDate) ||
                (!isFromPlayStore && !appInfo.getVersion().equalsIgnoreCase(version));

        // an empty size outside the Play Store always forces fetching the application info
        boolean sizeMissing = !isFromPlayStore && TextUtils.isEmpty(appInfo.getSize());

        String googleAccount = db.getDirectBootManagementType();
        EnrolProfile enrolProfile = (EnrolProfile) db.loadProfile(DbEnum.ENROL_DATA);
        DirectBootProfile directBootProfile = (DirectBootProfile) db.loadProfile(DbEnum.DIRECT_BOOT_DATA);

        // AFW managed with neither a user Google id in the enrol data nor an AFW domain type in
        // the direct boot data.
        boolean isAfwWithoutGoogleAccount = ManagementModes.isAfwManaged(googleAccount) &&
                                            TextUtils.isEmpty(enrolProfile.getUserGoogleId()) &&
                                            TextUtils.isEmpty(directBootProfile.getAfwDomainType());

        // Since && binds tighter than ||, sizeMissing alone selects this branch even when
        // gpManaged or isAfwWithoutGoogleAccount is true; otherwise a missing description also
        // forces the fetch.
        if (!gpManaged && !isAfwWithoutGoogleAccount && (fetchApplicationInfo || appInfo.getDescription() == null) ||
                sizeMissing) {
            // application info can be updated
            ApplicationInfo applicationInfo = appInfo.getApplicationInfo();

            String name = stripHtml(applicationInfo.getName());
            // An empty name from ApplicationInfo is taken to mean the app was unassigned, so the
            // detail fields keep their old values.
            if (!TextUtils.isEmpty(name)) {
                profile.setName(name);
                profile.setVendorName(stripHtml(applicationInfo.getVendorName()));
                profile.setVendorAddress(stripHtml(applicationInfo.getVendorAddress()));
                profile.setDescription(stripHtml(applicationInfo.getDescription()));
                // The numeric size is stored as its decimal string and also kept in the local size
                // used by the NOT_INSTALLABLE check.
                size = String.valueOf(applicationInfo.getSize());
                profile.setSize(size);
                profile.setIcon(validateIcon(applicationInfo.getIcon()));
                version = applicationInfo.getVersion();
                profile.setVersion(version);

                logger.log(debugLevel, ApplicationProfileUpdater.class,
                        "Updating app profile from the server:\n<<< Setting parameters for application " + profile.getName() + " >>>\n"
                                + "Version code: " + profile.getVersion()
                                + "\nVendor Name: " + profile.getVendorName()
                                + "\nVendor Address: " + profile.getVendorAddress()
                                + "\nDescription: " + profile.getDescription()
                                + "\nSize: " + profile.getSize()
                                + "\nPublishing Date: " + profile.getPublishingDate()
                                + "\nDisposition: " + profile.getDisposition()
                                + "\nBase URI: " + profile.getBaseUrl()
                                + "\nIs Good App: " + profile.isGoodApp()
                                + "\nIs New: " + profile.getIsNew()
                                + "\nIcon hash: " + (TextUtils.isEmpty(profile.getIcon()) ? "N/A" : hashSha256(profile.getIcon())));
            } else {
                logger.log(debugLevel, ApplicationProfileUpdater.class, "App " + profile.getName() + "  was unassigned from user. We do not update local application profile.");
            }

        } else {
            // no change to application info, so use data from AppInfo

            String logMessage = "No change to extra information, not fetching applicationInfo";

            if (gpManaged) {
                logMessage = "GP managed - not fetching additional application info";

            } else if (isAfwWithoutGoogleAccount) {
                logMessage = "AFW without Google account - not fetching additional application info";
            }

            logger.log(debugLevel, ApplicationProfileUpdater.class, logMessage);

            // Catalog entry fields are used as they are, with HTML stripped from description and
            // name; the local version and size keep their stored values.
            profile.setDescription(stripHtml(appInfo.getDescription()));
            profile.setName(stripHtml(appInfo.getName()));
            profile.setSize(appInfo.getSize());
            profile.setVersion(appInfo.getVersion());
        }

        if (installedAppInfo != null) {
            applyInstallStatus(profile, installedAppInfo);

        } else {
            ApplicationInstallStatus newStatus = NOT_INSTALLED;

            // NOT_INSTALLABLE survives only when uri (case-insensitive), size and version all
            // match what was remembered; e.g. stored "apps/a.apk", "1000", "5" against the same
            // catalog values keeps it, and any difference resets the status to NOT_INSTALLED.
            if (unavailable && !TextUtils.isEmpty(existingUri) &&
                    existingUri.equalsIgnoreCase(stripped) &&
                    TextUtils.equals(existingSize, size) &&
                    TextUtils.equals(existingVersion, version)
            ) {
                newStatus = NOT_INSTALLABLE;
            }

            profile.setStatus(newStatus);
        }
    }

    /**
     * Null passes through unchanged; CRLF pairs become <br /> first so line breaks survive as
     * newlines in the plain text result.
     */
    private static String stripHtml(String html) {
        String text = html;
        if (html != null) {
            text = Html.fromHtml(html.replace("\r\n", "<br />"), Html.FROM_HTML_MODE_LEGACY).toString();
        }
        return text;
    }

    private String validateIcon(String icon) {
        String validatedIcon = null;

        if (icon != null) {
            // The limit counts string characters, not bytes: 512000 is 500 × 1024, and a longer
            // icon is dropped as null rather than stored.
            if (icon.length() <= 512000) {
                // only icons <= 500KB size in database can be process
                validatedIcon = icon;
            } else {
                logger.log(infoLevel, ApplicationProfileUpdater.class, "Application icon was too large - not using icon");
            }
        }

        return validatedIcon;
    }

    // Populate the application object passed in, with data obtained from PayloadInfo
    private ApplicationInstallStatus applyInstallStatus(ApplicationProfile profile, ApplicationManager.AppPayloadInfo payloadInfo) {
        // INSTALLED must be set before isUpgradeAvailable runs, because that check only considers
        // profiles whose status is already INSTALLED; without it, a profile coming from
        // NOT_INSTALLED would never get INSTALLED_UPGRADE_AVAILABLE.
        ApplicationInstallStatus status = INSTALLED;
        profile.setStatus(status);
        profile.setVersionName(payloadInfo.versionName);

        if (isUpgradeAvailable(profile, payloadInfo)) {
            status = INSTALLED_UPGRADE_AVAILABLE;
            profile.setStatus(status);
        }

        logger.log(infoLevel, ApplicationProfileUpdater.class, "Setting status to application " + profile.getName() + ": " + status.name());

        logger.log(debugLevel, ApplicationProfileUpdater.class, "Application status is " + status);

        return status;
    }

    /**
     * Throws NullPointerException on a null uri, since startsWith is called directly; "//x"
     * becomes "/x".
     */
    private static String stripLeadingSlash(String uri) {
        if (uri.startsWith("/")) {
            return uri.substring(1);
        }
        return uri;
    }

    // an invalidly formatted version leaves the application marked as not new
    private boolean isNewVersion(ApplicationCatalogEntry appInfo, ApplicationManager.AppPayloadInfo payloadInfo) {
        // With no installed package the catalog's own isNew flag decides; with one, the flag is
        // honoured only when the device version code is lower. Example: catalog "12" and device
        // "10" returns appInfo.isNew(), device "12" returns false, and a null checksum returns
        // false.
        boolean isNewVersion = false;
        if (payloadInfo != null) {
            try {
                int currentVersionCode = Integer.parseInt(appInfo.getVersion());
                String s = payloadInfo.checksum;
                Integer deviceVersionCode = (s != null) ? Integer.valueOf(s) : null;

                if (deviceVersionCode != null && deviceVersionCode < currentVersionCode) {
                    isNewVersion = appInfo.isNew();
                }
            } catch (NumberFormatException e) {
                logger.log(warningLevel, ApplicationProfileUpdater.class, "Invalid application version format - unable to tell if application is new");
            }
        } else {
            isNewVersion = appInfo.isNew();
        }
        return isNewVersion;
    }

    // Check if an update is available for the application passed with data obtained from PayloadInfo
    private boolean isUpgradeAvailable(ApplicationProfile application, ApplicationManager.AppPayloadInfo payloadInfo) {
        boolean newVersion = false;

        // Only INSTALLED profiles outside the Play Store are checked, so Play Store apps and
        // profiles already marked INSTALLED_UPGRADE_AVAILABLE always return false.
        if (payloadInfo != null && application.getStatus() == INSTALLED && !ApkFileUtils.isPlayStoreUrl(application.getUri())) {
            String webVersionCode = null;
            try {
                webVersionCode = application.getVersion();
                int currentVersionCode = Integer.parseInt(webVersionCode);
                int versionCode = Integer.parseInt(payloadInfo.checksum);

                logger.log(debugLevel, ApplicationProfileUpdater.class, "Checking if upgrade is available:" +
                        "\n<<< Installed Application info >>>" +
                        "\nName: " + payloadInfo.label +
                        "\nPackage: " + payloadInfo.appName +
                        "\nVersion Name: " + payloadInfo.versionName +
                        "\nVersion Code: " + payloadInfo.checksum +
                        "\n<<< Server Application info >>> " +
                        "\nName: " + application.getName() +
                        "\nPackage: " + application.getProfileName() +
                        "\nVersion Name: " + application.getVersionName() +
                        "\nVersion Code: " + webVersionCode
                );

                // Example: stored server version 7 and installed checksum 6 gives true; 7 and 7
                // gives false. A non-numeric value on either side lands in the catch and returns
                // false.
                newVersion = currentVersionCode > versionCode;
                logger.log(infoLevel, ApplicationProfileUpdater.class, "Upgrade for " + payloadInfo.label + " is" + (newVersion ? " " : " not ") + "available");

            } catch (NumberFormatException e) {
                logger.log(warningLevel, ApplicationProfileUpdater.class, "Server versionCode for application " + application.getProfileName() + " isn't a valid integer - (" + webVersionCode + ")");
            }
        }

        return newVersion;
    }

    // Mark the application INSTALLED_UPGRADE_AVAILABLE if it is installed and an update is available
    protected void onPackageChanged(ApplicationProfile application, ApplicationManager.AppPayloadInfo payloadInfo) {

        // notify whenever we add, remove or update packages
        notifyPackageIntent(application, payloadInfo);

        // Runs after notifyPackageIntent so that call still sees the old status; the profile is
        // saved only when the status changes to INSTALLED_UPGRADE_AVAILABLE.
        boolean upgradeAvailable = isUpgradeAvailable(application, payloadInfo);
        if (upgradeAvailable){

            //we have an update available, store the new status.
            application.setStatus(INSTALLED_UPGRADE_AVAILABLE);
            db.saveProfile(application);
        }
    }

    // retrieve the app catalog from the database
    protected List<ApplicationProfile> getAppCatalog (){
        // Unchecked cast: the list returned for DbEnum.APP is treated as ApplicationProfile
        // entries.
        return (List<ApplicationProfile>) db.getProfilesOfType(DbEnum.APP);
    }

    // action an application that's removed on the server
    protected void onAppRemoved(String appId, ApplicationManager.AppPayloadInfo payloadInfo) {

        // An id missing from the catalog is logged and ignored.
        ApplicationProfile application = (ApplicationProfile) db.findProfile(appId,DbEnum.APP);

        if (application == null){
            logger.log(infoLevel, ApplicationProfileUpdater.class, "Application " + appId + " is marked as removed but is not in the app catalog");
            return;
        }

        // Only a null payload clears the status; if the package is still on the device the stored
        // profile is left untouched and unsaved.
        if (payloadInfo == null) {
            // the application is not installed (either locally or remotely)
            application.setStatus(ApplicationInstallStatus.NOT_INSTALLED);
            db.saveProfile(application);

        } // the application is still locally installed, so don't propagate the change
    }

    protected String getManagementType2() {
        // Reads the management type from the direct boot profile fetched with getProfileByType,
        // unlike updateProfile, which calls getDirectBootManagementType.
        return  ((DirectBootProfile) db.getProfileByType(DbEnum.DIRECT_BOOT_DATA)).getManagementType();
    }

    // action an application that has been installed
    protected ApplicationProfile onAppInstalled(String appId, ApplicationManager.AppPayloadInfo payloadInfo) {
        // Returns null for an id that is not in the catalog, and with a null payload returns the
        // profile unchanged and unsaved.
        ApplicationProfile application = (ApplicationProfile) db.findProfile(appId,DbEnum.APP);
        if (application == null){
            logger.log(infoLevel, ApplicationProfileUpdater.class, "Application " + appId + " was installed but is not in the app catalog");
            return application;
        }
        // the application is installed, so state data from the device
        if(payloadInfo != null){
            ApplicationInstallStatus installStatus = applyInstallStatus(application, payloadInfo);
            // Pending install or reinstall actions are cleared only on plain INSTALLED; if an
            // upgrade is already available the pending action stays.
            if (installStatus == ApplicationInstallStatus.INSTALLED) {
                // if application has been installed successfully, check for pending_install, pending_installPriority, pending_reinstall and pending_reinstall priority actions to remove
                ApplicationPendingAction pendingAction = application.getPendingAction();
                if (pendingAction == ApplicationPendingAction.PENDING_INSTALL || pendingAction == ApplicationPendingAction.PENDING_INSTALL_PRIORITY ||
                    pendingAction == ApplicationPendingAction.PENDING_REINSTALL || pendingAction == ApplicationPendingAction.PENDING_REINSTALL_PRIORITY) {
                    application.removePendingAction();
                }
            }

            // save status with possible order removal to db
            db.saveProfile(application);
        }
        return application;
    }

    protected boolean removeFromDatabase(ApplicationProfile application) {

        // Returns whatever db.deleteProfile reports, logging success at info and failure at
        // warning.
        if (db.deleteProfile(application)) {
            logger.log(infoLevel, ApplicationProfileUpdater.class, "Application " + application.getProfileName() + " has been deleted from database");
            return true;

        } else {
            logger.log(warningLevel, ApplicationProfileUpdater.class, "Application " + application.getProfileName() + " was not successfully removed from database");
            return false;
        }
    }

    protected ApplicationProfile getOrCreateProfile(ApplicationCatalogEntry appInfo,
                                                    ApplicationManager.AppPayloadInfo installedAppInfo,
                                                    boolean gpManaged) throws NetworkException, EmaUtilException, MdmException {
        // create application object according to database records
        ApplicationProfile application = (ApplicationProfile) db.findProfile(appInfo.getApplicationVersionId(), DbEnum.APP);
        if (application == null) {
            application = new ApplicationProfile(appInfo.getApplicationVersionId());
        }
        updateProfile(appInfo, application, installedAppInfo, gpManaged);
        return application;
    }

    protected boolean isBelviVexApplication(String appId) {
        DirectBootProfile directBootProfile = (DirectBootProfile) db.getProfileByType(DbEnum.DIRECT_BOOT_DATA);
        final ActivationState activationState = directBootProfile.getActivationStatus();

        // Before activation, this returns true only for the enabled BelviVex application id;
        // otherwise the line below returns false. Once ACTIVATED, every appId returns true.
        if (!activationState.equals(ActivationState.ACTIVATED)) {
            EnrolProfile enrolProfile = (EnrolProfile) db.loadProfile(DbEnum.ENROL_DATA);
            // A null enrol profile, a disabled feature or an empty id falls through to the
            // activation check, which returns false before activation.
            if (enrolProfile != null && enrolProfile.isBelviVexEnabled() && !TextUtils.isEmpty(enrolProfile.getBelviVexApplicationId())) {
                String belviVexAppId = enrolProfile.getBelviVexApplicationId();
                return belviVexAppId.equals(appId);
            }
        }
        return directBootProfile.getActivationStatus().equals(ActivationState.ACTIVATED);
    }
}
