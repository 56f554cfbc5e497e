/*
 * Pushes server-sent per-application configuration to installed apps. applySettings walks each
 * ApplicationSettings entry and skips it when isMatch reports its signature as already seen for
 * that package. Otherwise it turns the first item of the first group into a Bundle through the MDM
 * interface and updates the app profile's restrictions flag. It then sends the Bundle to the app,
 * resets the app's feedback counter and stores the signature. A failure on one entry is logged and
 * the loop goes on to the next.
 */
package com.garrobex.ema.service.core.applications;

import android.os.Bundle;

import app.device2.NetworkException;

import com.garrobex.ema.service.core.clientfactory.MDMInterfaceFactory;
import com.garrobex.ema.service.core.config.ConfigSignatureType;
import com.garrobex.ema.service.persistence.ApplicationProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.ema.service.platform.common.applications.ApplicationManager;
import com.garrobex.emalib.util.MdmException;
import com.garrobex.emalib.util.BDMIUtils;
import com.brarovia.mdm.v1.dto.ApplicationSettings;
import com.brarovia.mdm.v1.dto.Applications;
import com.brarovia.mdm.v1.dto.ConfigGroup;
import com.brarovia.mdm.v1.dto.ConfigItem;

import java.util.Iterator;

import logging.ReportLogger;

/**
 * Class represents how apps settings are applied
 */
class ApplicationSettingsApplier {
    private final ReportLogger logger = ReportLogger.getInstance();
    private final Db db;
    private final PlatformManager platformManager;
    private final MDMInterfaceFactory mdmFactory;
    private final AppFeedbackSender feedbackManager;

    ApplicationSettingsApplier(Db db, PlatformManager platformManager, MDMInterfaceFactory mdmFactory, AppFeedbackSender feedbackManager) {
        this.db = db;
        this.platformManager = platformManager;
        this.mdmFactory = mdmFactory;
        this.feedbackManager = feedbackManager;
    }

    /**
     * This method applies ApplicationSettings related to specific apps
     */
    void applySettings(Applications applications) {
        String packageName;
        ApplicationManager appManager = platformManager.getApplicationManager();
        for (final ApplicationSettings appSetting : applications.getApplicationsSettings().getApplicationSettings()) {
            try {
                packageName = appSetting.getIdentity().getApplicationId();
                String signature = appSetting.getSignature();

                // An entry is applied only when isMatch returns false, so resending an unchanged
                // setting does nothing.
                if (!ConfigSignatureType.APPSETTINGS.isMatch(signature, packageName)) {

                    logger.log(ReportLogger.debugLevel, ApplicationSettingsApplier.class, "Setting application restrictions -  id: " + packageName);
                    // Only the first group is read. An empty group list throws
                    // NoSuchElementException, which is outside the two exception types caught
                    // below.
                    ConfigGroup configGroup = appSetting.getGroups().getGroup().iterator().next();
                    String groupId = configGroup.getGroupId();
                    Iterator<ConfigItem> itemIterator = configGroup.getItems().getItem().iterator();
                    // With no items the entry is skipped without storing its signature, so it is
                    // checked again on the next call.
                    if (itemIterator.hasNext()) {
                        ConfigItem item = itemIterator.next();
                        String value = BDMIUtils.getItemValueString(item);
                        Bundle manderBundle = BDMIUtils.getItemValuesToBundle(mdmFactory.getInterface().parseConfig(value));

                        // Update ApplicationProfile#hasAppRestrictions
                        ApplicationProfile profile = (ApplicationProfile) db.getProfileByName(packageName, DbEnum.APP);
                        // This is true only when the group id equals appConfigProfileGroupSetting,
                        // ignoring case. The profile is saved just when this value differs from
                        // its stored flag, and a package with no APP profile saves nothing.
                        boolean applyRestrictions = "appConfigProfileGroupSetting".equalsIgnoreCase(groupId);
                        if (profile != null && profile.getHasAppRestrictions() != applyRestrictions) {
                            profile.setHasAppRestrictions("appConfigProfileGroupSetting".equalsIgnoreCase(groupId));
                            db.saveProfile(profile);
                        }
                        appManager.sendAppCommand(packageName, manderBundle);
                        feedbackManager.resetDailyCounter(packageName);
                        feedbackManager.sendAppName(packageName);
                        // The signature is stored last, so an MdmException or NetworkException in
                        // any earlier step leaves it unrecorded and the entry is retried on the
                        // next call.
                        ConfigSignatureType.APPSETTINGS.store(signature, packageName);
                    }
                } else {
                    logger.log(ReportLogger.infoLevel, ApplicationSettingsApplier.class, "Application restrictions signature matches - not applying restrictions again -  id: " + packageName);
                }
            } catch (MdmException | NetworkException ex) {
                logger.logException(ex);
                logger.log(ReportLogger.warningLevel, ApplicationSettingsApplier.class, "Cannot set/update applicationSettings: " + appSetting.getIdentity().getApplicationId());
            }
        }
    }

    /**
     * Apply restrictions for bscp
     * @param packageName package name
     */
    void applyBscpRestrictions(String packageName) {
        // The package match ignores case, but installApp is always given the lower-case literal
        // name. Any other package does nothing.
        if (packageName.equalsIgnoreCase("com.garrobex.enterprise.bscp")) {
            platformManager.getApplicationManager().installApp("com.garrobex.enterprise.bscp");
        }
    }
}
