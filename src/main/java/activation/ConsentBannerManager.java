/*
 * Decides whether the device may show an organization notice (consent banner), picks the localized
 * text from the server's ConsentBannerProfiles, keeps each locale's text in the stored
 * CONSENT_BANNER profile and hands the chosen text to the platform. updateConsentBanner is the
 * entry point for server data: it clears the stored profile, then selectBannerMessage with
 * isLocaleChanged true writes each locale's message, the default locale and the locale in use.
 * getBannerMessageForLocale and onLocaleChanged read only that stored profile, so they find
 * nothing until an update has run. Both update paths end in applyConsentBanner.
 */
package activation;

import android.os.RemoteException;
import android.text.TextUtils;

import app.config.UnknownErrorException;
import common.BuildInfo;

import com.garrobex.ema.service.DeviceAdminServiceBinder;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.Profile;
import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.emalib.util.KnoxLicenseKeyType;
import com.garrobex.emalib.util.ManagementModes;
import com.brarovia.mdm.v1.dto.ConsentBannerProfile;
import com.brarovia.mdm.v1.dto.ConsentBannerProfileBase;
import com.brarovia.mdm.v1.dto.ConsentBannerProfiles;
import com.brarovia.mdm.v1.dto.L10NMessage;
import com.brarovia.mdm.v1.dto.L10NMessages;

import util.LocaleHelper;

import logging.ReportLogger;

public class ConsentBannerManager {
    private final Db db;
    private final DeviceAdminServiceBinder remoteService;
    private final PlatformManager platformManager;
    private final ReportLogger logger = ReportLogger.getInstance();

    public ConsentBannerManager(Db crudRepo, PlatformManager platformManager, DeviceAdminServiceBinder serviceBinder) {
        db = crudRepo;
        remoteService = serviceBinder;
        this.platformManager = platformManager;
    }

    /**
     * Check if it's managed by KNOX.
     *
     * @return true if consent banner message is supported.
     */
    private boolean isConsentBannerApplicable() {
        // Applicable for the three Knox management types below, or for an AFW-managed type when
        // the direct boot profile records a Knox license other than none; for example AFW with
        // license none gives false.
        boolean kmeManaged = false;
        String managementType = db.getManagementType();
        if ("MDM_CONTROLS_KNOX".equalsIgnoreCase(managementType) ||
                "KNOX_DUAL_SPACE".equalsIgnoreCase(managementType) ||
                "KNOX_WORK_SPACE_ONLY".equalsIgnoreCase(managementType)) {
            kmeManaged = true;
        }

        DirectBootProfile profile = (DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA);
        KnoxLicenseKeyType knoxLicenseKeyType = profile.getKnoxLicenseType();
        return kmeManaged || (ManagementModes.isAfwManaged(managementType) && knoxLicenseKeyType != KnoxLicenseKeyType.none);
    }

    /**
     * Applies consent banner on the device
     *
     * @param banner consent banner to be applied on the device.
     * @throws UnknownErrorException when unable to apply consent banner successfully.
     */
    protected void applyConsentBanner(String banner) throws UnknownErrorException {
        String managementType = db.getManagementType();
        DirectBootProfile profile = (DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA);
        KnoxLicenseKeyType knoxLicenseType = profile.getKnoxLicenseType();
        // The remote service is used only when all four conditions hold: multiple profiles,
        // AFW_FULL_CONTROL, a Knox license and SDK level 29; every other case goes to the
        // platform's consent banner handler.
        if (platformManager.hasMultipleProfiles() &&
                "AFW_FULL_CONTROL".equalsIgnoreCase(managementType) &&
                knoxLicenseType != KnoxLicenseKeyType.none && BuildInfo.getSdkVersion() == 29) {
            try {
                // A non-zero PersonalResultCode in the returned bundle counts as failure and
                // surfaces as UnknownErrorException, as does a RemoteException, so callers handle
                // one exception type.
                if (remoteService.getService().showConsentBanner(banner).getInt("PersonalResultCode") != 0) {
                    logger.log(ReportLogger.warningLevel, ConsentBannerManager.class, "Failure setting consent banner remotely ");
                    throw new UnknownErrorException("Failure setting consent banner remotely ");
                }
            } catch (RemoteException e) {
                throw new UnknownErrorException("Remote call failure setting consent banner ");
            }
        } else {
            platformManager.getConsentBannerHandler().setRebootBanner(banner);
        }
    }

