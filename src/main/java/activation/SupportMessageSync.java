/*
 * Keeps localized support messages for admin disclaimers in step across the organization-info
 * profile, the platform support message policy and, when enabled, the remote admin service. Tenant
 * info or stored parcelables are reduced by selectSupportMessage, which records every locale's
 * text in the profile and picks the current-locale text or else the default-locale text. The
 * synchronized public entry points share one monitor; each loads the profile, updates it, pushes
 * long and short messages to the platform and saves it. refreshSupportMessages later reuses stored
 * texts through findSupportMessage when the device locale changes.
 */
package activation;

import android.os.RemoteException;
import android.text.TextUtils;

import com.garrobex.ema.service.DeviceAdminServiceBinder;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.L10NMessageParcelable;
import com.garrobex.ema.service.persistence.OrganizationInfoProfile;
import com.garrobex.ema.service.platform.PlatformManager;
import com.brarovia.mdm.v1.dto.ConfigItem;
import com.brarovia.mdm.v1.dto.ItemList;
import com.brarovia.mdm.v1.dto.L10NMessage;
import com.brarovia.mdm.v1.dto.L10NMessagesValue;
import com.brarovia.mdm.v1.dto.TenantOrganizationDetails;
import com.brarovia.mdm.v1.dto.TenantOrganizationDetailsExtended;
import com.brarovia.mdm.v1.dto.TenantOrganizationInfo;
import com.brarovia.mdm.v1.dto.TenantOrganizationInfoBase;

import util.LocaleHelper;

import errors.SupportMessageException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import logging.ReportLogger;

/**
 * The SupportMessageSync provides utilities to store, restore and send localized support messages
 * to the admin support integration point in the platform.
 */
public class SupportMessageSync {

    private final ReportLogger logger = ReportLogger.getInstance();
    private final Db db;
    private final PlatformManager platformManager;
    /**
     * Binder to the remote admin service; used only to submit the collected admin support
     * messages.
     */
    private final DeviceAdminServiceBinder remoteService;

    public SupportMessageSync(Db db, PlatformManager platformManager, DeviceAdminServiceBinder remoteService) {
        this.db = db;
        this.platformManager = platformManager;
        this.remoteService = remoteService;
    }

    /**
     * Selects a support message based on the current locale setting. If not available,
     * returns the message marked as the default locale.
     * <p>
     * This method also marks the locales for L10NMessages marked as defaults as default locales.
     * If a support message does not match current locale, it uses the default locale message instead.
     *
     * @param type            Type of the localized content, "LONG" or "SHORT"
     * @param messages        List of localized messages including default locales marked properly
     * @param profile         Database profile for the organization info
     * @param adminSupportMap Map that collects L10NMessageParcelable to send to admin support
     */
    private String selectSupportMessage(String type, List<L10NMessage> messages,
                                        OrganizationInfoProfile profile,
                                        HashMap<String, List<L10NMessageParcelable>> adminSupportMap) {
        // Every message is written to the profile, but the returned text prefers a current-locale
        // match over a default-marked one, and among several matches the last wins. selectedLocale
        // is overwritten by a current-locale match but taken from a default message only while
        // still empty. Example: device fr-FR with messages [en-US default, fr-FR] returns the
        // French text and marks fr-FR in use. A null or empty list returns null and leaves the
        // profile unchanged.
        String defaultVal = null;
        String currentVal = null;
        String localeS = LocaleHelper.getDefaultLocale();
        String selectedLocale = null;
        if (messages != null && !messages.isEmpty()) {
            for (L10NMessage message : messages) {
                String locale = message.getLocale();
                String value = message.getValue();
                profile.setSupportMessage(type, locale, value);

                if (localeS.equalsIgnoreCase(locale)) {
                    logger.log(ReportLogger.debugLevel, SupportMessageSync.class,
                            "Found the support message matching the current locale [" + locale + "]");
                    selectedLocale = locale;
                    currentVal = value;
                }

                if (message.isDefaultLocale()) {
                    logger.log(ReportLogger.debugLevel, SupportMessageSync.class,
                            "Found the support message marked as the default locale. [" + locale + "]");
                    profile.setDefaultLocale(type, locale);

                    if (TextUtils.isEmpty(selectedLocale)) {
                        selectedLocale = locale;
                    }
                    defaultVal = value;
                }

                if (adminSupportMap != null) {
                    // Requires the map to already hold a list under this type, as
                    // applyTenantOrganizationInfo prepares for "LONG" and "SHORT"; otherwise get
                    // returns null and add throws.
                    adminSupportMap.get(type).add(new L10NMessageParcelable(message));
                }
            }

            if (!TextUtils.isEmpty(selectedLocale)) {
                profile.setLocaleInUse(type, selectedLocale);
            }
        }
        return (currentVal != null) ? currentVal : defaultVal;
    }

