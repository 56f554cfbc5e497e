package app.builders;

import app.EmaServiceFacade;
import app.ServiceContainer;

import com.garrobex.ema.service.persistence.BulkProfile;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.EULAProfile;
import com.garrobex.ema.service.persistence.EnrolProfile;
import com.garrobex.ema.service.platform.PlatformManager;
import com.garrobex.ema.uiservicecontract.SplashScreenStateData;

import state.ActivationState;

/**
 * Builds the splash screen state from the stored activation data: the activation status and
 * management mode, a failed obsolete-version upgrade, a pending personal DPC, a Dynamics
 * activation, and the bulk, Android Management and zero-touch enrollment data.
 */
public class SplashScreenBuilder {
    private final EmaServiceFacade serviceFacade;
    private final Db db;

    public SplashScreenBuilder(EmaServiceFacade serviceFacade, PlatformManager platformManager, Db db) {
        this.serviceFacade = serviceFacade;
        this.db = db;
    }

    public SplashScreenStateData build() {
        // Managed app restrictions fill the bulk profile's Android Management and zero-touch data
        // read below.
        ServiceContainer.getInstance().getEnrollmentContext().readAppConfig();
        final DirectBootProfile directBoot = db.getProfile(DbEnum.DIRECT_BOOT_DATA);
        ActivationState status = directBoot != null ? directBoot.getActivationStatus() : ActivationState.NOT_ACTIVATED;
        // In progress while an activation runs in this process. One stored as in progress that no longer runs (the
        // new device owner's client after provisioning, a start after a reboot mid-activation) has not activated.
        if (status != ActivationState.ACTIVATED) {
            status = serviceFacade.isActivationInProcess() ? ActivationState.ACTIVATION_IN_PROGRESS : ActivationState.NOT_ACTIVATED;
        }
        final boolean obsoleteUpgrade = directBoot != null && directBoot.getObsoleteVersionUpgradeOccurred();

        final EULAProfile eula = db.getProfile(DbEnum.EULA);
        // -1 stands for no selected EULA language.
        final int eulaLanguage = eula != null ? eula.getLatestSelectedLanguage() : -1;

        final EnrolProfile enrol = db.getProfile(DbEnum.ENROL_DATA);
        final boolean personalDpcPending = enrol != null && enrol.getIsPersonalDpc()
                && status != ActivationState.ACTIVATED;
        final boolean dynamicsActivation = db.getProfile(DbEnum.GOOD_DYNAMICS) != null;

        final BulkProfile bulk = db.getProfile(DbEnum.BULK_DATA);
        final boolean zeroTouch = bulk != null && bulk.isZeroTouchEnrollment();
        final boolean bulkEnrollment = bulk != null && bulk.isBulkEnrollment();
        final boolean androidMgmt = bulk != null && bulk.isAndroidMgmtEnrollment();

        // The visible slot is the EULA accepted, as the screen marks it after its EULA step.
        return new SplashScreenStateData(status, db.getManagementMode(), eula != null && eula.getIsAccepted(), eulaLanguage,
                zeroTouch, false, bulkEnrollment, false, false,
                false, false, personalDpcPending, androidMgmt, dynamicsActivation,
                bulk != null ? bulk.getBulkHost() : null, bulk != null ? bulk.getBulkUsername() : null,
                obsoleteUpgrade, null,
                androidMgmt ? bulk.getAndroidMgmtUserId() : null,
                androidMgmt ? bulk.getAndroidMgmtPassword() : null,
                androidMgmt ? bulk.getAndroidMgmtUrl() : null);
    }
}
