package z0;

import android.content.ComponentName;
import android.content.Context;

import a0.ContainerConnection;
import app.device2.ConfigUtils;
import g0.PolicyErrors;
import v.PolicyException;
import app.config.ActivityLauncher;
import app.config.UserStateChecker;
import z1.ReportLogger;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

/**
 * Container policy set that combines the base policies with a KnoxPolicies instance built in the
 * constructor. The SettingsPolicies delegate is created lazily by initDelegate.
 */
public class KnoxContainerPolicies extends BasePolicies {

    private final UserStateChecker policyStore;
    private final ContainerConnection devicePolicy;
    private final KnoxPolicies knoxPolicies;

    /**
     * Stays null until initDelegate runs. Every method that reads it must call initDelegate first.
     */
    private SettingsPolicies settingsPolicies;

    public KnoxContainerPolicies(Context context, ComponentName componentName, ContainerConnection devicePolicy, String packageName, ActivityLauncher activityLauncher, UserStateChecker policyStore) throws PolicyException {
        super(context, componentName, packageName, activityLauncher);
        this.devicePolicy = devicePolicy;
        this.policyStore = policyStore;
        this.knoxPolicies = new KnoxPolicies(context, componentName, devicePolicy, packageName, activityLauncher);
    }

    /**
     * Synchronized so that concurrent first callers create only one delegate. Later calls do
     * nothing.
     */
    private synchronized void initDelegate() throws PolicyException {
        if (settingsPolicies == null) {
            this.settingsPolicies = new SettingsPolicies(this.context, this.componentName, this.devicePolicy, this.packageName, this.activityLauncher);
        }
    }

    /**
     * Requires settingsPolicies to be set. The order is: the two developer keys, the restriction
     * keys, the network keys, then the trust agent key. Duplicates are kept.
     */
    private List<String> collectPolicyKeys() {
        final List<String> keys = new ArrayList<>();

        keys.add("allow.developer.mode");
        keys.add("set.usb.debugging.enabled");
        keys.addAll(this.settingsPolicies.getRestrictionKeys());
        keys.addAll(this.settingsPolicies.getNetworkKeys());
        keys.add("keyguard.disable.trust.agents.container");

        return keys;
    }

    @Override
    protected void setPasswordQuality(int passwordQuality) {
        super.setPasswordQuality(passwordQuality);
    }

    @Override
    public Map<String, Object> getPolicyStatus() throws PolicyException {
        // Hashtable rejects null keys and values, so a null from either delegate map throws
        // NullPointerException. The move-files entries are added second and replace equal keys.
        final Map<String, Object> status = new Hashtable<>();

        this.initDelegate();

        status.putAll(this.settingsPolicies.getAllPolicies());
        status.putAll(this.settingsPolicies.getMoveFilesPolicies());

        return status;
    }

    @Override
    public boolean isEnforced() throws PolicyException {
        int userState = this.devicePolicy.getState();

        // While the user is still locked, only the base policies are checked.
        if (this.policyStore.isLocked() && (userState != -1) && !this.policyStore.isUserUnlocked(userState)) {
            return super.isEnforced();
        }

        return super.isEnforced() && this.knoxPolicies.isEnforced();
    }

    @Override
    public boolean isCompliant() throws PolicyException {
        // Unlike isEnforced, compliance is not relaxed while the user is locked.
        return super.isCompliant() && this.knoxPolicies.isCompliant();
    }

    @Override
    public void applyConfig(Map<String, String> config, List<String> brands) throws PolicyException {
        // The delegate must exist before the settings calls below. onConfigUpdate does nothing
        // here.
        initDelegate();
        onConfigUpdate(config);
        applyDeveloperOptions(config);
        settingsPolicies.applyUserPrivacy(config, "KNOX_USER_PRIVACY");
        settingsPolicies.applyMoveFilesPolicies(config);
        settingsPolicies.applyKeyguardTrustAgents(config);
    }

    @Override
    public List<String> getPolicyKeys(Map<String, String> brands) {
        return collectPolicyKeys();
    }

    @Override
    public boolean isActive() {
        return super.isActive();
    }

    @Override
    protected int getPasswordQuality() {
        return super.getPasswordQuality();
    }

    @Override
    public void applyDeveloperOptions(Map<String, String> config) {
        PolicyErrors errors = new PolicyErrors();

        // Absent or unparsable keys default to true.
        boolean developerModeEnabled = ConfigUtils.getBooleanOrDefault(config, "allow.developer.mode", true);
        errors.recordPolicy(restrictionPolicy.normalize(developerModeEnabled), "allow.developer.mode");

        boolean usbDebuggingRequested = ConfigUtils.getBooleanOrDefault(config, "set.usb.debugging.enabled", true);
        errors.recordPolicy(restrictionPolicy.normalizeInverse(usbDebuggingRequested), "set.usb.debugging.enabled");

        if (!errors.hasErrors()) {
            logger.logMessage(ReportLogger.warningLevel, KnoxContainerPolicies.class, "Failed to set following policies: " + errors.getErrors());
        }
    }

    @Override
    public boolean hasRequiredPolicies(Map<String, String> policies) {
        return knoxPolicies.hasRequiredPolicies(policies);
    }

    @Override
    public void onConfigUpdate(Map<String, String> config) {
        return;
    }

    @Override
    public void enforce() throws PolicyException {
        // Each part is enforced only when not already enforced, so repeated calls skip finished
        // work. The base part always goes first.
        if (!super.isEnforced()) {
            super.enforce();
        }

        if (!this.knoxPolicies.isEnforced()) {
            this.knoxPolicies.enforce();
        }
    }
}