    /**
     * Converts in the same order; a null list throws, so every map entry must carry a list.
     */
    private List<L10NMessage> toL10NMessages(List<L10NMessageParcelable> parcelables) {
        List<L10NMessage> messages = new ArrayList<>();
        for (L10NMessageParcelable parcelable : parcelables) {
            messages.add(parcelable.toMessage());
        }
        return messages;
    }

    /**
     * Compares the device locale with the locale in use recorded before the call.
     * findSupportMessage may save a new locale in use, so the profile is loaded after it to see
     * that value, and the platform is updated only if it moved. Example: applied en-US with the
     * device now fr-FR and French text stored moves it to fr-FR and pushes French; device de-DE
     * with no German text and default en-US keeps en-US and pushes nothing.
     */
    private void updateIfLocaleChanged(String type, String appliedLocale) {
        String localeNow = LocaleHelper.getDefaultLocale();
        // A null appliedLocale never compares equal, so the update path is always taken in that
        // case.
        if (!localeNow.equalsIgnoreCase(appliedLocale)) {
            // Get a support message matching the new locale
            String supportMessage = findSupportMessage(type);
            OrganizationInfoProfile profile = (OrganizationInfoProfile) db.loadProfile(DbEnum.ORGANIZATION_INFO);
            String localeInUse = profile.getLocaleInUse(type);

            if ((appliedLocale == null && localeInUse != null) || (appliedLocale != null && !appliedLocale.equalsIgnoreCase(localeInUse))) {
                logger.log(ReportLogger.debugLevel, SupportMessageSync.class,
                        "Updating the " + type + " support message after locale changed. [" + localeInUse + "]");
                try {
                    if ("LONG".equalsIgnoreCase(type)) {
                        platformManager.getSupportMessagePolicy().setLongSupportMessage(supportMessage);
                    } else if ("SHORT".equalsIgnoreCase(type)) {
                        platformManager.getSupportMessagePolicy().setShortSupportMessage(supportMessage);
                    }
                } catch (SecurityException se) {
                    logger.logException(se);
                }
            }
        }
    }

    /**
     * Does nothing when admin support is off; otherwise a nonzero "PersonalResultCode" in the
     * returned bundle, or a RemoteException, is turned into SupportMessageException for the
     * caller.
     */
    protected void sendAdminSupportMessages(HashMap<String, List<L10NMessageParcelable>> adminSupportMessages)
            throws SupportMessageException {
        if (platformManager.isAdminSupportEnabled()) {
            try {
                int resultCode = remoteService.getService().submitProperties(adminSupportMessages)
                        .getInt("PersonalResultCode");
                if (resultCode != 0) {
                    String errorMessage = "Failure setting admin support message data remotely ";
                    logger.log(ReportLogger.warningLevel, SupportMessageSync.class, errorMessage);
                    throw new SupportMessageException(errorMessage);
                }
            } catch (RemoteException e) {
                String errorMessage = "Remote call failure setting admin support message data ";
                throw new SupportMessageException(errorMessage);
            }
        }
    }

