/*
 * Applies and reports device policies for a container user: applyPolicies sets developer mode and
 * USB debugging through restrictionPolicy, then hands container, move-files and keyguard
 * trust-agent settings to a lazily created ContainerPolicyHandler. Status and key listing read
 * from that same handler, so each of them calls initDelegate first. Applied, enabled and default
 * checks combine the base class with a KnoxPolicies instance built in the constructor. While a
 * file-encrypted user is still locked, only the base checks count.
 */
package knoxpolicies;

import android.content.ComponentName;
import android.content.Context;

import container.ContainerConnection;
import app.device2.ConfigUtils;
import password.ErrorList;
import handler.ContainerPolicyHandler;
import policy.PolicyException;
import app.config.ActivityLauncher;
import app.config.UserStateChecker;
import logging.ReportLogger;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class KnoxContainerPolicies extends BasePolicies {

    private final UserStateChecker policyStore;
    private final ContainerConnection devicePolicy;
    private final KnoxPolicies knoxPolicies;

    private ContainerPolicyHandler settingsPolicies;

    public KnoxContainerPolicies(Context context, ComponentName componentName, ContainerConnection devicePolicy, String packageName, ActivityLauncher activityLauncher, UserStateChecker policyStore) throws PolicyException {
        super(context, componentName, packageName, activityLauncher);
        this.devicePolicy = devicePolicy;
        this.policyStore = policyStore;
        this.knoxPolicies = new KnoxPolicies(context, componentName, devicePolicy, packageName, activityLauncher);
    }

    /**
     * Builds the handler on first call only, because settingsPolicies starts out null. The method
     * is synchronized so that concurrent first callers cannot each create a handler.
     */
    private synchronized void initDelegate() throws PolicyException {
        if (settingsPolicies == null) {
            this.settingsPolicies = new ContainerPolicyHandler(this.context, this.componentName, this.devicePolicy, this.packageName, this.activityLauncher);
        }
    }

    /**
     * settingsPolicies must already exist, so only call this after initDelegate. The keys come in
     * a fixed order: the two restriction keys, the handler's policy keys, its move-files keys,
     * then the trust-agent key. Duplicates are kept.
     */
    private List<String> collectPolicyKeys() {
        final List<String> keys = new ArrayList<>();

        keys.add("allow.developer.mode");
        keys.add("set.usb.debugging.enabled");
        keys.addAll(this.settingsPolicies.getPolicyKeys());
        keys.addAll(this.settingsPolicies.getMoveFilesKeys());
        keys.add("keyguard.disable.trust.agents.container");

        return keys;
    }

    @Override
    protected void setPasswordQuality(int passwordQuality) {
        super.setPasswordQuality(passwordQuality);
    }

    @Override
    public Map<String, Object> getPolicyStatus() throws PolicyException {
        final Map<String, Object> status = new Hashtable<>();

        this.initDelegate();

        // Move-files entries are added after the general policies, so on a shared key the
        // move-files value wins. Hashtable throws on a null key or value from either map.
        status.putAll(this.settingsPolicies.getAllPolicies());
        status.putAll(this.settingsPolicies.getMoveFilesPolicies());

        return status;
    }

    @Override
    public boolean isApplied() throws PolicyException {
        // A state of -1 skips the locked-user branch, so KnoxPolicies is then checked as well.
        int userState = this.devicePolicy.getState();

        // While the user is still locked, only the base policies are checked.
        if (this.policyStore.isFileEncrypted() && (userState != -1) && !this.policyStore.isUserUnlocked(userState)) {
            return super.isApplied();
        }

        // && short-circuits, so knoxPolicies is not queried when the base policies are not
        // applied.
        return super.isApplied() && this.knoxPolicies.isApplied();
    }

    @Override
    public boolean isAnyEnabled() throws PolicyException {
        return super.isAnyEnabled() || this.knoxPolicies.isAnyEnabled();
    }

    @Override
    public void applyPolicies(Map<String, String> config, List<String> brands) throws PolicyException {
        // The delegate must exist before the handler calls below. applyKnoxPolicies returns
        // without doing anything. normalizePolicies runs before the container settings are
        // applied.
        initDelegate();
        applyKnoxPolicies(config);
        normalizePolicies(config);
        settingsPolicies.applyContainerPolicies(config, "KNOX_USER_PRIVACY");
        settingsPolicies.applyMoveFilesPolicies(config);
        settingsPolicies.applyKeyguardTrustAgents(config);
    }

    @Override
    public List<String> getPolicyKeys(Map<String, String> brands) {
        try {
            // getPolicyKeys cannot declare PolicyException, so a failure to create the handler is
            // rethrown unchecked.
            initDelegate();
        } catch (PolicyException e) {
            throw new IllegalStateException(e);
        }
        return collectPolicyKeys();
    }

    @Override
    public boolean isCompatible() {
        return super.isCompatible();
    }

    @Override
    protected int getPasswordQuality() {
        return super.getPasswordQuality();
    }

    @Override
    public void normalizePolicies(Map<String, String> config) {
        ErrorList errors = new ErrorList();

        // A missing key yields true. Each setter's result goes into errors instead of stopping the
        // run, so both setters always execute and a single warning lists every failure.
        boolean developerModeEnabled = ConfigUtils.getBooleanOrDefault(config, "allow.developer.mode", true);
        errors.addError(restrictionPolicy.setDeveloperMode(developerModeEnabled), "allow.developer.mode");

        boolean usbDebuggingRequested = ConfigUtils.getBooleanOrDefault(config, "set.usb.debugging.enabled", true);
        errors.addError(restrictionPolicy.setUsbDebugging(usbDebuggingRequested), "set.usb.debugging.enabled");

        if (!errors.isEmpty()) {
            logger.log(ReportLogger.warningLevel, KnoxContainerPolicies.class, "Failed to set following policies: " + errors.getErrors());
        }
    }

    @Override
    public boolean hasRequiredPolicies(Map<String, String> policies) {
        return knoxPolicies.hasRequiredPolicies(policies);
    }

    @Override
    public void applyKnoxPolicies(Map<String, String> config) {
        return;
    }

    @Override
    public void applyDefaults() throws PolicyException {
        // Each part is checked on its own, so the Knox defaults are still applied when the base
        // defaults already were, and the other way round.
        if (!super.isApplied()) {
            super.applyDefaults();
        }

        if (!this.knoxPolicies.isApplied()) {
            this.knoxPolicies.applyDefaults();
        }
    }
}
