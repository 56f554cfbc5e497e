package activation;

import android.text.TextUtils;

import com.garrobex.ema.service.core.clientfactory.MDMInterfaceFactory;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.FactoryResetProtectionProfile;
import com.garrobex.ema.service.platform.PlatformManager;

/**
 * Reads the factory reset protection type that the server set (kept in the direct boot profile)
 * for the wipe paths: whether protection is on, and whether a wipe should remove it.
 */
public class FactoryResetProtectionHandler {
    private final Db db;

    public FactoryResetProtectionHandler(Db db, PlatformManager platformManager, MDMInterfaceFactory mdmFactory) {
        this.db = db;
    }

    public boolean isResetProtectionEnabled() {
        DirectBootProfile.ResetProtectionType type = getType();
        return type == DirectBootProfile.ResetProtectionType.ENABLE_WITH_PREVIOUS
                || type == DirectBootProfile.ResetProtectionType.ENABLE_WITH_NEW;
    }

    public boolean shouldRemoveResetProtection() {
        return getType() == DirectBootProfile.ResetProtectionType.DISABLE;
    }

    /**
     * Stores the reset protection type sent from the other side (a ResetProtectionType name; null
     * or empty counts as NONE) and its Google accounts, for the wipe paths above to read.
     */
    public void setResetProtection(String type, String[] googleIds) {
        DirectBootProfile profile = (DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA);
        profile.setFactoryResetProtectionType(TextUtils.isEmpty(type)
                ? DirectBootProfile.ResetProtectionType.NONE : DirectBootProfile.ResetProtectionType.valueOf(type));
        db.saveProfile(profile);

        FactoryResetProtectionProfile accounts = (FactoryResetProtectionProfile) db.getProfile(DbEnum.FACTORY_RESET_PROTECTION);
        if (accounts == null) {
            accounts = new FactoryResetProtectionProfile("FactoryResetProtectionProfile");
        }
        accounts.setFactoryResetProtectionGoogleId(googleIds);
        db.saveProfile(accounts);
    }

    private DirectBootProfile.ResetProtectionType getType() {
        DirectBootProfile profile = (DirectBootProfile) db.getProfile(DbEnum.DIRECT_BOOT_DATA);
        return profile != null ? profile.getFactoryResetProtectionType() : DirectBootProfile.ResetProtectionType.NONE;
    }
}