    /**
     * Authoritatively applies the Organization Info to the database and the platform.
     */
    public synchronized void applyTenantOrganizationInfo(TenantOrganizationInfo tenantOrgInfo)
            throws SupportMessageException {
        // Tenant info of any type other than the details type is ignored and nothing is saved.
        TenantOrganizationInfoBase tenantInfo = tenantOrgInfo.getTenantInfo();
        if (tenantInfo instanceof TenantOrganizationDetails) {
            OrganizationInfoProfile profile = (OrganizationInfoProfile) db.loadProfile(DbEnum.ORGANIZATION_INFO);
            HashMap<String, List<L10NMessageParcelable>> adminSupportMessages = null;
            TenantOrganizationDetails tenantDetails = (TenantOrganizationDetails) tenantInfo;
            // Called before any field or message is written, so whatever it resets is refilled
            // only from this tenant info.
            profile.clearParams();
            profile.setId(tenantDetails.getId());
            profile.setExternalTenantId(tenantDetails.getExternalTenantId());
            profile.setOrganizationName(tenantDetails.getOrganizationName());
            profile.setOrganizationUnit(tenantDetails.getOrganizationUnit());
            profile.setContactName(tenantDetails.getContactName());
            profile.setContactPhone(tenantDetails.getContactPhone());
            profile.setContactEmail(tenantDetails.getContactEmail());
            profile.setAddress(tenantDetails.getAddress());
            profile.setCity(tenantDetails.getCity());
            profile.setState(tenantDetails.getState());
            profile.setCountry(tenantDetails.getCountry());
            profile.setInfo(tenantDetails.getInfo());
            String longDiscMessage = null;
            String shortDisclaimerMessage = null;

            if (tenantInfo instanceof TenantOrganizationDetailsExtended) {
                ItemList itemList = ((TenantOrganizationDetailsExtended) tenantInfo).getProperties();
                // The collecting map exists only with admin support enabled and holds one list per
                // type, as selectSupportMessage expects when it adds.
                if (platformManager.isAdminSupportEnabled()) {
                    adminSupportMessages = new HashMap<>();
                    adminSupportMessages.put("LONG", new ArrayList<>());
                    adminSupportMessages.put("SHORT", new ArrayList<>());
                }
                if (itemList != null) {
                    for (ConfigItem configItem : itemList.getItem()) {
                        List<L10NMessage> messages = null;
                        // Items whose value is not a localized message set yield null messages, so
                        // that type resolves to a null text.
                        L10NMessagesValue itemValue = configItem.getItemValue() instanceof L10NMessagesValue
                                ? (L10NMessagesValue) configItem.getItemValue() : null;
                        if (itemValue != null && itemValue.getValue() != null) {
                            messages = itemValue.getValue().getL10NMessage();
                        }
                        if ("android.notice.admin.support.disclaimer".equalsIgnoreCase(configItem.getItemId())) {
                            longDiscMessage = selectSupportMessage("LONG", messages, profile, adminSupportMessages);
                        } else if ("android.notice.disabled.feature".equalsIgnoreCase(configItem.getItemId())) {
                            shortDisclaimerMessage = selectSupportMessage("SHORT", messages, profile, adminSupportMessages);
                        }
                    }
                }
                // Both messages are pushed even when no matching item was found, in which case
                // null is passed.
                platformManager.getSupportMessagePolicy().setLongSupportMessage(longDiscMessage);
                platformManager.getSupportMessagePolicy().setShortSupportMessage(shortDisclaimerMessage);

                // If sending throws, the exception leaves before saveProfile, so the platform
                // messages are already set while the profile changes stay unsaved.
                sendAdminSupportMessages(adminSupportMessages);
            }
            db.saveProfile(profile);
        }
    }

