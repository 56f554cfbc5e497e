/*
 * Stores one piece of UI-supplied state, chosen by the intent's "type" extra. The constructor
 * parses that extra into a StateKey. computeResult then switches on it and calls the matching
 * private save method. Each save method reads its payload from the "value" extra and writes it to
 * the database, a profile updater, or the service that owns that state. The returned bundle is
 * always empty, so a caller learns nothing about the outcome beyond the job completing.
 */
package app.jobs;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import app.ServiceContainer;
import app.device2.ActivationChecker;
import state.ActivationState;
import com.garrobex.ema.service.persistence.Db;
import com.garrobex.ema.service.persistence.DbEnum;
import com.garrobex.ema.service.persistence.DirectBootProfile;
import com.garrobex.ema.service.persistence.GoodDynamicsProfile;
import com.garrobex.ema.service.persistence.MiscDataProfile;
import com.garrobex.ema.uiservicecontract.ActivationStateData;
import com.garrobex.ema.uiservicecontract.BatteryOptimizationPromptData;
import com.garrobex.ema.uiservicecontract.EulaAcceptanceData;
import com.garrobex.ema.uiservicecontract.EulaLanguageData;
import com.garrobex.ema.uiservicecontract.NocServerStateData;
import com.garrobex.emalib.util.ComplianceInfo;
import com.garrobex.emalib.util.StateKey;
import profiles.ProfileUpdater;
import util.PlatformCompat;
import logging.ReportLogger;

/**
 * This class saves state data passed in the intent locally
 */
public final class SaveStateJob extends ResultJob {

    private final ReportLogger log = ReportLogger.getInstance();

    /**
     * Fixed at construction, this field decides which single save method computeResult calls.
     */
    private final StateKey type;

    private final Intent intent;

    public SaveStateJob(Intent intent, CompletionHandler handler, JobPriority priority) {
        super(intent, handler, priority);

        // StateKey.valueOf throws when "type" is missing (NullPointerException) or is not a
        // constant name (IllegalArgumentException), so such an intent fails while the job is being
        // built.
        type = StateKey.valueOf(intent.getStringExtra("type"));
        this.intent = intent;
    }

