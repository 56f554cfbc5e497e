/*
 * Answers a request for one named piece of state. The intent's "type" extra selects a StateKey,
 * computeResult dispatches on it to a single put method, and that method builds the data from
 * services held by ServiceContainer and stores it in the result bundle. Every key is the
 * constant's name(), except the certificate list, which uses getValue(). canRun lets the job
 * proceed on an unsecured device only for the splash screen, and putSplashScreen returns a
 * placeholder in that case. The optional "value" bundle extra carries arguments for the app
 * details and ActiveSync description builders. Types without a case yield an empty bundle.
 */
package app.jobs;

import app.EmaServiceFacade;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.EULAProfile;
import com.garrobex.ema.service.persistence.MaConfigDataProfile;
import com.garrobex.ema.service.platform.common.pim.PimException;
import com.garrobex.ema.uiservicecontract.ComplianceReport;
import com.garrobex.ema.uiservicecontract.EulaLanguageData;
import com.garrobex.ema.uiservicecontract.SSAMStateData;
import com.garrobex.ema.uiservicecontract.SplashScreenStateData;
import com.garrobex.ema.uiservicecontract.kioskdata.KioskLauncherStateData;

import app.builders.AboutStateBuilder;
import app.builders.CertificateBuilder;
import app.builders.HomeStateBuilder;
import app.builders.ItPoliciesBuilder;
import app.builders.SplashScreenBuilder;
import app.ServiceContainer;
import logging.ReportLogger;

import com.garrobex.emalib.util.StateKey;

import wifi.ProfileException;

public class GetStateJob extends ResultJob {

    private final ReportLogger logger = ReportLogger.getInstance();
    private final StateKey stateType;
    private final Bundle args;

    public GetStateJob(Intent intent, CompletionHandler completionHandler, JobPriority jobPriority) {
        super(intent, completionHandler, jobPriority);
        // Enum.valueOf throws IllegalArgumentException for an unknown name and
        // NullPointerException when the extra is absent, so the constructor fails for a bad
        // request.
        stateType = StateKey.valueOf(intent.getStringExtra("type"));
        // This is null when the intent has no "value" extra.
        args = intent.getBundleExtra("value");
    }

    private void putCertificates(Bundle result) throws ProfileException {
        final CertificateBuilder certificateBuilder = new CertificateBuilder();
        // This is the only entry stored under getValue() rather than name(), so readers must use
        // the matching accessor.
        result.putParcelableArrayList(StateKey.CERTIFICATE_WITH_PASSWORD.getValue(),
                certificateBuilder.build(ServiceContainer.getInstance().getProfileManager()));
    }

    private void putActivationState(Bundle result) {
        final Parcelable data = ServiceContainer.getInstance().getBb2faOtpManager().getStateData();
        // The OTP manager's state data is stored under the BB2FA_STATE key.
        result.putParcelable(StateKey.BB2FA_STATE.name(), data);
    }

    private void putActiveSyncDescr(Bundle result) {
        final ServiceContainer serviceContainer = ServiceContainer.getInstance();
        // args is read directly here, so APP_DETAILS_PAGE_STATE requests must carry the "value"
        // bundle with an APPLICATION_ID.
        final String appId = args.getString("APPLICATION_ID");

        AppDetailsPageBuilder builder = new AppDetailsPageBuilder(
                serviceContainer.getDb(),
                serviceContainer.getAppManager(),
                serviceContainer.getPlatformManager(),
                serviceContainer.getAppStore());
        result.putParcelable(StateKey.APP_DETAILS_PAGE_STATE.name(), builder.buildAppDetails(appId));
    }

    private void putSsamState(Bundle result) throws PimException {
        final ServiceContainer serviceContainer = ServiceContainer.getInstance();
        final Db db = serviceContainer.getDb();
        // The PIM helper is looked up with the PIM applier's device token. A PimException from
        // this chain propagates out of computeResult.
        result.putParcelable(StateKey.PROFILES_STATE.name(),
                new ProfilesStateBuilder(db,
                        serviceContainer.getPlatformManager().getPimHelper(
                                serviceContainer.getPimProfileApplier().getDeviceToken()),
                        serviceContainer.getAuthHelper(),
                        serviceContainer.getProfileManager()).getProfilesState());
    }

    private void putSplashScreen(Bundle result) {
        if (!ServiceContainer.getInstance().getUserStateChecker().isDeviceSecure()) { // only indicate that we are in the splash screen
            // This placeholder needs no other service, which matches the only case canRun allows
            // on an unsecured device.
            SplashScreenStateData data = new SplashScreenStateData(null,
                    null, false, 0, false, false, false, false, false,
                    false, false, false, false, true, null,
                    null, false, null,
                    null, null, null);
            result.putParcelable(StateKey.SPLASH_SCREEN.name(), data);
        } else {
            final ServiceContainer serviceContainer = ServiceContainer.getInstance();
            // On a secure device, the full splash data comes from the builder using the facade,
            // platform manager and database.
            final SplashScreenBuilder splashScreenBuilder = new SplashScreenBuilder(
                    EmaServiceFacade.getInstance(),
                    serviceContainer.getPlatformManager(),
                    serviceContainer.getDb()
            );
            final Parcelable data = splashScreenBuilder.build();
            result.putParcelable(StateKey.SPLASH_SCREEN.name(), data);
        }
    }

    private void putSmartCredentials(Bundle result) {
        result.putParcelableArrayList(StateKey.SMART_CREDENTIALS.name(),
                ServiceContainer.getInstance().getProfileManager().getSmartCredentials());
    }