    /**
     * When a there is/are ConsentBannerProfile send from the server, it will be checked if consent banner is supported
     * for the device.
     *
     * @param profiles ConsentBannerProfiles send from the server.
     * @throws UnknownErrorException Unable to apply organization notice properly.
     */
    public void updateConsentBanner(ConsentBannerProfiles profiles) throws UnknownErrorException {
        // Clearing first means a server list that yields no message leaves no stale per-locale
        // texts behind.
        if (isConsentBannerApplicable()) {
            // remove old IT Policy value
            db.clearProfiles(DbEnum.CONSENT_BANNER);

            if (profiles == null) {
                logger.log(ReportLogger.debugLevel, ConsentBannerManager.class,
                        "No ConsentBannerProfiles from server. Disable organization notice after device reboot");
                // An empty string is applied rather than skipping the call, so a banner set
                // earlier is replaced by an empty one.
                applyConsentBanner("");
            } else {
                String selectedMessage = null;
                // Profiles are tried in server order and the first that gives a non-empty message
                // wins; each try also writes its messages to the stored CONSENT_BANNER profile.
                for (ConsentBannerProfileBase consentBannerProfileBase : profiles.getConsentBannerProfile()) {
                    ConsentBannerProfile consentBannerProfile = (ConsentBannerProfile)consentBannerProfileBase;
                    L10NMessages l10NMessges = consentBannerProfile.getMessages();
                    selectedMessage = selectBannerMessage(l10NMessges, true);
                    if (!TextUtils.isEmpty(selectedMessage)) {
                        break;
                    }
                }

                if (!TextUtils.isEmpty(selectedMessage)) {
                    applyConsentBanner(selectedMessage);
                } else {
                    logger.log(ReportLogger.debugLevel, ConsentBannerManager.class, "The IT Policy of Display banner after device reboot was unchecked.");
                    applyConsentBanner("");
                }
            }
        } else {
            String managementType = db.getManagementType();
            logger.log(ReportLogger.infoLevel, ConsentBannerManager.class, "Skipped the changes of consent banner as it's not supported on " + managementType);
        }
    }

    /**
     * Selects the appropriate message based from the list based on the following criteria:
     * 1. If the l10NMessages include the current system locale.
     * 2. If the l10NMessages has a selected default locale
     * If none of them are satisfied, select an empty string ("")
     *
     * @param l10NMessages     localized messages.
     * @param isLocaleChanged true, when updating banner profile message.
     *                        false, when checking if current locale matched.
     * @return message that will be displayed.
     */
    public String selectBannerMessage(L10NMessages l10NMessages, boolean isLocaleChanged) {
        // An exact case-insensitive match on the current locale beats a message flagged as
        // default; with neither, or with a null or empty list, the result is "". Example: locale
        // fr_CA, messages [en default "Hi", fr_CA "Salut"]: en sets the fallback and locale in use
        // en, then fr_CA matches, so "Salut" is returned and fr_CA recorded as locale in use.
        String currentLocaleString = LocaleHelper.getDefaultLocale();
        String defaultMessage = null;
        String correctMessage = null;
        String defaultMessageLocale = null;
        String correctMessageLocale = null;
        if (l10NMessages != null && !l10NMessages.getL10NMessage().isEmpty()) {
            com.garrobex.ema.service.persistence.ConsentBannerProfile consentBannerProfile = null;
            // Only the storing path touches the database; with false nothing is read or written,
            // consentBannerProfile stays null and each later use of it is guarded by
            // isLocaleChanged.
            if (isLocaleChanged) {
                consentBannerProfile = (com.garrobex.ema.service.persistence.ConsentBannerProfile) db.loadProfile(DbEnum.CONSENT_BANNER);
            }

            for (L10NMessage l10NMessage : l10NMessages.getL10NMessage()) {
                String messageLocaleString = l10NMessage.getLocale();
                String message = l10NMessage.getValue();

                if (isLocaleChanged) {
                    consentBannerProfile.setBannerMessage(messageLocaleString, message);
                }

                if (currentLocaleString.equalsIgnoreCase(messageLocaleString)) {
                    correctMessage = message; // exact match with the current locale, just use it.
                    correctMessageLocale = messageLocaleString;
                    logger.log(ReportLogger.debugLevel, ConsentBannerManager.class,
                            "Found the organization notice matches the current locale [" + messageLocaleString + "]");
                    // When storing, the loop must not stop here or later locales would be missing
                    // from the stored profile; a plain lookup can stop at the first exact match.
                    if (!isLocaleChanged) {
                        break;
                    }
                }

                if (l10NMessage.isDefaultLocale()) {
                    // if the message has a defaultLocale, then use that as a fallback
                    defaultMessage = message;
                    defaultMessageLocale = messageLocaleString;
                    logger.log(ReportLogger.debugLevel, ConsentBannerManager.class,
                            "Found the organization notice matches the default locale. [" + messageLocaleString + "]");
                    if (isLocaleChanged) {
                        consentBannerProfile.setDefaultLocale(messageLocaleString);
                    }

                    // The default locale becomes the locale in use only while no exact match has
                    // been seen; a later exact match overwrites it.
                    if ((defaultMessageLocale != null) && TextUtils.isEmpty(correctMessageLocale)) {
                        correctMessageLocale = defaultMessageLocale;
                    }

                }
            }

            if (!TextUtils.isEmpty(correctMessageLocale) && isLocaleChanged) {
                consentBannerProfile.setLocaleInUse(correctMessageLocale);
            }

            // Saved even when nothing matched, so the texts and default locale are there for later
            // locale changes.
            if (isLocaleChanged) {
                db.saveProfile(consentBannerProfile);
            }

            if (correctMessage != null) {
                return correctMessage;
            } else if (defaultMessage != null) {
                return defaultMessage;
            } else {
                return "";
            }
        } else {
            return "";
        }
    }