    /**
     * Applies the given support messages to the database and the platform.
     */
    public synchronized void storeSupportMessages(HashMap<String, List<L10NMessageParcelable>> map) {
        // A null map does nothing; keys are matched case-insensitively and any other key is
        // ignored. No admin map is passed, so nothing is sent to the remote service here.
        if (map != null) {
            OrganizationInfoProfile profile = (OrganizationInfoProfile) db.loadProfile(DbEnum.ORGANIZATION_INFO);
            profile.clearParams();
            String longDiscMessage = null;
            String shortDisclaimerMessage = null;

            for (Map.Entry<String, List<L10NMessageParcelable>> entry : map.entrySet()) {
                List<L10NMessageParcelable> parcelables = entry.getValue();
                List<L10NMessage> messages = toL10NMessages(parcelables);
                if ("LONG".equalsIgnoreCase(entry.getKey())) {
                    longDiscMessage = selectSupportMessage("LONG", messages, profile, null);
                } else if ("SHORT".equalsIgnoreCase(entry.getKey())) {
                    shortDisclaimerMessage = selectSupportMessage("SHORT", messages, profile, null);
                }
            }

            // Update the support messages in the platform
            platformManager.getSupportMessagePolicy().setLongSupportMessage(longDiscMessage);
            platformManager.getSupportMessagePolicy().setShortSupportMessage(shortDisclaimerMessage);

            db.saveProfile(profile);
        }
    }

    /**
     * Find the support message matching the current locale from the database. If not available,
     * return the message of the default locale.
     * <p>
     * This method also updates the locale in use value, if needed.
     *
     * @param type Type of the localized disclaimer message, "LONG" or "SHORT".
     */
    protected String findSupportMessage(String type) {
        // Get the locale set at the local device
        String result = null;
        // Lookup order is the device locale, then the profile's default locale for this type;
        // localeDevice ends up holding the locale actually used, or null when neither gave text.
        // Example: device fr-FR with no French text and a default en-US text returns English and
        // marks en-US in use.
        String supportMessage = null;
        String localeDevice = LocaleHelper.getDefaultLocale();
        OrganizationInfoProfile profile = (OrganizationInfoProfile) db.loadProfile(DbEnum.ORGANIZATION_INFO);

        logger.log(ReportLogger.debugLevel, SupportMessageSync.class, "Looking for support message [" + type + "]");
        if (profile != null) {
            // First, try to get the localized message matching localeDevice
            supportMessage = profile.getSupportMessage(type, localeDevice);
            if (TextUtils.isEmpty(supportMessage)) {
                // Second, try to get the default locale message
                localeDevice = profile.getDefaultLocale(type);
                if (!TextUtils.isEmpty(localeDevice)) {
                    supportMessage = profile.getSupportMessage(type, localeDevice);
                    if (!TextUtils.isEmpty(supportMessage)) {
                        logger.log(ReportLogger.debugLevel, SupportMessageSync.class,
                                "Found the default support message in database. [" + localeDevice + "]");
                    } else {
                        localeDevice = null;
                    }
                } else {
                    localeDevice = null;
                }
            } else {
                logger.log(ReportLogger.debugLevel, SupportMessageSync.class,
                        "Found the support message that matches the system locale in database. [" + localeDevice + "]");
            }

            // Make sure the locale in use updated
            String localeInUse = profile.getLocaleInUse(type);
            // Saves only when the used locale differs from the recorded one, which includes
            // clearing it to null when no text was found.
            if ((localeDevice != null && !localeDevice.equalsIgnoreCase(localeInUse))
                    || (localeDevice == null && localeInUse != null)) {
                logger.log(ReportLogger.debugLevel, SupportMessageSync.class,
                        "Updating the locale in use. [" + localeDevice + "]");
                profile.setLocaleInUse(type, localeDevice);
                db.saveProfile(profile);
            }
        }

        // An empty stored text is returned as null, the same as a missing one.
        if (!TextUtils.isEmpty(supportMessage)) {
            result = supportMessage;
        }
        return result;
    }

    /**
     * The method checks current locale to make sure its support messages are updated.
     */
    public synchronized void refreshSupportMessages() {
        // Both locales in use are read before either update, since updateIfLocaleChanged can save
        // new values through findSupportMessage.
        OrganizationInfoProfile profile = (OrganizationInfoProfile) db.loadProfile(DbEnum.ORGANIZATION_INFO);
        if (profile != null) {
            String lastLocale = profile.getLocaleInUse("LONG");
            String lastLocaleShort = profile.getLocaleInUse("SHORT");
            updateIfLocaleChanged("LONG", lastLocale);
            updateIfLocaleChanged("SHORT", lastLocaleShort);
        }
    }
}