    /**
     * Saves EULA language
     */
    private void saveEulaLanguage() {

        // Each save method re-reads the extras and does nothing when the intent carries none.
        Bundle bundle = intent.getExtras();

        if (bundle != null) {
            final EulaLanguageData value;
            // API 33 (TIRAMISU) added the class-checked getParcelable. Older releases use the
            // PlatformCompat helper, and the same split is repeated in each parcelable reader
            // below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                value = bundle.getParcelable("value", EulaLanguageData.class);
            } else {
                value = PlatformCompat.getParcelable(bundle, "value");
            }
            // ProfileUpdater is created for each call around the current Db, and the language id
            // is persisted through it.
            ProfileUpdater writer = new ProfileUpdater(ServiceContainer.getInstance().getDb());
            writer.setEulaLanguage(value.getLanguageId());
        }
    }

    /**
     * Saves EULA acceptance data
     */
    private void saveEulaAcceptance() {

        Bundle bundle = intent.getExtras();

        if (bundle != null) {
            final EulaAcceptanceData value;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                value = bundle.getParcelable("value", EulaAcceptanceData.class);
            } else {
                value = PlatformCompat.getParcelable(bundle, "value");
            }

            ProfileUpdater writer = new ProfileUpdater(ServiceContainer.getInstance().getDb());
            writer.setEulaAccepted(value.isAccepted());
        }
    }

    /**
     * Saves Good Dynamics activation state
     */
    private void saveDynamicsActivationState() {

        Bundle bundle = intent.getExtras();

        if (bundle != null) {
            // An absent "value" defaults to NOT_ACTIVATED. A string that is not a
            // ActivationStatus name makes valueOf throw.
            String sState = bundle.getString("value", GoodDynamicsProfile.ActivationStatus.NOT_ACTIVATED.name());
            // For example, a "value" of "NOT_ACTIVATED" maps to that constant and is passed to the
            // Good Dynamics activation service rather than written here.
            GoodDynamicsProfile.ActivationStatus state = GoodDynamicsProfile.ActivationStatus.valueOf(sState);

            ServiceContainer.getInstance().getGoodDynamicsActivation().updateActivationState(state);
        }
    }

    /**
     * Saves Noc server state
     */
    private void saveNocServerState() {

        Bundle bundle = intent.getExtras();

        if (bundle != null) {
            final NocServerStateData value;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                value = bundle.getParcelable("value", NocServerStateData.class);
            } else {
                value = PlatformCompat.getParcelable(bundle, "value");
            }
            // The whole NocServerStateData object is handed to the updater, not a single field
            // taken from it.
            new ProfileUpdater(ServiceContainer.getInstance().getDb()).setNocServerState(value);
        }
    }

    /**
     * Saves the time stamp when the user is prompted to disable battery optimization.
     */
    private void saveBatteryOptimizationPromptTime() {

        Bundle bundle = intent.getExtras();

        if (bundle != null) {
            final BatteryOptimizationPromptData value;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                value = bundle.getParcelable("value", BatteryOptimizationPromptData.class);
            } else {
                value = PlatformCompat.getParcelable(bundle, "value");
            }
            Db db = ServiceContainer.getInstance().getDb();

            // The MISC_DATA profile is loaded, changed and saved back, so its other fields are
            // written back together with the new prompt time.
            MiscDataProfile profile = (MiscDataProfile) db.loadProfile(DbEnum.MISC_DATA);
            profile.setLastBatteryOptimizationPromptTime(value.getTimeout());
            db.saveProfile(profile);
        }
    }

    /**
     * Saves Activation state.
     */
    private void saveActivationState() {

        Bundle bundle = intent.getExtras();

        if (bundle != null) {
            Db db = ServiceContainer.getInstance().getDb();

            // The DIRECT_BOOT_DATA profile is fetched with getProfile, updated with the new state,
            // and then saved.
            DirectBootProfile profile = (DirectBootProfile)
                    db.getProfile(DbEnum.DIRECT_BOOT_DATA);

            final ActivationStateData value;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                value = bundle.getParcelable("value", ActivationStateData.class);
            } else {
                value = PlatformCompat.getParcelable(bundle, "value");
            }
            profile.setActivationStatus(value.getState());
            db.saveProfile(profile);

            // Only a NOT_ACTIVATED state also clears the in-memory ActivationChecker flag. Other
            // states are saved to the profile only.
            if (ActivationState.NOT_ACTIVATED == value.getState()) {
                ActivationChecker.getInstance().setActivated(false);
            }
        }
    }

    /**
     * Saves malware detection state
     */
    private void saveMalwareDetectionState() {

        Bundle bundle = intent.getExtras();

        if (bundle != null) {
            final ComplianceInfo value;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // In both branches the parsed ComplianceInfo goes straight to the command helper,
                // and nothing is written to the database here.
                value = bundle.getParcelable("value", ComplianceInfo.class);
                ServiceContainer.getInstance().getCommandHelper().onComplianceInfoChanged(value);
            } else {
                value = PlatformCompat.getParcelable(bundle, "value");
                ServiceContainer.getInstance().getCommandHelper().onComplianceInfoChanged(value);
            }
        }
    }

    @Override
    protected boolean canRun() {
        return !hasFailedUpgrade();
    }

    /**
     * Saves the state of the requested type
     *
     * @return empty result bundle
     */
    @Override
    protected Bundle computeResult() {

        Bundle result = new Bundle();

        // Each case calls one save method. Constants with no case fall to the default branch,
        // which only logs.
        switch (type) {
            case EULA_LANGUAGE:
                saveEulaLanguage();
                break;
            case EULA_ACCEPTANCE:
                saveEulaAcceptance();
                break;
            case DYNAMICS_ACTIVATION_STATE:
                saveDynamicsActivationState();
                break;
            case DEV_NOC_SERVER_URL_STATE:
                saveNocServerState();
                break;
            case BATTERY_OPTIMIZATION_PROMPT_TIME:
                saveBatteryOptimizationPromptTime();
                break;
            case ACTIVATION_STATE:
                saveActivationState();
                break;
            case MALWARE_DETECTION_STATE:
                saveMalwareDetectionState();
                break;
            default:
                log.log(ReportLogger.warningLevel, SaveStateJob.class, "Invalid state type is found for " + type);
        }
        // No case adds anything to this bundle, so it is empty whatever the type.
        return result;
    }


    @Override
    protected String getJobName() {
        return "SaveStateJob";
    }
}