    private void putActivationState2(Bundle result) {
        final Db db = ServiceContainer.getInstance().getDb();
        final MaConfigDataProfile profile = (MaConfigDataProfile)db.getProfile(DbEnum.MACONFIG_DATA);

        // When no MA config profile is stored, SSAMStateData is still returned, with a null URL.
        final String url = profile != null ? profile.getSSAMSUrl() : null;
        result.putParcelable(StateKey.APP_SSAM_PAGE_STATE.name(), new SSAMStateData(url));
    }

    private void putActiveSyncDescrState(Bundle result) {
        final ServiceContainer serviceContainer = ServiceContainer.getInstance();
        ActiveSyncDescrBuilder builder = new ActiveSyncDescrBuilder(serviceContainer.getDb());
        // The builder receives args as supplied, which may be null when the intent carried no
        // "value" extra.
        result.putParcelable(StateKey.ACTIVE_SYNC_DESCR_STATE.name(), builder.build(args));
    }

    private void putActivationStateBundle(Bundle result) {
        String idControlState = ServiceContainer.getInstance().getDb().getActivationType();
        final Bundle stateBundle = new Bundle();
        // The nested bundle pairs the current activation state's enum name with the stored
        // activation type string, and is stored under ACTIVATION_STATE.
        stateBundle.putString("ActivationState_CurrentState", getActivationStatus2().name());
        stateBundle.putString("ActivationState_IActivationType", idControlState);
        result.putBundle(StateKey.ACTIVATION_STATE.name(), stateBundle);
    }

    private void putAboutState(Bundle result) {
        result.putParcelable(StateKey.ABOUT_STATE.name(), new AboutStateBuilder().build());
    }

    private void putHomeState(Bundle result) {
        final ServiceContainer serviceContainer = ServiceContainer.getInstance();
        final HomeStateBuilder homeStateBuilder = new HomeStateBuilder(
                serviceContainer.getPlatformManager(),
                serviceContainer.getMdmFactory(),
                serviceContainer.getDb()
        );
        result.putParcelable(StateKey.HOME_STATE.name(), homeStateBuilder.build());
    }

    private void putEulaLanguage(Bundle result) {
        final EULAProfile eula = (EULAProfile)ServiceContainer.getInstance().getDb().getProfile(DbEnum.EULA);
        // -1 is reported when no EULA profile is stored.
        final int lang = eula != null ? eula.getLatestSelectedLanguage() : -1;
        result.putParcelable(StateKey.EULA_LANGUAGE.name(), new EulaLanguageData(lang));
    }

    private void putComplianceFlag(Bundle result) {
        Boolean isCompliant = ServiceContainer.getInstance().getCommandHelper().isDeviceCompliant();
        // putBoolean unboxes the value, so isDeviceCompliant must return a non-null Boolean here.
        result.putBoolean(StateKey.COMPLIANCE.name(), isCompliant);
    }

    private void putComplianceReport(Bundle result) {
        ComplianceReport report = ServiceContainer.getInstance().getCommandHelper().getComplianceReport();
        result.putParcelable(StateKey.COMPLIANCE_REPORT.name(), report);
    }

    private void putKioskState(Bundle result) {
        KioskLauncherStateData data = ServiceContainer.getInstance().getKioskModeManager().getLauncherStateData();
        result.putParcelable(StateKey.KIOSK_STATE.name(), data);
    }

    private void putItPolicies(Bundle result) {
        ItPoliciesBuilder builder = new ItPoliciesBuilder();
        result.putParcelable(StateKey.IT_POLICIES.name(), builder.build());
    }

    @Override
    protected boolean canRun() {
        // This reduces to "secure, or the request is SPLASH_SCREEN". For example, an unsecured
        // device asking for HOME_STATE cannot run, but the same device asking for SPLASH_SCREEN
        // can.
        return ServiceContainer.getInstance().getUserStateChecker().isDeviceSecure() || (!ServiceContainer.getInstance().getUserStateChecker().isDeviceSecure() && stateType.equals(StateKey.SPLASH_SCREEN));
    }

    @Override
    protected Bundle computeResult() throws PimException, ProfileException {
        final Bundle result = new Bundle();
        logger.log(ReportLogger.INFO, GetStateJob.class, "Getting state for: "+ stateType.toString());
        switch (stateType) {
            case HOME_STATE:
                putHomeState(result);
                break;
            case CERTIFICATE_WITH_PASSWORD:
                putCertificates(result);
                break;
            case PROFILES_STATE:
                putSsamState(result);
                break;
            case BB2FA_STATE:
                putActivationState(result);
                break;
            case APP_DETAILS_PAGE_STATE:
                    putActiveSyncDescr(result);
                break;
            case APP_SSAM_PAGE_STATE:
                putActivationState2(result);
                break;
            case SPLASH_SCREEN:
                putSplashScreen(result);
                break;
            case SMART_CREDENTIALS:
                putSmartCredentials(result);
                break;
            case ACTIVE_SYNC_DESCR_STATE:
                putActiveSyncDescrState(result);
                break;
            case ACTIVATION_STATE:
                putActivationStateBundle(result);
                break;
            case ABOUT_STATE:
                putAboutState(result);
                break;
            case EULA_LANGUAGE:
                putEulaLanguage(result);
                break;
            case COMPLIANCE:
                putComplianceFlag(result);
                break;
            case COMPLIANCE_REPORT:
                putComplianceReport(result);
                break;
            case KIOSK_STATE:
                putKioskState(result);
                break;
            case IT_POLICIES:
                putItPolicies(result);
                break;
            default:
                // This is reached only by StateKey constants without a case above, and the caller
                // receives an empty bundle.
                logger.log(ReportLogger.DEBUG, GetStateJob.class, "Invalid state type is found for " + stateType);
                break;
        }

        return result;
    }

    @Override
    protected String getJobName() {
        return "GetStateJob";
    }
}
