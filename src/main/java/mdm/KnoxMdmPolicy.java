/*
 * Combines four policy sources behind one device policy: the base device policy, a Knox applier
 * built with true, profile-owner container policies and Knox premium policies. Status and filtered
 * maps are built by layering these sources in a fixed order, so later sources win on shared keys.
 * forceVpn drops four force.vpn keys from the filtered map and lets allowed settings pass
 * compliance without their value. A refresh is skipped unless the policy is enabled, not suspended
 * and licensed when a license is needed.
 */
package mdm;

import android.content.ComponentName;
import android.content.Context;

import app.config.ActivityLauncher;
import app.config.PreferredActivityManager;
import app.policy.KnoxPolicyApplier;
import app.policy.KnoxPremiumPolicies;
import app.policy.ProfileOwnerPolicies;

import com.garrobex.emalib.util.KnoxLicenseKeyType;

import password.MisaBexHelper;
import password.ErrorList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class KnoxMdmPolicy extends BaseDevicePolicy {

    private final KnoxPolicyApplier vpnPolicy;
    private final boolean forceVpn;
    private final ProfileOwnerPolicies containerPolicy;
    private final KnoxPremiumPolicies mdmPolicy;

    public KnoxMdmPolicy(Context context, ComponentName componentName, boolean forceVpn,
                         ActivityLauncher activityLauncher, PreferredActivityManager preferredActivityManager)
            throws policy.PolicyException {
        super(context, componentName, activityLauncher, preferredActivityManager);
        // This is set after super returns, so the base constructor itself cannot see this value.
        this.licenseKeyType = KnoxLicenseKeyType.all;
        this.vpnPolicy = new KnoxPolicyApplier(context, true);
        this.forceVpn = forceVpn;
        this.containerPolicy = new ProfileOwnerPolicies(context);
        this.mdmPolicy = new KnoxPremiumPolicies(context);
    }

    @Override
    public Map<String, Object> getPolicyStatus() {
        // A fresh map is filled with base, standard, premium, container and then mdmPolicy status,
        // so on a shared key the later source's value wins.
        Map<String, Object> data = new HashMap<>();
        data.putAll(super.getPolicyStatus());
        data.putAll(vpnPolicy.getStandardPolicies(false));
        data.putAll(vpnPolicy.getPremiumPolicies(false));
        data.putAll(containerPolicy.getPolicyStatus());
        data.putAll(mdmPolicy.getStatus());
        return data;
    }

    @Override
    public boolean isCompliant(String value, boolean isNumeric, Set<String> minValues, boolean isAllowed) {
        // With forceVpn set, an allowed setting is checked with no value or minimum set, so the
        // given arguments have no effect.
        if (isAllowed && forceVpn) {
            return super.isCompliant(null, false, null, true);
        }
        return super.isCompliant(value, isNumeric, minValues, isAllowed);
    }

    @Override
    public void applyPolicies(Map<String, String> newPolicies, List<String> changedPolicies)
            throws policy.PolicyException, password.PasswordPolicyException {
        super.applyPolicies(newPolicies, changedPolicies);
        // Premium settings come first, then standard, container and owner settings, all applied in
        // one applyMisaBex call after the base policies.
        ErrorList settings = vpnPolicy.applyPremiumPolicies(newPolicies, false);
        settings.merge(vpnPolicy.applyStandardPolicies(newPolicies, false));
        settings.merge(containerPolicy.applyPolicies(newPolicies));
        settings.merge(mdmPolicy.applyOwnerPolicies(newPolicies));
        MisaBexHelper.applyMisaBex(context, settings);
    }

    @Override
    public void notifyPolicyChange(Map<String, String> policies, boolean isForWork) {
        // Only the multifactor step of vpnPolicy runs; the base implementation is not called.
        vpnPolicy.applyMultifactorAuthentication(policies, isForWork);
    }

    @Override
    public List<String> getPolicyKeys(Map<String, String> newPolicies) {
        List<String> changes = new ArrayList<>();
        changes.addAll(super.getPolicyKeys(newPolicies));
        // Keys come from filterPolicies rather than from the incoming map, so default keys are
        // listed even when newPolicies lacks them; duplicates with the base keys are kept.
        changes.addAll(filterPolicies(newPolicies).keySet());
        return changes;
    }

    @Override
    public Map<String, String> filterPolicies(Map<String, String> policies) {
        // The result holds defaults only; the incoming values matter only through
        // buildLegacyDefaults.
        Map<String, String> filtered = new LinkedHashMap<>();
        filtered.putAll(vpnPolicy.buildDefaultPolicies(false));
        filtered.putAll(vpnPolicy.buildStandardPolicies(false));
        // The removal happens before the container and legacy defaults are added, so it only drops
        // these keys as vpnPolicy supplied them; a later source that supplies them puts them back.
        if (forceVpn) {
            filtered.remove("force.vpn");
            filtered.remove("force.vpn.bscp");
            filtered.remove("force.vpn.force.work");
            filtered.remove("force.vpn.packageid");
        }
        filtered.putAll(containerPolicy.buildDefaultPolicies());
        filtered.putAll(mdmPolicy.buildLegacyDefaults(policies));
        return filtered;
    }

    @Override
    public boolean isLockRequired() {
        // Unlike the base, locking depends only on vpnPolicy's revocation setting.
        return vpnPolicy.isRevocationEnabled();
    }

    @Override
    public void collectPolicyData(Map<String, String> policies, Map<String, String> misaBexData) {
        super.collectPolicyData(policies, misaBexData);
        vpnPolicy.fillExternalStorageApps(policies, misaBexData);
    }

    @Override
    public void refreshPolicies() {
        // A disabled or suspended policy only turns off iptables logging. Otherwise the base
        // refresh runs when no license is required or one is held, and nothing happens when a
        // required license is missing.
        if (!isEnabled() || isSuspended()) {
            containerPolicy.disableIptablesLogging();
        } else if (!requiresLicense() || hasLicense()) {
            super.refreshPolicies();
        }
    }
}
