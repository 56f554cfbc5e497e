/*
 * Applies the supplemental enrolment attributes sent from the server to the stored direct-boot and
 * enrol profiles. The constructor keeps the item only when it is a SupplementalEnrolmentInfo.
 * process() first settles the management type from the activation item. It then walks the
 * attribute list, matching each item id. Finally it sets a Knox license type from that management
 * type. Most attributes are written only while the device is not yet ACTIVATED, and every change
 * is saved at once through db.saveProfile.
 */
package com.garrobex.ema.service.core.bdmicommand.config;

import app.ServiceContainer;

import com.garrobex.ema.service.core.config.ConfigTaskIdEnum;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.EnrolProfile;
import com.garrobex.emalib.util.BDMIUtils;
import com.garrobex.emalib.util.KnoxLicenseKeyType;
import com.garrobex.emalib.util.ManagementModes;
import com.brarovia.mdm.v1.dto.ConfigItem;
import com.brarovia.mdm.v1.dto.ItemList;
import com.brarovia.mdm.v1.dto.ProfileConfigItem;
import com.brarovia.mdm.v1.dto.SupplementalEnrolmentInfo;

import state.ActivationState;

import java.util.Locale;

public class SupplementalEnrolmentProcessor extends ConfigProcessor {

    /**
     * Stays null when the constructor got any other ProfileConfigItem type, and process() then
     * does nothing.
     */
    private SupplementalEnrolmentInfo enrolmentInfo = null;

    public SupplementalEnrolmentProcessor(ProfileConfigItem item, String name, Db db, ConfigTaskIdEnum taskId) {
        super(name, db, taskId);

        if (item instanceof SupplementalEnrolmentInfo) {
            enrolmentInfo = (SupplementalEnrolmentInfo)item;
        }
    }

    @Override
    protected void process() {
        // Both checks are needed, because the loop below dereferences the attribute list.
        if (enrolmentInfo != null && enrolmentInfo.getAttributes() != null) {
            DirectBootProfile directBootProfile = (DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA);
            EnrolProfile enrolProfile = (EnrolProfile) db.getProfile(DbEnum.ENROL_DATA);

            // Later steps read this local rather than the profile: the sync flags inside the loop
            // and the license step at the end. The activation item may replace it.
            String managementType = directBootProfile.getManagementType();

            ItemList itemList = enrolmentInfo.getAttributes();

            ConfigItem activationItem = BDMIUtils.findItemListItem("activation", itemList);

            // The management type changes only before activation; once ACTIVATED, the stored type
            // is kept and used. For example, "android_management_full_control" matches
            // case-insensitively and becomes "ANDROID_MANAGEMENT", while any other value is stored
            // as given.
            if (activationItem != null && !directBootProfile.getActivationStatus().equals(ActivationState.ACTIVATED)) {
                // Map the activation variants to the standard ANDROID_MANAGEMENT type
                String activationType = BDMIUtils.getItemValueString(activationItem);

                if (activationType.equalsIgnoreCase("ANDROID_MANAGEMENT_USER_PRIVACY") ||
                        activationType.equalsIgnoreCase("ANDROID_MANAGEMENT_FULL_CONTROL") ||
                        activationType.equalsIgnoreCase("ANDROID_MANAGEMENT_WORKSPACE"))
                    activationType = "ANDROID_MANAGEMENT";

                // The local is updated too, so the loop and the license step see the new type
                // without reading the profile again.
                managementType = activationType;
                directBootProfile.setManagementType(activationType);
                db.saveProfile(directBootProfile);
            }

            // Items with ids not listed here are ignored. If an id appears twice, each occurrence
            // is saved in turn, so the last one wins.
            for (ConfigItem item : itemList.getItem()) {
                if ("afwDomainType".equals(item.getItemId())) {
                    if (!directBootProfile.getActivationStatus().equals(ActivationState.ACTIVATED)) {
                        directBootProfile.setAfwDomainType(BDMIUtils.getItemValueString(item));
                        db.saveProfile(directBootProfile);
                    }

                    // The pending sync is flagged even on an activated device, as long as the
                    // management type is AFW managed or Knox space.
                    if (ManagementModes.isAfwManaged(managementType) || ManagementModes.isKnoxSpace(managementType)) {
                        ServiceContainer.getInstance().getSyncFlags().setPendingSync(true);
                    }

                } else if ("user.google_id".equals(item.getItemId())) {
                    // Set user's Google Id
                    if (!directBootProfile.getActivationStatus().equals(ActivationState.ACTIVATED)) {
                        enrolProfile.setUserGoogleId(BDMIUtils.getItemValueString(item));
                        db.saveProfile(enrolProfile);
                    }

                    if (ManagementModes.isAfwManaged(managementType) || ManagementModes.isKnoxSpace(managementType)) {
                        ServiceContainer.getInstance().getSyncFlags().setPendingSync(true);
                    }
                } else if ("knox.license".equals(item.getItemId())) {
                    // Set knox license
                    if (!directBootProfile.getActivationStatus().equals(ActivationState.ACTIVATED)) {
                        // The value is lowercased with Locale.ENGLISH before licenseValueOf, so
                        // the lookup does not depend on the device locale.
                        directBootProfile.setKnoxLicenseType(KnoxLicenseKeyType.licenseValueOf(BDMIUtils.getItemValueString(item).toLowerCase(Locale.ENGLISH)));
                        db.saveProfile(directBootProfile);
                    }
                } else if ("bdmi.directonly".equals(item.getItemId())) {
                    // Unlike the earlier branches, this one and the ones after it have no
                    // activation check and are written at any time.
                    directBootProfile.setBdmiDirectOnly(BDMIUtils.getItemValueString(item));
                    db.saveProfile(directBootProfile);
                } else if ("dual.dar.enabled".equals(item.getItemId())) {
                    enrolProfile.setBelviVexEnabled(BDMIUtils.getItemValueString(item));
                    db.saveProfile(enrolProfile);
                } else if ("dual.dar.applicationId".equals(item.getItemId())) {
                    enrolProfile.setBelviVexApplicationId(BDMIUtils.getItemValueString(item));
                    db.saveProfile(enrolProfile);
                } else if ("enrollmentTokenConfigured".equals(item.getItemId())) {
                    enrolProfile.setEnrollmentTokenConfigured(BDMIUtils.getItemValueString(item));
                    db.saveProfile(enrolProfile);
                }
            }

            // This overrides any knox.license value set in the loop, with no activation check.
            // Knox full control is tested first and gives all; other Knox managed types give
            // standard.
            if (ManagementModes.isKnoxFullControl(managementType)) {
                directBootProfile.setKnoxLicenseType(KnoxLicenseKeyType.all);
            } else if (ManagementModes.isKnoxManaged(managementType)) {
                directBootProfile.setKnoxLicenseType(KnoxLicenseKeyType.standard);
            } else {
                // For other management types, the license is left as the loop set it, and the
                // earlier saves have already persisted every change.
                return;
            }

            // This save runs only when one of the two Knox branches changed the license.
            db.saveProfile(directBootProfile);
        }
    }
}
