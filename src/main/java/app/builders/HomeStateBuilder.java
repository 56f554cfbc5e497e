package app.builders;

import com.garrobex.ema.service.core.clientfactory.MDMInterfaceFactory;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.MaConfigDataProfile;
import com.garrobex.ema.service.persistence.Profile;
import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.ema.uiservicecontract.HomeStateData;

import java.util.List;

import state.ActivationState;

/**
 * Builds the home screen state: whether the device is activated, whether the self-service app
 * store replaces the app list, whether the applications entry is shown, and whether a 2FA
 * profile asks for the battery optimization prompt.
 */
public class HomeStateBuilder {
    private final Db db;

    public HomeStateBuilder(PlatformManager platformManager, MDMInterfaceFactory mdmFactory, Db db) {
        this.db = db;
    }

    public HomeStateData build() {
        final DirectBootProfile directBoot = db.getProfile(DbEnum.DIRECT_BOOT_DATA);
        final boolean activated = directBoot != null
                && directBoot.getActivationStatus() == ActivationState.ACTIVATED;

        final MaConfigDataProfile config = db.getProfile(DbEnum.MACONFIG_DATA);
        final boolean ssamAvailable = config != null && config.isSSAMUrlExist() && config.isSsamEnabled();

        final List<Profile> apps = db.getProfiles(DbEnum.APP);
        final boolean appsShown = ssamAvailable || (apps != null && !apps.isEmpty());

        final boolean bb2fa = db.getProfile(DbEnum.BB2FA) != null;

        return new HomeStateData(activated, null, false, false, false, false, false, false, false, false,
                null, ssamAvailable, appsShown, false, bb2fa, false);
    }
}