    /**
     * Checks if there is a banner message that matches the current system locale.
     *
     * @return returns the banner message that matches the current system locale.
     */
    public String getBannerMessageForLocale() {
        String systemLocale = LocaleHelper.getDefaultLocale();
        com.garrobex.ema.service.persistence.ConsentBannerProfile consentBannerProfile =
                (com.garrobex.ema.service.persistence.ConsentBannerProfile) db.findProfile(DbEnum.CONSENT_BANNER);
        String bannerMessage = null;
        String currentLocale = null;
        if (consentBannerProfile != null) {
            // check to see if there is a message that matches the system locale
            bannerMessage = consentBannerProfile.getBannerMessage(systemLocale);
            if (!TextUtils.isEmpty(bannerMessage)) {
                currentLocale = systemLocale;
                logger.log(ReportLogger.debugLevel, ConsentBannerManager.class, "Found the organization notice that matches the system locale in database. [" + currentLocale + "]");
            } else {
                // Falls back to the stored default locale; if that has no text either,
                // currentLocale goes back to null so the locale in use is left as it was.
                currentLocale = consentBannerProfile.getDefaultLocale();
                bannerMessage = consentBannerProfile.getBannerMessage(currentLocale);
                if (!TextUtils.isEmpty(bannerMessage)) {
                    logger.log(ReportLogger.debugLevel, ConsentBannerManager.class, "Found the default organization notice in database. [" + currentLocale + "]");
                } else {
                    currentLocale = null;
                }
            }

            // Saved only when it differs, and onLocaleChanged relies on this save to see whether a
            // different message was chosen.
            if (currentLocale != null && !currentLocale.equalsIgnoreCase(consentBannerProfile.getLocaleInUse())) {
                logger.log(ReportLogger.debugLevel, ConsentBannerManager.class,
                        "Updating the locale in use. [" + currentLocale + "]");
                consentBannerProfile.setLocaleInUse(currentLocale);
                db.saveProfile(consentBannerProfile);
            }
        }

        // Null and empty both come back as "", so callers need only test for empty.
        return TextUtils.isEmpty(bannerMessage) ? "" : bannerMessage;
    }

    /**
     * Deletes only the stored profile; the banner already applied on the device is not changed
     * here.
     */
    public void removeConsentBanner() {
        Profile profileEntity = db.findProfile(DbEnum.CONSENT_BANNER);
        if (profileEntity != null) {
            db.deleteProfile(profileEntity);
        }
    }

    public void onLocaleChanged() {
        com.garrobex.ema.service.persistence.ConsentBannerProfile consentBannerProfile =
                (com.garrobex.ema.service.persistence.ConsentBannerProfile) db.findProfile(DbEnum.CONSENT_BANNER);
        // Nothing happens unless a stored profile exists, the banner is applicable and the system
        // locale differs from the locale in use.
        if (isConsentBannerApplicable() && consentBannerProfile != null) {
            String currentLocaleString = LocaleHelper.getDefaultLocale();
            String localeInUse = consentBannerProfile.getLocaleInUse();
            if (!currentLocaleString.equalsIgnoreCase(localeInUse)) {
                String newMessage = getBannerMessageForLocale();
                // Reloaded because getBannerMessageForLocale may have saved a new locale in use on
                // its own copy. Example: in use en, system now de, stored texts en (default) and
                // de: the lookup saves de, which differs from en, so the de text is applied;
                // without a de text the lookup stays on en and nothing is applied.
                consentBannerProfile = (com.garrobex.ema.service.persistence.ConsentBannerProfile) db.findProfile(DbEnum.CONSENT_BANNER);
                String currentLocaleInDb = consentBannerProfile.getLocaleInUse();
                // if the locale changed and there is a newMessage and it is different
                if ((localeInUse == null || !localeInUse.equalsIgnoreCase(currentLocaleInDb)) && !TextUtils.isEmpty(newMessage)) {
                    logger.log(ReportLogger.debugLevel, ConsentBannerManager.class,
                            "Updating the organization notice after locale changed. [" + currentLocaleInDb + "]");
                    // A failed apply is only logged; the new locale in use is already saved.
                    try {
                        applyConsentBanner(newMessage); // update consent banner message
                    } catch (UnknownErrorException e) {
                        logger.logException(e);
                    }
                }
            }
        }
    }
}
