/*
 * Chooses which receiver types and event categories should be active for the device's management
 * mode. Both methods read the mode stored for direct boot through Db and the legacy profile-owner
 * full-control flag from PlatformManager. getReceiverTypes also reads the Knox license type and
 * AFW domain type from the saved direct-boot profile. Each call builds a new HashSet from the
 * stored state, so duplicate additions collapse.
 */
package com.garrobex.ema.event.receiver;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.EnrolProfile;
import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.emalib.util.KnoxLicenseKeyType;
import com.garrobex.emalib.util.ManagementModes;

import android.os.UserManager;

import java.util.HashSet;
import java.util.Set;

/**
 * This class decides the receiver types to be registered to receive events under different management modes.
 */
public class ReceiverSelector {

    private final PlatformManager platformManager;
    private final Db db;
    public ReceiverSelector( Db db, PlatformManager platformManager ) {
        this.db = db;
        this.platformManager = platformManager;
    }

    /**
     * Full-control AFW with the legacy flag set gets only the boot, direct-boot and locale
     * receivers, plus the FOTA result receiver when a license is present. Every other mode gets
     * the package-replaced receiver and the conditional extras below. Example: mode
     * AFW_FULL_CONTROL with the flag false and license none falls into the second branch and
     * yields at least BOOT, DIRECT_BOOT, LOCALE_CHANGED and MY_PACKAGE_REPLACED.
     */
    Set<ReceiverManager.ReceiverType> getReceiverTypes() {
        // Before the first save (a fresh install's start) this is a new, unsaved DirectBootProfile.
        final DirectBootProfile directBootData = (DirectBootProfile) db.loadProfile( DbEnum.DIRECT_BOOT_DATA );
        final String managementMode = db.getDirectBootManagementType();
        final KnoxLicenseKeyType licenseKeyType = directBootData.getKnoxLicenseType();
        final String domainType = directBootData.getAfwDomainType();
        final boolean GDV2DpmEnabled = platformManager.isLegacyProfileOwnerFullControl();
        final boolean multiUserSupported = UserManager.supportsMultipleUsers();

        final Set<ReceiverManager.ReceiverType> receiverTypeList = new HashSet<>();
        // The literal is on the left, so a null management mode fails the match instead of
        // throwing.
        if( "AFW_FULL_CONTROL".equals( managementMode ) && GDV2DpmEnabled ) {
            receiverTypeList.add( ReceiverManager.ReceiverType.BOOT );
            receiverTypeList.add( ReceiverManager.ReceiverType.DIRECT_BOOT );
            receiverTypeList.add( ReceiverManager.ReceiverType.LOCALE_CHANGED );
            if( licenseKeyType != KnoxLicenseKeyType.none )
                receiverTypeList.add( ReceiverManager.ReceiverType.UPDATE_FOTA_VERSION_RESULT );
        } else {
            receiverTypeList.add( ReceiverManager.ReceiverType.BOOT );
            receiverTypeList.add( ReceiverManager.ReceiverType.DIRECT_BOOT );
            receiverTypeList.add( ReceiverManager.ReceiverType.LOCALE_CHANGED );
            receiverTypeList.add( ReceiverManager.ReceiverType.MY_PACKAGE_REPLACED );
            // ACCOUNT_REAUTH_REQUIRED is added only when the mode is AFW-managed and the saved
            // domain type equals the string form of the AFWACCOUNTS enrol type.
            if( ManagementModes.isAfwManaged( managementMode ) ) {
                // Account mode
                if( EnrolProfile.EnrolType.AFWACCOUNTS.toString().equals( domainType ) ) {
                    receiverTypeList.add( ReceiverManager.ReceiverType.ACCOUNT_REAUTH_REQUIRED );
                }
            }
            // Any one of these four checks is enough to add the FOTA result receiver; the last one
            // also requires the platform to support multiple users.
            if( ManagementModes.isKnoxDualOrWorkSpace( managementMode ) || ManagementModes.isMdmControlsKnox( managementMode ) ||
                    ManagementModes.isAfwWorkSpaceLicensed( managementMode, licenseKeyType ) || ( ManagementModes.isAfwModeLicensed( managementMode, licenseKeyType ) && multiUserSupported ) ) {
                receiverTypeList.add( ReceiverManager.ReceiverType.UPDATE_FOTA_VERSION_RESULT );
            }
        }

        return receiverTypeList;
    }

    /**
     * Splits on full-control AFW with the legacy flag, the same way getReceiverTypes does. That
     * case gets only the audit log, package and reboot snooze categories.
     */
    Set<ReceiverManager.Category> getCategories() {
        final String managementMode = db.getDirectBootManagementType();
        final boolean GDV2DpmEnabled = platformManager.isLegacyProfileOwnerFullControl();
        final Set<ReceiverManager.Category> receiverCategories = new HashSet<>();
        if( "AFW_FULL_CONTROL".equals( managementMode ) && GDV2DpmEnabled ) {
            receiverCategories.add( ReceiverManager.Category.AUDIT_LOG );
            receiverCategories.add( ReceiverManager.Category.PACKAGE );
            receiverCategories.add( ReceiverManager.Category.REBOOT_SNOOZE );
        } else if( "NON_MDM_BB2FA".equalsIgnoreCase( managementMode ) ) {
            // NON_MDM_BB2FA is matched case-insensitively, unlike AFW_FULL_CONTROL above, and gets
            // no categories, so callers receive an empty set.
            return receiverCategories;
        } else {
            receiverCategories.add( ReceiverManager.Category.AUDIT_LOG );
            receiverCategories.add( ReceiverManager.Category.GENERAL );
            receiverCategories.add( ReceiverManager.Category.PACKAGE );
            receiverCategories.add( ReceiverManager.Category.REBOOT_SNOOZE );
            // KNOX is added on top of the general set only when ManagementModes classifies the
            // mode as Knox-managed.
            if( ManagementModes.isKnoxManaged( managementMode  ) )
                receiverCategories.add( ReceiverManager.Category.KNOX );
        }
        return receiverCategories;
    }
}
