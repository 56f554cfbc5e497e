/*
 * Extends the Knox base policy with behaviour that branches on whether facePolicy is set. With it,
 * face and messaging settings feed the status, the applied settings, the filtered policy map and
 * the lock decision. Without it, only the certificate validation flag is applied, and the filtered
 * map pins that flag to false. forceVpn makes compliance checks ignore the given value whenever
 * the setting is allowed.
 */
package mdm;

import android.content.ComponentName;
import android.content.Context;

import app.config.ActivityLauncher;
import core.DeviceRestrictions;
import app.config.PreferredActivityManager;
import app.device2.ConfigUtils;

import com.garrobex.emalib.util.KnoxLicenseKeyType;

import password.ErrorList;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CertificateVpnPolicy extends BaseKnoxPolicy {

    private final boolean forceVpn;

    public CertificateVpnPolicy(Context context, ComponentName componentName, DeviceRestrictions misaBex,
                                boolean forceVpn, ActivityLauncher activityLauncher,
                                PreferredActivityManager preferredActivityManager)
            throws policy.PolicyException {
        super(context, componentName, misaBex, KnoxLicenseKeyType.all, activityLauncher, preferredActivityManager);
        this.forceVpn = forceVpn;
    }

    /**
     * The value is read from "enable.certificate.validation" through
     * ConfigUtils.getBooleanOrDefault and defaults to false when the key is absent.
     */
    private ErrorList certificateSetting(Map<String, String> policies) {
        boolean blockUntrusted = ConfigUtils.getBooleanOrDefault(policies, "enable.certificate.validation", false);
        return new ErrorList(blockUntrusted, "enable.certificate.validation");
    }

    private Map<String, String> vpnOverrides(Map<String, String> policies) {
        // Builds the extra entries that filterPolicies layers over the base map and whose keys
        // getPolicyKeys reports; the iteration order follows the order of the put calls.
        Map<String, String> overrides = new LinkedHashMap<>();
        if (forceVpn) {
            overrides.remove("force.vpn");
            overrides.remove("force.vpn.bscp");
            overrides.remove("force.vpn.force.work");
            overrides.remove("force.vpn.packageid");
        }
        if (facePolicy != null) {
            overrides.putAll(facePolicy.buildDefaultPolicies(false));
            overrides.putAll(messagingPolicy.getGlobalPolicies(policies));
        } else {
            // Without facePolicy, the only override pins certificate validation to false and
            // replaces any same-keyed entry in the filtered map.
            overrides.put("enable.certificate.validation", "false");
        }
        return overrides;
    }

    @Override
    public Map<String, Object> getPolicyStatus() {
        // Face and messaging values are added on top of the base status, so they win on a shared
        // key.
        Map<String, Object> data = super.getPolicyStatus();
        if (facePolicy != null) {
            data.putAll(facePolicy.getStandardPolicies(false));
            data.putAll(messagingPolicy.getGlobalPolicyValues());
        }
        return data;
    }

    @Override
    public boolean isCompliant(String value, boolean isNumeric, Set<String> minValues, boolean isAllowed) {
        // With forceVpn set, an allowed setting is checked with no value, numeric flag or minimum
        // set, so the given arguments cannot change the result.
        if (isAllowed && forceVpn) {
            return super.isCompliant(null, false, null, true);
        }
        return super.isCompliant(value, isNumeric, minValues, isAllowed);
    }

    @Override
    public void applyPolicies(Map<String, String> newPolicies, List<String> changedPolicies)
            throws policy.PolicyException, password.PasswordPolicyException {
        // The base policies are applied first. All extra settings are then pushed in a single
        // applyMisaBex call.
        super.applyPolicies(newPolicies, changedPolicies);
        ErrorList settings = new ErrorList();
        if (facePolicy != null) {
            // Face premium, iris and face standard results are merged in that order before the
            // single push.
            settings.merge(facePolicy.applyPremiumPolicies(newPolicies, false));
            settings.merge(irisAuthenticationPolicy(newPolicies));
            settings.merge(facePolicy.applyStandardPolicies(newPolicies, false));
        } else {
            settings.merge(certificateSetting(newPolicies));
        }
        password.MisaBexHelper.applyMisaBex(context, settings);
    }

    @Override
    public List<String> getPolicyKeys(Map<String, String> newPolicies) {
        // The lists are concatenated, not deduplicated, so a key that comes from both the base and
        // the overrides appears twice.
        List<String> changes = new ArrayList<>();
        changes.addAll(super.getPolicyKeys(newPolicies));
        changes.addAll(vpnOverrides(newPolicies).keySet());
        return changes;
    }

    @Override
    public Map<String, String> filterPolicies(Map<String, String> policies) {
        Map<String, String> filtered = super.filterPolicies(policies);
        // Override entries are put last, so they replace same-keyed values from the base result.
        filtered.putAll(vpnOverrides(policies));
        return filtered;
    }

    @Override
    public boolean isLockRequired() {
        // When facePolicy is present, locking depends only on its revocation setting, and the base
        // rule is not consulted.
        return facePolicy != null ? facePolicy.isRevocationEnabled() : super.isLockRequired();
    }

    @Override
    public void collectPolicyData(Map<String, String> policies, Map<String, String> misaBexData) {
        super.collectPolicyData(policies, misaBexData);
        if (facePolicy != null) {
            // External storage app data is added only when facePolicy exists, after the base has
            // filled misaBexData.
            facePolicy.fillExternalStorageApps(policies, misaBexData);
        }
    }
}
